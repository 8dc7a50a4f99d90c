/*
 * Produces a FileDownloader by resolving three dependencies, a Context, the BowerDatabase and the
 * XmppSender, and passing them to NetworkModule.provideFileDownloader$app_release. A null result
 * is turned into a NullPointerException. The constructor and create() only store the three
 * providers, and nothing is resolved until get() or provideInstance runs, so the graph can wire
 * this factory before those objects exist. No result is cached here.
 */
package com.tallenia.bowerchat.injection.module;

import android.content.Context;

import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.FileDownloader;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideFileDownloader$app_releaseFactory implements Factory<FileDownloader> {
  private final Provider<Context> contextProvider;

  private final Provider<BowerDatabase> bowerDatabaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public NetworkModule_ProvideFileDownloader$app_releaseFactory(
      Provider<Context> contextProvider, Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppSender> xmppSenderProvider) {
    this.contextProvider = contextProvider;
    this.bowerDatabaseProvider = bowerDatabaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  @Override
  public FileDownloader get() {
    return provideInstance(contextProvider, bowerDatabaseProvider, xmppSenderProvider);
  }

  public static FileDownloader provideInstance(Provider<Context> contextProvider,
      Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppSender> xmppSenderProvider) {
    // Java evaluates the arguments left to right, so the Context is obtained first, then the
    // database, then the sender. If one provider throws, the later ones are never asked and the
    // module method is not reached.
    return proxyProvideFileDownloader$app_release(contextProvider.get(), bowerDatabaseProvider.get(), xmppSenderProvider.get());
  }

  public static NetworkModule_ProvideFileDownloader$app_releaseFactory create(
      Provider<Context> contextProvider, Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppSender> xmppSenderProvider) {
    return new NetworkModule_ProvideFileDownloader$app_releaseFactory(contextProvider, bowerDatabaseProvider, xmppSenderProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideFileDownloader$app_release(Context, BowerDatabase, XmppSender)}.
   */
  public static FileDownloader proxyProvideFileDownloader$app_release(Context context,
      BowerDatabase bowerDatabase, XmppSender xmppSender) {
    return Preconditions.checkNotNull(
        NetworkModule.provideFileDownloader$app_release(context, bowerDatabase, xmppSender), "Cannot return null from a non-@Nullable @Provides method");
  }
}
