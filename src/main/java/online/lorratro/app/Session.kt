/*
 * Holds user, token and email; equality compares all three fields.
 */
package online.lorratro.app

data class Session(val user: String, val token: String, val email: String)
