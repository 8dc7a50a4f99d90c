/*
 * Injects a MessageInfoPresenter with a database and an auth manager taken from two providers.
 * create and the constructor only store the providers. injectMembers calls each provider's get()
 * once and assigns the result through a static setter that writes the presenter field directly.
 */
package com.tallenia.bowerchat.ui.message_info;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class MessageInfoPresenter_MembersInjector implements MembersInjector<MessageInfoPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public MessageInfoPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<MessageInfoPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    return new MessageInfoPresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  // The database is assigned first, then the auth manager. A repeat call replaces both fields with
  // new provider results, and nothing is cached between calls.
  @Override
  public void injectMembers(MessageInfoPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectDatabase(MessageInfoPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(MessageInfoPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
