/*
 * Sets authManager, xmppSender and database on an existing SingleAssistantMessagePresenter for
 * Dagger's MembersInjector. Three providers are stored at construction. injectMembers then asks
 * each one for a value and passes it to a static inject method that writes the presenter's field
 * directly. The static methods can also be used alone to set one field. Running injectMembers
 * again overwrites all three fields with whatever the providers return at that time.
 */
package com.tallenia.bowerchat.ui.single_assistant_message;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets authManager, xmppSender and database on a SingleAssistantMessagePresenter.
 */
public final class SingleAssistantMessagePresenter_MembersInjector implements MembersInjector<SingleAssistantMessagePresenter> {
  /**
   * Nothing is fetched from these providers until injectMembers runs.
   */
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<BowerDatabase> databaseProvider;

  public SingleAssistantMessagePresenter_MembersInjector(Provider<AuthManager> authManagerProvider, Provider<XmppSender> xmppSenderProvider, Provider<BowerDatabase> databaseProvider) {
    this.authManagerProvider = authManagerProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<SingleAssistantMessagePresenter> create(Provider<AuthManager> authManagerProvider, Provider<XmppSender> xmppSenderProvider, Provider<BowerDatabase> databaseProvider) {
    return new SingleAssistantMessagePresenter_MembersInjector(authManagerProvider, xmppSenderProvider, databaseProvider);
  }

  /**
   * The fields are filled in the order authManager, xmppSender, database. A provider that throws
   * stops the sequence, and later fields keep their previous values.
   */
  @Override
  public void injectMembers(SingleAssistantMessagePresenter instance) {
    injectAuthManager(instance, authManagerProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectDatabase(instance, databaseProvider.get());
  }

  /**
   * This is a direct field assignment with no null check.
   */
  public static void injectAuthManager(SingleAssistantMessagePresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectXmppSender(SingleAssistantMessagePresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectDatabase(SingleAssistantMessagePresenter instance, BowerDatabase database) {
    instance.database = database;
  }
}
