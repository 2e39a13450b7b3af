/*
 * Internal object whose initializer reads the AWS provider type the first time the object is
 * accessed.
 */
package app.transfer.upload.config

import com.talrorel.core.impl.transfer.upload.LDUploadProviderType

internal object ProviderDefaults {
    init {
        // 仅引用 AWS 类型，结果未使用。
        @Suppress("UNUSED_VARIABLE")
        val type = LDUploadProviderType.AWS
    }
}
