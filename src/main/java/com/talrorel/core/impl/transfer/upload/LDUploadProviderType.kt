package com.talrorel.core.impl.transfer.upload

/** The storage service an upload ticket is for (the tree has one provider, S3-compatible). */
enum class LDUploadProviderType { AWS }
