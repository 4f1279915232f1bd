/*
 * When run, asks the main view model of the update's fragment to retry.
 */
package app.identification.results.ui

internal class ResultsRetryTask(private val update: PostDelayedUpdate) : Runnable {

    override fun run() {
        update.fragment.getMainViewModel().retry()
    }

}
