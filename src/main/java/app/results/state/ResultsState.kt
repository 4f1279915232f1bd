package app.results.state

import app.results.model.ResultStepViewModel

/**
 * The step list of the results screen; execute() hands the steps to whoever shows them.
 */
sealed class ResultsState {
    abstract val steps: List<ResultStepViewModel>

    var onExecute: (List<ResultStepViewModel>) -> Unit = {}

    fun execute() = onExecute(steps)
}

class PrimaryStateAction(override val steps: MutableList<ResultStepViewModel>) : ResultsState()

class ResultsLoadedState(override val steps: List<ResultStepViewModel>) : ResultsState()
