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
}
