/*
 * Gives a ConnectivityReceiver its XmppSender and XmppClient. The two providers are stored at
 * construction and asked once each per injectMembers call, sender first. Each result is assigned
 * straight to the target's fields, which must be visible from this package and not final. create
 * only calls the constructor, and each static inject method sets a single field.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectivityReceiver_MembersInjector
        implements MembersInjector<ConnectivityReceiver> {
  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public ConnectivityReceiver_MembersInjector(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<ConnectivityReceiver> create(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    return new ConnectivityReceiver_MembersInjector(xmppSenderProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(ConnectivityReceiver instance) {
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectXmppSender(
      ConnectivityReceiver instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppClient(
      ConnectivityReceiver instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
