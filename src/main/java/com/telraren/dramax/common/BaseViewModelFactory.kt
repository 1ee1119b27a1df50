/*
 * Builds each ViewModel from the creator lambda and ignores modelClass, so callers must request
 * the type that creator returns.
 */
package com.telraren.dramax.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(
    private val creator: () -> T
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        return creator() as VM
    }
}
