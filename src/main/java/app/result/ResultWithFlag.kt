package app.result

import app.analysis.AnalysisResult

/**
 * An analysis result paired with a flag that was combined with it.
 */
class ResultWithFlag(val flag: Boolean, val result: AnalysisResult)
