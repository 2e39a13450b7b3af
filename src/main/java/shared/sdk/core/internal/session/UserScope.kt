package shared.sdk.core.internal.session

/** Whose storage an observation reads: nobody, a signed-in account, or a tenant's user. */
sealed class UserScope {
    object None : UserScope()

    data class Account(val userId: String) : UserScope()

    data class Tenant(val userId: String) : UserScope()
}
