package sdk.internal.flow.session.domain.usecase

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.internal.settings.GallazaInternalSettings

/**
 * Keeps the settings of the running identification; the token is read from them on each call.
 */
class StoreUserDetails {
    lateinit var gallazaSettings: GallazaSettings
        private set
    lateinit var internalSettings: GallazaInternalSettings
        private set

    /**
     * This is read through gallazaSettings on every call, so a later store changes the token of
     * later requests. Before any store it throws UninitializedPropertyAccessException.
     */
    val token: String get() = gallazaSettings.token

    fun store(settings: GallazaSettings, internalSettings: GallazaInternalSettings) {
        gallazaSettings = settings
        this.internalSettings = internalSettings
    }
}
