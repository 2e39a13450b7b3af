/*
 * Keeps one Room message database and one storage bundle per owner id, each created on first
 * request and cached for the life of the process. getOrCreateBundle normalizes the owner, so null
 * and blank become "default", then asks getDatabase for that owner's database and wraps it with
 * the network and contact services. Both caches use a check, lock and recheck pattern so that
 * concurrent callers receive the same instance. The current owner held in ownerRef is kept
 * separately, and neither lookup method reads it.
 */
package app.store.state

import androidx.room.Room
import app.bootstrap2.SdkContainer
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import com.talrorel.core.impl.storage.chat.LDChatRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import com.talrorel.core.impl.storage.message.db.database.LDMessageMigrations
import com.talrorel.core.impl.storage.message.provider.LDMessageStorageBundle
import base.android.app.AppContext
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

object MessageStorageRegistry {

    /**
     * Starts as "default", the same value normalizeOwner gives for null or blank input.
     */
    private val ownerRef = AtomicReference("default")

    /**
     * Keyed by the owner string exactly as it is passed to getDatabase, and nothing here removes
     * entries.
     */
    private val databaseMap = ConcurrentHashMap<String, LDMessageDatabase>()

    private val bundleMap = ConcurrentHashMap<String, LDMessageStorageBundle>()

    // =======================
    // OWNER
    // =======================

    fun getOwner(): String = ownerRef.get()

    /** Called when a user's session goes online, so owner-keyed stores follow that user. */
    fun setOwner(owner: String?) = ownerRef.set(normalizeOwner(owner))

    /**
     * Trims the input and falls back to "default": null, "" and "   " all give "default", while "
     * u42 " gives "u42".
     */
    fun normalizeOwner(owner: String?): String {
        return owner?.trim().orEmpty()
            .ifBlank { "default" }
    }

    // =======================
    // DATABASE
    // =======================

    fun getDatabase(owner: String): LDMessageDatabase {

        // The first read takes no lock. The second lookup inside the lock stops two threads that
        // both missed from building two databases for the same owner.
        return databaseMap[owner] ?: synchronized(this) {

            databaseMap[owner] ?: run {

                val context =
                    AppContext.get().applicationContext

                val raw = MessageDigest
                    .getInstance("SHA-256")
                    .digest(owner.toByteArray())
                    .joinToString("") {
                        "%02x".format(it)
                    }

                // The SHA-256 hex string is 64 characters long and only the first 16 are kept, so
                // the file name is "ld_im_" plus 16 hex characters plus ".db", and the raw owner
                // never appears in it.
                val dbName =
                    "ld_im_" + raw.take(16) + ".db"

                // Room tries the listed migrations first. If none of them covers a version change,
                // Room drops and recreates the tables, and the stored messages are lost.
                val db = Room.databaseBuilder(
                    context,
                    LDMessageDatabase::class.java,
                    dbName
                )
                    .addMigrations(
                        *LDMessageMigrations.ALL_MIGRATIONS
                    )
                    .fallbackToDestructiveMigration()
                    .build()

                // This is written while the lock is held, so the recheck above sees it on the next
                // call.
                databaseMap[owner] = db
                db
            }
        }
    }

    // =======================
    // STORAGE BUNDLE
    // =======================

    internal fun getOrCreateBundle(
        owner: String?
    ): LDMessageStorageBundle {

        val key = normalizeOwner(owner)

        return bundleMap[key] ?: synchronized(this) {

            bundleMap[key] ?: run {

                // The bundle is built with the normalized key, so null and blank owners share the
                // "default" bundle and database.
                val bundle =
                    LDMessageStorageBundle(
                        db = getDatabase(key),
                        ownerUserId = key,
                        networkManager = LDSdkNetworkApiImpl,
                        contactManager =
                            SdkContainer.current.contactService
                    )

                bundleMap[key] = bundle

                bundle
            }
        }
    }

    internal fun forUser(userId: String): LDMessageStorageBundle = getOrCreateBundle(userId)

    // =======================
    // REPOSITORY
    // =======================

    fun getChatRepository(
        owner: String?
    ): LDChatRepository {

        return getOrCreateBundle(owner)
            .chatRepository
    }
}
