/*
 * Copies a database and an XmppSender from providers into a BowerUploadReceiver instance. Each
 * injectMembers call resolves both providers once, database first, and writes the results directly
 * into fields that must be visible here and not final. create only calls the constructor. The
 * static inject methods set one field each without an injector.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BowerUploadReceiver_MembersInjector implements MembersInjector<BowerUploadReceiver> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public BowerUploadReceiver_MembersInjector(
      Provider<BowerDatabase> databaseProvider, Provider<XmppSender> xmppSenderProvider) {
    this.databaseProvider = databaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  public static MembersInjector<BowerUploadReceiver> create(
      Provider<BowerDatabase> databaseProvider, Provider<XmppSender> xmppSenderProvider) {
    return new BowerUploadReceiver_MembersInjector(databaseProvider, xmppSenderProvider);
  }

  @Override
  public void injectMembers(BowerUploadReceiver instance) {
    injectDatabase(instance, databaseProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  public static void injectDatabase(
      BowerUploadReceiver instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectXmppSender(
      BowerUploadReceiver instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
