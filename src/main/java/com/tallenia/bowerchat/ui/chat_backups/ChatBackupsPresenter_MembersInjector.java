/*
 * Dagger members injector that sets the database and authManager fields of an already built
 * ChatBackupsPresenter. injectMembers asks each Provider for a value on every call, database first
 * and then authManager, and passes each value to the matching static setter, which can also be
 * called on its own. Because the setters write the fields directly, those presenter fields cannot
 * be private.
 */
package com.tallenia.bowerchat.ui.chat_backups;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatBackupsPresenter_MembersInjector implements MembersInjector<ChatBackupsPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public ChatBackupsPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<ChatBackupsPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    return new ChatBackupsPresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  @Override
  public void injectMembers(ChatBackupsPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectDatabase(ChatBackupsPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ChatBackupsPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
