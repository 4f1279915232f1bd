package sdk.internal.flow.results.mapper

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.idenfysdk.core.models.documentTypeData.Step

/**
 * The steps whose photo the server asks to take again, in capture order.
 */
class RetakeStepsMapper {
    /**
     * Only an explicit false marks a step; true and null leave it out, so an all-null object gives
     * an empty list.
     */
    fun map(retakeSteps: RetakeSteps): List<Step> = listOfNotNull(
        Step.FRONT.takeIf { retakeSteps.front == false },
        Step.BACK.takeIf { retakeSteps.back == false },
        Step.FACE.takeIf { retakeSteps.face == false }
    )
}
