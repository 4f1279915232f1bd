package com.gallaza.gallazaSdk.camerasession.ui.model

/** The capture controls' state, as the camera and photo result screens observe it. */
typealias ButtonStates = CameraUiState
