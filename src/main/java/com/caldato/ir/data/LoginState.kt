/*
 * States a login can be in, carrying a deep link and expiry while waiting, or a message on
 * failure.
 */
package com.caldato.ir.data

// In-flight login session.
sealed interface LoginState {

    data object Idle : LoginState

    data object Starting : LoginState

    data class Waiting(val deepLink: String, val expiresAt: Long) : LoginState

    data class Failed(val message: String) : LoginState

}
