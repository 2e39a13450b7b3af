package app.client.core.impl.transfer.upload

/** LDUploadService's name for one provider upload's outcome. */
typealias UploadResult = app.transfer.model.LDUploadProviderResult
