/*
 * Writes an auth manager and a database into a SettingsChatBackgroundPreviewPresenter. The two
 * providers come in through the constructor or create. injectMembers takes one value from each
 * provider, auth manager first, and passes them to static setters that assign the fields directly.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsChatBackgroundPreviewPresenter_MembersInjector implements
    MembersInjector<SettingsChatBackgroundPreviewPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<BowerDatabase> databaseProvider;

  public SettingsChatBackgroundPreviewPresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider) {
    this.authManagerProvider = authManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<SettingsChatBackgroundPreviewPresenter> create(
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider) {
    return new SettingsChatBackgroundPreviewPresenter_MembersInjector(authManagerProvider, databaseProvider);
  }

  @Override
  public void injectMembers(SettingsChatBackgroundPreviewPresenter instance) {
    // Each call fetches from the providers again, so a second injectMembers call overwrites both
    // fields with whatever the providers return then.
    injectAuthManager(instance, authManagerProvider.get());
    injectDatabase(instance, databaseProvider.get());
  }

  public static void injectAuthManager(SettingsChatBackgroundPreviewPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * The presenter's database field must remain visible within this package for this assignment to
   * compile.
   */
  public static void injectDatabase(SettingsChatBackgroundPreviewPresenter instance,
      BowerDatabase database) {
    instance.database = database;
  }
}
