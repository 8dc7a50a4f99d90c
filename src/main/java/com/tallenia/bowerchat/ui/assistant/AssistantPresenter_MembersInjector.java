/*
 * Gives an AssistantPresenter its XMPP receiver, database and auth manager after it has been
 * created. Each injectMembers call takes one value from each of the three stored providers. Each
 * value is assigned straight to the matching field through a static setter.
 */
package com.tallenia.bowerchat.ui.assistant;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssistantPresenter_MembersInjector implements MembersInjector<AssistantPresenter> {
  private final Provider<XmppReceiver> xmppReceiverProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public AssistantPresenter_MembersInjector(Provider<XmppReceiver> xmppReceiverProvider,
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    this.xmppReceiverProvider = xmppReceiverProvider;
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  /**
   * Returns a new injector around the same three providers without calling any of them.
   */
  public static MembersInjector<AssistantPresenter> create(
      Provider<XmppReceiver> xmppReceiverProvider, Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    return new AssistantPresenter_MembersInjector(xmppReceiverProvider, databaseProvider, authManagerProvider);
  }

  /**
   * The receiver is set first, then the database, then the auth manager. A provider that throws
   * stops the sequence, leaving the earlier fields already written.
   */
  @Override
  public void injectMembers(AssistantPresenter instance) {
    injectXmppReceiver(instance, xmppReceiverProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  /**
   * Public and static, so a single field can be set without building the injector.
   */
  public static void injectXmppReceiver(AssistantPresenter instance, XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }

  public static void injectDatabase(AssistantPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(AssistantPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
