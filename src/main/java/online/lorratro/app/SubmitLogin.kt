/*
 * Authenticates with the form's current values, then blanks the password field.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableState

internal suspend fun submitLogin(repo: Repository, email: MutableState<String>, password: MutableState<String>, create: MutableState<Boolean>, invite: MutableState<String>) {
    // The invite is sent only in create mode; otherwise null is passed.
    repo.authenticate(email.value, password.value, if (create.value) invite.value else null)
    password.value = ""
}
