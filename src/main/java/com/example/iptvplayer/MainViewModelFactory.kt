/*
 * Builds the MainViewModel with the application context and an AppPreferences over that same
 * context, so the view model never holds an Activity context.
 */
package com.example.iptvplayer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            val appContext = context.applicationContext
            val prefs = AppPreferences(context.applicationContext)
            return MainViewModel(appContext, prefs) as T
        }
        // Any class other than MainViewModel or its supertypes is rejected here rather than built.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
