package sdk.internal.flow.identification.domain.config

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import sdk.internal.flow.session.domain.usecase.StoreUserDetails

/**
 * The flow's configuration once the partner is known: user details, settings and partner info.
 */
class FlowConfig(val userDetails: StoreUserDetails, val gallazaSettings: GallazaSettings, val partnerInfo: PartnerInfo) {
    /** The host checks the results itself, so the SDK hands them back at once. */
    val isEnabled: Boolean
        get() = gallazaSettings.handleResultsChecking == true

    /**
     * Whether the results screen marks a step done, or failed, before processing finishes; a step
     * whose upload has not landed yet is not a failure, so only done steps are marked early.
     */
    val isSuccessSpinnerEnabled = true
    /**
     * This is fixed, not read from the settings, so no partner or host setting can turn early
     * failure marks on.
     */
    val isFailureSpinnerEnabled = false
}
