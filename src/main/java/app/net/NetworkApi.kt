package app.net

/** The SDK's HTTP API entry: one instance of each API (implemented by LDSdkNetworkApiImpl). */
interface NetworkApi {
    val userApi: UserApi
    val personApi: PersonApi
    val friendApi: FriendApi
    val systemApi: UploadSource
    val syncApi: SyncApi
}
