/*
 * Gives an existing UserSelectionPresenter its database through Dagger's MembersInjector, fetching
 * the value from the provider each time injectMembers runs and assigning the field directly. The
 * presenter reads this field in getSelectedUsers, so injection must happen before that method is
 * called.
 */
package com.tallenia.bowerchat.ui.user_selection;

import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets database on a UserSelectionPresenter.
 */
public final class UserSelectionPresenter_MembersInjector implements MembersInjector<UserSelectionPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  public UserSelectionPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<UserSelectionPresenter> create(Provider<BowerDatabase> databaseProvider) {
    return new UserSelectionPresenter_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(UserSelectionPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
  }

  public static void injectDatabase(UserSelectionPresenter instance, BowerDatabase database) {
    instance.database = database;
  }
}
