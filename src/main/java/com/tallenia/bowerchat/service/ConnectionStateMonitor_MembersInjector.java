/*
 * Gives a ConnectionStateMonitor its XmppSender and XmppClient. injectMembers resolves the sender
 * provider, then the client provider, once per call, and stores each result directly into the
 * target's fields, which must be reachable from this package and not final. create is a plain
 * constructor wrapper. The static inject methods let one field be set alone.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionStateMonitor_MembersInjector
        implements MembersInjector<ConnectionStateMonitor> {
  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public ConnectionStateMonitor_MembersInjector(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<ConnectionStateMonitor> create(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    return new ConnectionStateMonitor_MembersInjector(xmppSenderProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(ConnectionStateMonitor instance) {
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectXmppSender(
      ConnectionStateMonitor instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppClient(
      ConnectionStateMonitor instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
