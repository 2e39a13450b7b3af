package app.transfer.model

/** The upload code's name for one provider upload's outcome. */
typealias UploadResult = LDUploadProviderResult
