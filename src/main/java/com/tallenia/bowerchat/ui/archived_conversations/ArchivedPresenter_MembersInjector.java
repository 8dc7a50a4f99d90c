/*
 * Gives an ArchivedPresenter that already exists its database and auth manager. Each injectMembers
 * call draws one value from each stored provider and writes the fields directly.
 */
package com.tallenia.bowerchat.ui.archived_conversations;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ArchivedPresenter_MembersInjector implements MembersInjector<ArchivedPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public ArchivedPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<ArchivedPresenter> create(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    return new ArchivedPresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  /**
   * The database is set before the auth manager. If the auth manager provider throws, the database
   * field has already been replaced.
   */
  @Override
  public void injectMembers(ArchivedPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  /**
   * Writes the field directly with no null check, and can be used on its own without the
   * providers.
   */
  public static void injectDatabase(ArchivedPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ArchivedPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
