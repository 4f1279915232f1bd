package app.results.state

import app.results.model.ResultStepViewModel

/**
 * The step list of the results screen.
 */
sealed class ResultsState

class PrimaryStateAction(val steps: MutableList<ResultStepViewModel>) : ResultsState()

class ResultsLoadedState(val steps: List<ResultStepViewModel>) : ResultsState()
