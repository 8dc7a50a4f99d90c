package com.tallenia.bowerchat.base

import android.content.Context

// Base interface for view extended by all view
interface BaseView {
    fun showError(errorMessage: String)
    fun showSuccess(successMessage: String)
    /**
     * permissionsGranted casts the view to Context rather than calling this.
     */
    fun getContext(): Context
}
