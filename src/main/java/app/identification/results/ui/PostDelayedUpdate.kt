package app.identification.results.ui

/**
 * Posted once every photo is uploaded; runs the results screen's retry task.
 */
internal class PostDelayedUpdate(val fragment: IdentificationResultsFragment) : Runnable {

    override fun run() {
        // Each run builds a new task and passes it this runnable.
        ResultsRetryTask(this).run()
    }

}
