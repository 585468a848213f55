/*
 * Wraps the settings column in a full-width card as a lazy list item. The view model, the
 * exact-alarm permission state and the result launcher are passed through unchanged.
 */
package com.example.iptvplayer

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class SettingsCardItem(
    private val viewModel: MainViewModel,
    private val hasExactAlarmPermission: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(Modifier.fillMaxWidth()) {
            // The column content is a callable object, so it is built here and then invoked with
            // the card's column scope as receiver.
            SettingsScreenColumnContent(viewModel, hasExactAlarmPermission, permissionLauncher)(this)
        }
    }
}
