package app.session

import androidx.lifecycle.ViewModel

/**
 * The activity-scoped view model that the face photo result screen takes; it holds no state of
 * its own.
 */
class ResponsesViewModel : ViewModel()
