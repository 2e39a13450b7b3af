/*
 * Every public entry point forwards to the one private create and differs only in parameter names
 * and defaults. The first entry point always uses the Persistent scope and prefers requestedName
 * over displayName. create picks the root, makes the folder, cleans the extension and the name,
 * then claims the first free name with createNewFile, so the returned file already exists and is
 * empty.
 */
package storage.prefs

import android.content.Context
import com.talrorel.core.impl.storage.LDManagedFileCategory
import com.talrorel.core.impl.storage.LDManagedFileScope
import java.io.File
import java.util.UUID

/**
 * Creates the SDK's managed files: `<cache or files dir>/ld_files/<category folder>[/<sub folder>]/<name>.<ext>`,
 * the name made safe and unique within its folder (a "_1", "_2", ... suffix when taken).
 */
object FileStorage {
    /** A download's file (files dir, one folder per media kind), named after the server's name when it gave one. */
    fun createFile(
        context: Context,
        category: LDManagedFileCategory,
        requestedName: String?,
        displayName: String?,
        extension: String?,
        mediaKind: String,
    ): File = create(context, category, LDManagedFileScope.Persistent, requestedName ?: displayName, extension, mediaKind)

    /**
     * When bucket is left null, the file goes straight into the category folder.
     */
    fun createFile(
        context: Context,
        category: LDManagedFileCategory,
        scope: LDManagedFileScope,
        baseName: String?,
        ext: String?,
        bucket: String? = null,
    ): File = create(context, category, scope, baseName, ext, bucket)

    /**
     * This entry point never uses a sub folder.
     */
    fun managedFile(
        context: Context,
        category: LDManagedFileCategory,
        fileName: String?,
        ext: String?,
        scope: LDManagedFileScope,
    ): File = create(context, category, scope, fileName, ext, null)

    fun createManagedFile(
        app: Context,
        category: LDManagedFileCategory,
        scope: LDManagedFileScope,
        baseName: String?,
        extension: String,
        subdir: String,
    ): File = create(app, category, scope, baseName, extension, subdir)

    fun resolveFile(
        context: Context,
        category: LDManagedFileCategory,
        scope: LDManagedFileScope,
        fileNameHint: String?,
        sourceExtension: String,
        subDirectory: String,
    ): File = create(context, category, scope, fileNameHint, sourceExtension, subDirectory)

    private fun create(
        context: Context,
        category: LDManagedFileCategory,
        scope: LDManagedFileScope,
        name: String?,
        extension: String?,
        subdir: String?,
    ): File {
        val root = if (scope == LDManagedFileScope.Cache) context.cacheDir else context.filesDir
        // Slashes around subdir are trimmed. A null or empty subdir gives the category folder
        // itself.
        val dir = File(File(root, "ld_files/${category.folder}"), subdir?.trim('/').orEmpty())
        // Throws IllegalStateException when the folder is missing and cannot be made.
        check(dir.isDirectory || dir.mkdirs()) { "cannot create folder $dir" }
        // For example, " .J-PG " becomes "J-PG" and then "JPG". An extension that ends up empty
        // becomes null, so the name gets no dot suffix.
        val ext = extension?.trim()?.removePrefix(".")?.replace(Regex("[^A-Za-z0-9]"), "")?.takeIf { it.isNotEmpty() }
        // Only the part after the last '/' is kept. Backslash, colon, '*', '?', quote, angle
        // brackets, '|' and control characters become '_', so "dir/a:b.txt" gives "a_b.txt".
        var base = name?.substringAfterLast('/')?.trim().orEmpty().replace(Regex("[\\\\:*?\"<>|\\u0000-\\u001f]"), "_")
        // A name that already ends with the extension keeps it once ("a.txt" + "txt" -> "a.txt").
        if (ext != null && base.endsWith(".$ext", ignoreCase = true)) base = base.dropLast(ext.length + 1)
        // A blank name, or one made only of dots, gets a random 32-character hex name.
        if (base.isBlank() || base.all { it == '.' }) base = UUID.randomUUID().toString().replace("-", "")
        val suffix = ext?.let { ".$it" }.orEmpty()
        var file = File(dir, base + suffix)
        var n = 1
        // createNewFile returns false when the name is taken, so "a.txt" moves on to "a_1.txt",
        // then "a_2.txt". An IOException from it ends the loop by propagating.
        while (!file.createNewFile()) file = File(dir, "${base}_${n++}$suffix")
        return file
    }
}
