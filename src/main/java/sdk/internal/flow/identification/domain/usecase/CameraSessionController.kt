package sdk.internal.flow.identification.domain.usecase

/**
 * The identification session's UI controller, kept by the view model for the activity.
 */
class CameraSessionController
