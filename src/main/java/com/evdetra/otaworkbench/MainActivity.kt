/*
 * Entry activity that shows the Compose screen built by OtaApp.
 */
package com.evdetra.otaworkbench

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evdetra.otaworkbench.ui.OtaApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the activity is initialized before its content is set.
        setContent { OtaApp() }
    }
}
