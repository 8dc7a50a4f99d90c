/*
 * Writes the database and auth manager into an AssistantSentMessagesPresenter that has already
 * been built. Every injectMembers call takes one value from each stored provider.
 */
package com.tallenia.bowerchat.ui.assistant;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssistantSentMessagesPresenter_MembersInjector implements MembersInjector<AssistantSentMessagesPresenter> {
  /**
   * Kept as a provider, so the database object is looked up on each injection rather than once
   * when the injector is built.
   */
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  public AssistantSentMessagesPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<AssistantSentMessagesPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider) {
    return new AssistantSentMessagesPresenter_MembersInjector(databaseProvider, authManagerProvider);
  }

  /**
   * The order matters only on failure: a throwing auth manager provider leaves the database
   * already assigned.
   */
  @Override
  public void injectMembers(AssistantSentMessagesPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectDatabase(AssistantSentMessagesPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  /**
   * Assigns without checks, so passing null clears the field.
   */
  public static void injectAuthManager(AssistantSentMessagesPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }
}
