package sdk.internal.flow.results.mapper

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.idenfysdk.core.models.documentTypeData.Step

/**
 * The steps whose photo the server asks to take again, in capture order.
 */
class RetakeStepsMapper {
    fun map(retakeSteps: RetakeSteps): List<Step> = listOfNotNull(
        Step.FRONT.takeIf { retakeSteps.front == true },
        Step.BACK.takeIf { retakeSteps.back == true },
        Step.FACE.takeIf { retakeSteps.face == true }
    )
}
