/*
 * Defines a javax.inject scope annotation, retained at runtime, for Dagger.
 */
package com.tallenia.bowerchat.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ChatScope {
}
