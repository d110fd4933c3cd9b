/*
 * Builds a TransactionViewModel around the held Application for every ViewModelProvider request,
 * whatever modelClass is asked for, so it serves only that view model.
 */
package com.zendania.pospresentation.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Creates the [TransactionViewModel] of a TransactionMain screen with its [application]. */
class TransactionViewmodelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TransactionViewModel(application) as T
}
