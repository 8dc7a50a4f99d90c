/*
 * Gives a ReminderMessagesPresenter its database. Each injectMembers call asks the one stored
 * provider for a value and writes it straight into the presenter's field.
 */
package com.tallenia.bowerchat.ui.reminder;

import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReminderMessagesPresenter_MembersInjector implements MembersInjector<ReminderMessagesPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  public ReminderMessagesPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static MembersInjector<ReminderMessagesPresenter> create(
      Provider<BowerDatabase> databaseProvider) {
    return new ReminderMessagesPresenter_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(ReminderMessagesPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
  }

  /**
   * Callable without an injector instance, for example to hand the presenter a database directly;
   * the field must stay non-private for this write to compile.
   */
  public static void injectDatabase(ReminderMessagesPresenter instance, BowerDatabase database) {
    instance.database = database;
  }
}
