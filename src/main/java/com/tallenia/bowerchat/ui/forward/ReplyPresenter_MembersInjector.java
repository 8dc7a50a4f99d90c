/*
 * Gives a ReplyPresenter its database, auth manager and XMPP sender. The injector holds one
 * Provider for each of them. When injectMembers runs, each provider is resolved once and the
 * result goes through a static setter that assigns the presenter's field directly. Those fields
 * therefore need at least package visibility in the presenter.
 */
package com.tallenia.bowerchat.ui.forward;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ReplyPresenter_MembersInjector implements MembersInjector<ReplyPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public ReplyPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider, Provider<XmppSender> xmppSenderProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  public static MembersInjector<ReplyPresenter> create(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider, Provider<XmppSender> xmppSenderProvider) {
    return new ReplyPresenter_MembersInjector(databaseProvider, authManagerProvider, xmppSenderProvider);
  }

  // Dependencies are resolved on every call, one get() per provider, in the order database, auth
  // manager, sender. Injecting the same presenter twice overwrites all three fields with fresh
  // provider results.
  @Override
  public void injectMembers(ReplyPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  public static void injectDatabase(ReplyPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ReplyPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectXmppSender(ReplyPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
