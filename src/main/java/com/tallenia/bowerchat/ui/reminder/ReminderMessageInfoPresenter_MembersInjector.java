/*
 * Supplies a ReminderMessageInfoPresenter with its database and auth manager after the presenter
 * has been created. Both providers are stored at construction. injectMembers reads one value from
 * each provider per call, database first, and writes it through the static setters below.
 */
package com.tallenia.bowerchat.ui.reminder;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReminderMessageInfoPresenter_MembersInjector implements MembersInjector<ReminderMessageInfoPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public ReminderMessageInfoPresenter_MembersInjector(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<ReminderMessageInfoPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    return new ReminderMessageInfoPresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  @Override
  public void injectMembers(ReminderMessageInfoPresenter instance) {
    // No setter checks its argument, so a null from either provider lands in the presenter as is.
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectDatabase(ReminderMessageInfoPresenter instance,
      BowerDatabase database) {
    // Static, so a caller can set the database alone without touching the provider for the auth
    // manager.
    instance.database = database;
  }

  public static void injectAuthManager(ReminderMessageInfoPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }
}
