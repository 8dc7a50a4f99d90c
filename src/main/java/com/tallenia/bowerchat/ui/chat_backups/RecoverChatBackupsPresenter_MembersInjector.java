/*
 * Dagger members injector that sets the authManager field of an existing
 * RecoverChatBackupsPresenter. injectMembers asks the stored Provider for an AuthManager on each
 * call and writes it through the static setter, which other code may also call directly. The field
 * must be non-private for that assignment to compile.
 */
package com.tallenia.bowerchat.ui.chat_backups;

import com.tallenia.bowerchat.database.AuthManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecoverChatBackupsPresenter_MembersInjector implements MembersInjector<RecoverChatBackupsPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  public RecoverChatBackupsPresenter_MembersInjector(Provider<AuthManager> authManagerProvider) {
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<RecoverChatBackupsPresenter> create(
      Provider<AuthManager> authManagerProvider) {
    return new RecoverChatBackupsPresenter_MembersInjector(authManagerProvider);
  }

  @Override
  public void injectMembers(RecoverChatBackupsPresenter instance) {
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectAuthManager(RecoverChatBackupsPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }
}
