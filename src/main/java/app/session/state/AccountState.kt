/*
 * Three account states: none, pending for a user id, or active for a user id.
 */
package app.session.state

sealed class AccountState {
    object Empty : AccountState()
    data class Pending(val userId: String) : AccountState()
    data class Active(val userId: String) : AccountState()
}
