/*
 * Fills the dependency fields of an XmppService that has already been constructed, following
 * Dagger's MembersInjector contract. The seven providers are captured once, through the
 * constructor or create. Each injectMembers call draws one value from each provider and passes it
 * to the matching static setter, which writes the field directly. Because the service exists
 * before injection, its own constructor cannot use any of these seven fields.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.FileDownloader;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class XmppService_MembersInjector implements MembersInjector<XmppService> {
  /**
   * Providers are kept rather than their values, so every injectMembers call asks each one again.
   * Whether that yields a shared object or a fresh one depends on how the provider was bound.
   */
  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppReceiver> xmppReceiverProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<FileDownloader> fileDownloaderProvider;

  public XmppService_MembersInjector(
      Provider<XmppClient> xmppClientProvider,
      Provider<XmppSender> xmppSenderProvider,
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<FileDownloader> fileDownloaderProvider) {
    this.xmppClientProvider = xmppClientProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppReceiverProvider = xmppReceiverProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.fileDownloaderProvider = fileDownloaderProvider;
  }

  /**
   * Equivalent to calling the constructor, and no argument is checked here. A null provider shows
   * up only as a NullPointerException when injectMembers calls get on it.
   */
  public static MembersInjector<XmppService> create(
      Provider<XmppClient> xmppClientProvider,
      Provider<XmppSender> xmppSenderProvider,
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<FileDownloader> fileDownloaderProvider) {
    return new XmppService_MembersInjector(xmppClientProvider, xmppSenderProvider, xmppReceiverProvider, authManagerProvider, apiProvider, databaseProvider, fileDownloaderProvider);
  }

  /**
   * Fields are set in the listed order, client first and file downloader last. If a provider's get
   * throws, fields set earlier keep their new values and later ones stay as they were. A null
   * instance fails at the first assignment, after the client provider has already been called.
   */
  @Override
  public void injectMembers(XmppService instance) {
    injectXmppClient(instance, xmppClientProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppReceiver(instance, xmppReceiverProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectFileDownloader(instance, fileDownloaderProvider.get());
  }

  /**
   * Each static setter writes one field with no check, so it can be called on its own to place any
   * value, including null. The direct write requires the field to be reachable from this package.
   */
  public static void injectXmppClient(XmppService instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }

  public static void injectXmppSender(XmppService instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppReceiver(XmppService instance, XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }

  public static void injectAuthManager(XmppService instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectApi(XmppService instance, RestApi api) {
    instance.api = api;
  }

  public static void injectDatabase(XmppService instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectFileDownloader(XmppService instance, FileDownloader fileDownloader) {
    instance.fileDownloader = fileDownloader;
  }
}
