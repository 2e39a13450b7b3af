package com.talrorel.core.impl.storage

/** Where a managed file lives: the app's cache (may be cleared by the system) or its files folder. */
enum class LDManagedFileScope { Cache, Persistent }
