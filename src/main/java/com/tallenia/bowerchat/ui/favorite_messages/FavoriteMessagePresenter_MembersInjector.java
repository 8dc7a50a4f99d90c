/*
 * Fills the database and authManager fields of a FavoriteMessagePresenter through Dagger's
 * MembersInjector contract. The constructor, or create, keeps one Provider per dependency.
 * injectMembers asks each provider for a value at call time and passes it to the matching static
 * setter, which writes the field directly. Because these setters live in another class of the same
 * package, those presenter fields cannot be private.
 */
package com.tallenia.bowerchat.ui.favorite_messages;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class FavoriteMessagePresenter_MembersInjector implements MembersInjector<FavoriteMessagePresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public FavoriteMessagePresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<FavoriteMessagePresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    return new FavoriteMessagePresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  @Override
  public void injectMembers(FavoriteMessagePresenter instance) {
    // The database is set before the auth manager. Each get() runs on every injectMembers call, so
    // whether presenters share an instance depends on how the provider behind it is scoped.
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectDatabase(FavoriteMessagePresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(FavoriteMessagePresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }
}
