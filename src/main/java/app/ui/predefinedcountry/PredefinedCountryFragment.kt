/*
 * Shows one preset issuing country and starts identification when the user taps start. The
 * country's name and image come from the agreement LiveData, which is observed through the view
 * lifecycle. The activity-scoped camera session view model carries the session and navigation
 * events that are shared with the host activity. Views are bound in onViewCreated and listeners
 * are attached later in onActivityCreated, so the listeners and the observer depend on the
 * lateinit views already being set. On start, the session begins, the agreement state is handled,
 * and then the partner policy chooses between document selection and opening the camera with a
 * generic document type.
 */
package app.ui.predefinedcountry

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.agreement.AgreementState
import app.agreement.viewmodel.InitialAgreementViewModel
import app.documenttype.OtherDocumentTypeFactory
import app.photo.CameraSessionViewModel
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallazaSdk.R
import sdk.internal.flow.events.tracking.EventTracker

class PredefinedCountryFragment: Fragment() {

    /**
     * A null state, or a state with no selected country, leaves the shown country unchanged.
     */
    private val agreementObserver: Observer<AgreementState> = Observer { state ->
        state?.let {
            it.selectedCountry()?.let { country ->
                updateCountry(country)
            }
        }
    }

    private lateinit var btnCountryPredefined: Button

    private lateinit var tvPredefinedCountry: TextView

    private lateinit var ivPredefinedCountry: ImageView

    private lateinit var backButtonV2: ImageView
    private lateinit var languageSelectionButton: AppCompatImageView

    /*
     * Information views
     */
    private lateinit var tvInformationTitleV2: TextView
    private lateinit var tvInformationDescriptionV2: TextView

    /**
     * Both view models are assigned in onCreate, so they are ready before any view callback or
     * click handler uses them.
     */
    lateinit var gallazaMainViewModel: CameraSessionViewModel
    lateinit var initialAgreementViewModel: InitialAgreementViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Define initial view models
        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)
        // This one is scoped to the fragment rather than the activity, so each instance of this
        // screen gets its own agreement view model.
        initialAgreementViewModel = ViewModelProviders.of(this).get(InitialAgreementViewModel::class.java)
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Track the current event
        EventTracker.trackEvent(EventTracker.currentEvent())

        // Observe agreement state and set up click listeners
        observeAgreement()
        setupClickListeners()
        // The button is only ever made visible here, never hidden, so otherwise it keeps the
        // visibility set in the layout.
        if (gallazaMainViewModel.isLanguageSelectionNeeded()) {
            languageSelectionButton.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButtonV2 = view.findViewById(R.id.gallaza_imageview_common_back_button)

        languageSelectionButton = view.findViewById(R.id.gallaza_imageview_language_selection_button)

        btnCountryPredefined = view.findViewById(R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification)
        tvPredefinedCountry = view.findViewById(R.id.gallaza_textview_documents_issuing_country_selection_predefined_country_item_image)
        ivPredefinedCountry= view.findViewById(R.id.gallaza_imageview_documents_issuing_country_selection_predefined_country_item_image)

        /*
         * Information views
         */
        tvInformationTitleV2 = view.findViewById(R.id.gallaza_textview_common_information_title)
        tvInformationDescriptionV2 = view.findViewById(R.id.gallaza_textview_common_information_description)

        // Set text for information views
        tvInformationTitleV2.text = getString(R.string.gallaza_start_identification_predefined_view_information_title_v2)
        tvInformationDescriptionV2.text = getString(R.string.gallaza_start_identification_predefined_view_information_description_v2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gallaza_fragment_document_issuing_country_country_selection_predefined_country_v2, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateCountry(country: CountryItem) {
        // Show the predefined country's name and image
        tvPredefinedCountry.text = country.name
        // imageResId must name a drawable resource in this package, or the lookup throws
        // Resources.NotFoundException.
        ivPredefinedCountry.setImageDrawable(resources.getDrawable(country.imageResId))
    }

    /**
     * Define actions for any of the clickable views in the layout
     */
    private fun setupClickListeners() {
        // The fragment's tag is stored before the instructions event is raised, so the tag is
        // already set when anything reacts to that event.
        languageSelectionButton.setOnClickListener { _: View? ->
            gallazaMainViewModel.setLastFragmentTag(tag)
            gallazaMainViewModel.setInstructionsEvent(true)
        }

        // Define action on back button clicked
        backButtonV2.setOnClickListener { view ->
            (activity as GallazaMainActivity).onBackPressed()
        }

        // Define action on start button clicked
        btnCountryPredefined.setOnClickListener {
            proceedWithIdentification()
        }
    }

    /**
     * Proceed with identification after start button clicked. Handles the current agreement
     * state and shows document selection when it is needed.
     */
    private fun proceedWithIdentification() {
        // The session starts before the agreement check below, which reads the agreement
        // LiveData's current value with !!, so a tap before any value has been posted throws
        // NullPointerException.
        gallazaMainViewModel.startIdentificationSession()

        // Check agreement and document selection screen
        handleAgreementState(initialAgreementViewModel.agreementLiveData().value!!)
        // The result is compared with true, so a null result takes the camera branch just as false
        // does.
        if (gallazaMainViewModel.getPartnerInfoPolicy() == true)  {
            gallazaMainViewModel.setDocumentSelectionEvent(true)
            // After document selection is requested, this initial view is closed.
            gallazaMainViewModel.closeInitialView()
        } else {
            // Hidden document selection: the camera opens for a document of any type, which the
            // analysis of its front then sets.
            (activity as GallazaMainActivity).onDocumentTypeSelected(OtherDocumentTypeFactory().createOtherDocumentType())
        }
    }

    private fun observeAgreement() {
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, and once
        // the view is started it receives the current value, if one exists, which fills in the
        // country views.
        initialAgreementViewModel.agreementLiveData().observe(viewLifecycleOwner, agreementObserver)
    }

    /**
     * Handle agreement state
     * In case a country is selected - clear any saved sessions
     */
    private fun handleAgreementState(state: AgreementState) {
        // This runs for every state, before the selected-country check.
        gallazaMainViewModel.checkDocumentSelectionEvent()

        // A selected country clears the camera navigator's saved session, so cameraNavigator must
        // be non-null at that point or the !! throws.
        state.selectedCountry()?.let {
            (gallazaMainViewModel.cameraNavigator!!).clearSession()
        }
    }
}
