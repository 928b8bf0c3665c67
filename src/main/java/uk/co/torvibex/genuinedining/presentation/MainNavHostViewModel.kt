/*
 * Relays two SessionRepository values to the navigation host: a synchronous logged-in check and
 * the userLoggedOut flow of Unit events.
 */
package uk.co.torvibex.genuinedining.presentation

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import uk.co.torvibex.genuinedining.data.repository.session.SessionRepository

class MainNavHostViewModel(private val sessionRepository: SessionRepository) : ViewModel() {
    fun isLoggedIn(): Boolean = sessionRepository.isLoggedIn()

    val userLoggedOut: Flow<Unit> = sessionRepository.userLoggedOut
}
