/*
 * Launcher activity that sets IptvPlayerApp as its Compose content when it is created.
 */
package com.example.iptvplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IptvPlayerApp()
        }
    }
}
