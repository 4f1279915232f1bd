package sdk.internal.flow.identification.domain.config

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import sdk.internal.flow.session.domain.usecase.StoreUserDetails

/**
 * Builds the flow config when the partner info is loaded, and provides it and the partner info.
 */
class PartnerInitializer {
    /**
     * The config stays null until initialize is called; a later call replaces it.
     */
    private var config: FlowConfig? = null

    fun initialize(settings: GallazaSettings, partnerInfo: PartnerInfo, userDetails: StoreUserDetails) {
        config = FlowConfig(userDetails, settings, partnerInfo)
    }

    /**
     * This throws instead of returning null, so a component made too early fails at once;
     * partnerInfo() is the null-safe check.
     */
    fun flowConfig(): FlowConfig = config ?: throw IllegalStateException("partner is not initialized")

    fun partnerInfo(): PartnerInfo? = config?.partnerInfo
}
