package com.talrorel.core.common.transfer.model

/** Where a downloaded file is kept; the download index maps it by ordinal (Cache, Persistent). */
enum class LDFileScope { Cache, Persistent }
