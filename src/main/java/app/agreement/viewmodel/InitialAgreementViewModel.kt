package app.agreement.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.agreement.AgreementState
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem

/**
 * The initial screen's state, made from the country that the flow preselected for the session.
 */
class InitialAgreementViewModel : ViewModel() {
    /**
     * Mapped from the companion's shared LiveData, so every instance shows the same country. The
     * mapping runs only while the result is observed.
     */
    private val agreementLiveData: LiveData<AgreementState> = Transformations.map(selectedCountryLiveData, ::AgreementState)

    fun agreementLiveData(): LiveData<AgreementState> = agreementLiveData

    /**
     * Lives as long as the process. It keeps the last country until it is set again, even across
     * view models.
     */
    companion object {
        /** Set by the flow's view model each time the session's initial data is loaded. */
        val selectedCountryLiveData = MutableLiveData<CountryItem>()
    }
}
