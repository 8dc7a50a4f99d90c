/*
 * Fills the database and XmppSender fields of a VideDownScaleForgroundService instance from
 * providers. injectMembers asks each provider once per call, database first, and assigns each
 * result straight into the target. For that to compile, those fields must be visible from this
 * package and not final. The static inject methods each set one field and need no injector
 * instance. create is a static factory that only calls the constructor.
 */
package com.tallenia.bowerchat.network.xmpp.video;

import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideDownScaleForgroundService_MembersInjector
        implements MembersInjector<VideDownScaleForgroundService> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public VideDownScaleForgroundService_MembersInjector(
      Provider<BowerDatabase> databaseProvider, Provider<XmppSender> xmppSenderProvider) {
    this.databaseProvider = databaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  public static MembersInjector<VideDownScaleForgroundService> create(
      Provider<BowerDatabase> databaseProvider, Provider<XmppSender> xmppSenderProvider) {
    return new VideDownScaleForgroundService_MembersInjector(
        databaseProvider, xmppSenderProvider);
  }

  @Override
  public void injectMembers(VideDownScaleForgroundService instance) {
    injectDatabase(instance, databaseProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  public static void injectDatabase(
      VideDownScaleForgroundService instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectXmppSender(
      VideDownScaleForgroundService instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
