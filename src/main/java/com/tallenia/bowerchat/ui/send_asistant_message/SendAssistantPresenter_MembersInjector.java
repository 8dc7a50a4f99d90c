/*
 * Completes a SendAssistantPresenter by writing its XMPP sender, database and auth manager fields.
 * The injector holds the three providers it was built with. injectMembers asks each of them for a
 * value, sender first, then database, then auth manager, and passes each value to the matching
 * static setter. Nothing is kept here between calls, so calling injectMembers again fetches anew
 * and replaces all three fields.
 */
package com.tallenia.bowerchat.ui.send_asistant_message;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SendAssistantPresenter_MembersInjector implements MembersInjector<SendAssistantPresenter> {
  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public SendAssistantPresenter_MembersInjector(
      Provider<XmppSender> xmppSenderProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.xmppSenderProvider = xmppSenderProvider;
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<SendAssistantPresenter> create(
      Provider<XmppSender> xmppSenderProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    return new SendAssistantPresenter_MembersInjector(
        xmppSenderProvider, databaseProvider, authManagerProvider);
  }

  @Override
  public void injectMembers(SendAssistantPresenter instance) {
    // Each get runs just before its field is written, so an exception from a later provider leaves
    // the earlier fields assigned.
    injectXmppSender(instance, xmppSenderProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  /**
   * The setters write the presenter's fields from within this package and perform no checks, so a
   * null sender is stored as given.
   */
  public static void injectXmppSender(SendAssistantPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectDatabase(SendAssistantPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(SendAssistantPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
