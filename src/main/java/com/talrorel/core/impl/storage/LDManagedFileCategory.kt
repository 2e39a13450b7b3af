package com.talrorel.core.impl.storage

/** What a file that the SDK manages holds; each category has its own folder. */
enum class LDManagedFileCategory(val folder: String) {
    Downloaded("downloads"),
    UploadOriginal("upload/original"),
    UploadCompressed("upload/compressed"),
}
