package sdk.internal.flow.results.domain.usecase

import app.results.upload.UploadProgressSource

/**
 * The results screen's view of the steps: the upload progress of the session's photos.
 */
class IdentificationStepsStateUiUseCase(val uploadProgress: UploadProgressSource)
