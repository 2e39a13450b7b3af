/*
 * Keeps friend profiles in step between each owner's local repository and the server, following
 * whichever user the session coordinator reports as ready. Background syncs go into an unlimited
 * channel that one coroutine drains in order, and pendingSyncKeys removes duplicates. Direct
 * fetches and queued syncs both run through fetchAndPersist, which shares one in-flight Deferred
 * per owner:user key and lets at most four server calls run at once. Observed profiles are cached
 * per user id as shared flows that switch repository when the ready owner changes. When the ready
 * id becomes null, in-flight fetches are cancelled and queued requests are dropped.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import app.util.ContactHelper
import app.sdk.core.api.model.contact.FriendProfile
import shared.sdk.core.impl.cache.memory.LruCache
import app.store.state.MessageStorageRegistry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap

/**
 * 用户资料管理器实现（内部）。
 */
internal object LDUserProfileManagerImpl {
    /**
     * SupervisorJob keeps one failed child, such as a fetch, from cancelling the sync loop or the
     * other shared flows started in this scope.
     */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    private data class UserProfileSyncRequest(
        val ownerUserId: String,
        val userId: String,
    ) {
        /**
         * Both parts are trimmed, so owner " a " and user "b" give "a:b"; pendingSyncKeys and
         * inFlight both rely on this key.
         */
        fun cacheKey(): String = "${ownerUserId.trim()}:${userId.trim()}"
    }

    /**
     * Keyed by trimmed user id alone, not by owner, because each cached flow follows owner changes
     * by itself; past 200 ids, entries are evicted.
     */
    private val profileCache = LruCache<String, Flow<FriendProfile?>>(200)
    /**
     * Holds one server fetch per owner:user key so that concurrent callers await the same Deferred
     * instead of issuing duplicate calls.
     */
    private val inFlight = ConcurrentHashMap<String, Deferred<Result<FriendProfile?>>>()
    /**
     * Holds the keys that are queued or being processed; a key is removed once its request
     * finishes, so the same user can be queued again later.
     */
    private val pendingSyncKeys = ConcurrentHashMap.newKeySet<String>()
    private val syncRequests = Channel<UserProfileSyncRequest>(Channel.UNLIMITED)
    /**
     * Limits direct and queued fetches together to four server calls at a time.
     */
    private val requestLimiter = Semaphore(4)

    init {
        // Requests are processed one after another; the finally block clears the key even when the
        // fetch fails or throws.
        scope.launch {
            for (request in syncRequests) {
                try {
                    fetchAndPersist(request)
                } finally {
                    pendingSyncKeys.remove(request.cacheKey())
                }
            }
        }

        scope.launch {
            // The clean-up below runs only when the ready id becomes null, that is, when no user
            // is ready.
            LDSdkSessionCoordinator.observeReadyUserId().collectLatest { ownerUserId ->
                if (ownerUserId == null) {
                    inFlight.values.forEach { it.cancel() }
                    // Completion handlers use remove(key, deferred), so they cannot remove entries
                    // added after this clear.
                    inFlight.clear()
                    pendingSyncKeys.clear()
                    // Drains the channel without suspending; the loop stops at the first failed
                    // tryReceive, which means the channel is empty.
                    while (syncRequests.tryReceive().isSuccess) {
                        // drop queued sync requests
                    }
                }
            }
        }
    }

    /**
     * Idle means no ready user has been seen yet, Unavailable means a ready user went away, and
     * Ready carries the current owner.
     */
    private sealed interface ProfileState {
        object Unavailable : ProfileState
        object Idle : ProfileState
        data class Ready(val ownerUserId: String) : ProfileState
    }

    // Initial value of the shared profile state before anything has been observed
    private object Sentinel

    /**
     * Every exception, including cancellation, is turned into a failed Result instead of being
     * thrown.
     */
    private suspend fun fetchAndPersist(request: UserProfileSyncRequest): Result<FriendProfile?> {
        try {
            val ownerUserId = request.ownerUserId.trim()
            val userId = request.userId.trim()
            if (ownerUserId.isEmpty() || userId.isEmpty()) {
                return Result.failure(LDSdkException(LDSdkError.USER_ID_REQUIRED))
            }
            // A request whose owner is no longer the current user returns success(null) and makes
            // no call: owner "a" with current user "b" gives null.
            if (ContactHelper.currentUserId() != ownerUserId) return Result.success(null)

            val key = request.cacheKey()
            inFlight[key]?.let { existing ->
                return awaitInFlightProfile(existing)
            }

            // The Deferred runs in the manager's scope, not the caller's, so cancelling one waiter
            // does not stop a fetch that other callers share.
            val deferred =
                scope.async {
                    requestLimiter.withPermit {
                        getRepository(ownerUserId).getUserProfileFromServer(userId)
                    }
                }

            val previous = inFlight.putIfAbsent(key, deferred)
            // Another caller stored a fetch for this key between the lookup and putIfAbsent, so
            // this duplicate is cancelled and the stored one is awaited.
            if (previous != null) {
                deferred.cancel()
                return awaitInFlightProfile(previous)
            }

            // The two-argument remove only deletes the entry while it still maps to this Deferred.
            deferred.invokeOnCompletion {
                inFlight.remove(key, deferred)
            }
            return awaitInFlightProfile(deferred)
        } catch (e: Throwable) {
            return Result.failure(e)
        }
    }

    /**
     * A Deferred cancelled by the logout clean-up throws on await; that is returned here as a
     * failed Result.
     */
    private suspend fun awaitInFlightProfile(deferred: Deferred<Result<FriendProfile?>>): Result<FriendProfile?> =
        try {
            deferred.await()
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /**
     * Queues only ids that have no locally stored profile: [" x", "x", "y"] becomes [x, y], and if
     * x is already stored only y is queued.
     */
    internal suspend fun enqueueMissingUserProfileSync(
        ownerUserId: String,
        userIds: Collection<String>,
    ) {
        val normalizedOwner = ownerUserId.trim()
        if (normalizedOwner.isEmpty()) return

        val normalized =
            userIds
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .toList()
        if (normalized.isEmpty()) return

        val existingIds = getRepository(normalizedOwner).getExistingUserProfileIds(normalized)
        val missing = normalized.filterNot { existingIds.contains(it) }
        if (missing.isEmpty()) return

        enqueueUserProfileSyncIfNeeded(normalizedOwner, missing)
    }

    /**
     * Returns without waiting; the sync loop does the fetching later.
     */
    private fun enqueueUserProfileSyncIfNeeded(
        ownerUserId: String,
        userIds: Collection<String>,
    ) {
        val normalizedOwner = ownerUserId.trim()
        if (normalizedOwner.isEmpty()) return

        userIds
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { userId -> UserProfileSyncRequest(ownerUserId = normalizedOwner, userId = userId) }
            .distinctBy { it.cacheKey() }
            .forEach { request ->
                val key = request.cacheKey()
                // add returns false when the key is already pending, which stops a second send for
                // the same user.
                if (pendingSyncKeys.add(key)) {
                    val sent = syncRequests.trySend(request)
                    // trySend on an unlimited channel fails only when the channel is closed; the
                    // key is then released so a later call can try again.
                    if (sent.isFailure) {
                        pendingSyncKeys.remove(key)
                    }
                }
            }
    }

    private fun getRepository(ownerUserId: String): LDUserProfileRepository {
        val bundle = MessageStorageRegistry.getOrCreateBundle(ownerUserId)
        return bundle.userProfileRepository
    }

    /**
     * Same as observeUserProfile.
     */
    fun observeProfile(userId: String): Flow<FriendProfile?> = observeUserProfile(userId)

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeUserProfile(userId: String): Flow<FriendProfile?> {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return flowOf(null)

        // The chain is built once per user id and shared through stateIn, which stays active for 5
        // seconds after the last subscriber; the final flatMapLatest hides the Sentinel seed, so
        // collectors see only real values.
        return profileCache.getOrPut(normalizedUserId) {
            LDSdkSessionCoordinator.observeReadyUserId()
                .runningFold<String?, ProfileState>(ProfileState.Idle) { previous, value ->
                    when (value) {
                        // Trace: a null before any login keeps Idle, which emits nothing; "a"
                        // gives Ready(a); a later null gives Unavailable, which emits a null
                        // profile.
                        null -> if (previous == ProfileState.Idle) ProfileState.Idle else ProfileState.Unavailable
                        else -> ProfileState.Ready(value)
                    }
                }
                // skip the seed value emitted by runningFold
                .drop(1)
                .flatMapLatest { state ->
                    when (state) {
                        ProfileState.Idle -> emptyFlow()
                        ProfileState.Unavailable -> flowOf(null)
                        is ProfileState.Ready -> {
                            val repo = getRepository(state.ownerUserId)
                            repo.observeUserProfile(normalizedUserId).map { it }
                        }
                    }
                }
                .stateIn(scope, SharingStarted.WhileSubscribed(5_000), Sentinel)
                .flatMapLatest { value ->
                    if (value === Sentinel) emptyFlow() else flowOf(value as FriendProfile?)
                }
        }
    }

    /**
     * Fails with CURRENT_USER_UNAVAILABLE if there is no current user; otherwise fetches that
     * user's own profile from the server.
     */
    suspend fun refreshCurrentUserProfile(): Result<FriendProfile?> {
        val current = ContactHelper.currentUserId()?.trim().orEmpty()
        if (current.isEmpty()) return Result.failure(LDSdkException(LDSdkError.CURRENT_USER_UNAVAILABLE))
        return getUserProfileFromServer(current)
    }

    suspend fun getUserProfileFromLocal(userId: String): FriendProfile? {
        // Reads from the current user's repository; userId is passed on without trimming.
        val current = ContactHelper.currentUserId() ?: return null
        return getRepository(current).getUserProfileFromLocal(userId)
    }

    /**
     * Cancellation is thrown again instead of returned, while other errors, such as a missing id
     * or no ready user, come back as failures.
     */
    suspend fun getUserProfileFromServer(userId: String): Result<FriendProfile?> {
        return runCatching {
            val normalizedUserId = userId.trim()
            if (normalizedUserId.isEmpty()) {
                throw LDSdkException(LDSdkError.USER_ID_REQUIRED)
            }

            val current =
                ContactHelper.currentUserId()
                    ?: throw LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)

            fetchAndPersist(
                UserProfileSyncRequest(
                    ownerUserId = current,
                    userId = normalizedUserId,
                ),
            ).getOrThrow()
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Fetches every id in parallel within the shared four-call limit, and keeps only the profiles
     * that loaded and are not null.
     */
    suspend fun refreshUserProfiles(userIds: Collection<String>): Result<List<FriendProfile>> {
        val normalizedUserIds =
            userIds
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .toList()
        if (normalizedUserIds.isEmpty()) return Result.success(emptyList())

        val ownerUserId =
            ContactHelper.currentUserId()
                ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            val results =
                coroutineScope {
                    normalizedUserIds
                        .map { userId ->
                            async {
                                fetchAndPersist(UserProfileSyncRequest(ownerUserId = ownerUserId, userId = userId))
                            }
                        }.awaitAll()
                }
            val profiles = results.mapNotNull { it.getOrNull() }
            // Partial success hides the failures: if a fails and b loads, [b] is returned; if both
            // fail, a's error is returned; if every fetch returns null, the result is an empty
            // list.
            if (profiles.isEmpty()) {
                // nothing was loaded: report the first failure, if any
                results.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { throw it }
            }
            profiles
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Succeeds once the missing ids are queued, not when their profiles have been fetched.
     */
    internal suspend fun syncUserProfilesIfMissing(userIds: Collection<String>): Result<Unit> {
        return runCatching {
            val normalized =
                userIds
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .toList()
            if (normalized.isEmpty()) return@runCatching

            val current =
                ContactHelper.currentUserId()
                    ?: throw LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY)

            enqueueMissingUserProfileSync(current, normalized)
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Blank ids are ignored.
     */
    suspend fun saveUserProfile(
        userId: String,
        profile: FriendProfile,
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        // The trimmed userId chooses the storage bundle, so the profile is written to that id's
        // own repository, not to the current user's.
        getRepository(normalizedUserId).upsertLocal(profile)
    }
}
