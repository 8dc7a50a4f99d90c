/*
 * Fills in the XMPP receiver, database and auth manager of an existing ReminderPurchasePresenter.
 * The three providers are kept from construction; create only wraps the constructor. Each
 * injectMembers call fetches one value per provider, in the order receiver, database, auth
 * manager. It passes each value to a static setter that assigns the field, and nothing is cached
 * between calls.
 */
package com.tallenia.bowerchat.ui.reminder;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReminderPurchasePresenter_MembersInjector implements MembersInjector<ReminderPurchasePresenter> {
  private final Provider<XmppReceiver> xmppReceiverProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public ReminderPurchasePresenter_MembersInjector(
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.xmppReceiverProvider = xmppReceiverProvider;
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<ReminderPurchasePresenter> create(
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    return new ReminderPurchasePresenter_MembersInjector(
        xmppReceiverProvider, databaseProvider, authManagerProvider);
  }

  @Override
  public void injectMembers(ReminderPurchasePresenter instance) {
    // The get and the write happen together for each field, so a failure in the database or auth
    // manager provider leaves the receiver already assigned.
    injectXmppReceiver(instance, xmppReceiverProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  /**
   * Static so a caller can set this one field without fetching the other two; it never reads a
   * provider.
   */
  public static void injectXmppReceiver(ReminderPurchasePresenter instance,
      XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }

  public static void injectDatabase(ReminderPurchasePresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ReminderPurchasePresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }
}
