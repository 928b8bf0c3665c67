/*
 * Shows the Compose UI: the app theme wrapped around the navigation host, with a nav controller
 * that is remembered across recompositions.
 */
package uk.co.torvibex.genuinedining

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import uk.co.torvibex.genuinedining.presentation.MainNavHost
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GenuineDiningTheme { MainNavHost(rememberNavController()) } }
    }
}
