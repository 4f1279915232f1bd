package com.gallaza.idenfysdk.core.viewmodelextensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes a view model with the given creator, for view models that take constructor arguments.
 */
class BaseViewModelFactory<T : ViewModel>(private val creator: () -> T) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored. The cast holds only when creator builds the class that was asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM
}
