/*
 * Shows the list of document types for the user to pick from, using one of two layouts chosen by
 * the design flag in the activity-scoped camera session view model. After the view is created, the
 * views are looked up and the list gets a linear layout manager. Any earlier highlight is then
 * cleared, and the document types LiveData is observed to build the adapter. A tap comes back
 * through the adapter's selection callback. In the V2 design that callback highlights the row and
 * keeps references to it, and in both designs it passes the choice on to the hosting activity.
 */
package app.ui.documents

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.photo.CameraSessionViewModel
import app.adapters.DocumentTypesAdapter
import com.gallaza.gallazaSdk.CoreSdkInitialization.FontEnum
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallazaSdk.R

/**
 * Implementing the adapter's selection listener is what routes row taps back into
 * onDocumentTypeSelected.
 */
class DocumentSelectionFragment : Fragment(), DocumentTypesAdapter.SelectionListener {

    /**
     * Obtained from the activity, so the same instance is shared with the host activity and with
     * anything else that requests it from that activity.
     */
    private lateinit var mainViewModel: CameraSessionViewModel

    private var documentsRecyclerView: RecyclerView? = null

    private var backButton: AppCompatImageView? = null
    private var toolbar: Toolbar? = null
    private var languageButton: AppCompatImageView? = null
    /**
     * These two lateinit views are only assigned in the V2 branch of initViews, so reading them in
     * the older layout would throw.
     */
    private lateinit var informationTitleView: TextView
    private lateinit var informationDescriptionView: TextView

    /**
     * Inside this class this field shadows the Fragment's own context property, which is why other
     * methods call getContext() explicitly. It holds the context passed with the last V2
     * selection.
     */
    private var context: Context? = null
    /**
     * Set together with context and itemView, and only on a V2 selection. applyViewStyles depends
     * on this to undo the highlight.
     */
    private var selectedTextView: GallaZaTextView? = null
    private var itemView: View? = null

    private var recyclerViewMask: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate because onCreateView reads the design flag before any view exists.
        mainViewModel = ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutID = if (mainViewModel.isDesignV2Flow)
            R.layout.gallaza_activity_main_v2
        else
            R.layout.gallaza_activity_main_layout
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        setupRecyclerView()
        applyViewStyles()
        observeDocumentTypes()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onViewCreated, so languageButton has already been looked up. In the older
        // layout it stays null and both steps do nothing.
        if (mainViewModel.isLanguageSelectionNeeded()) {
            languageButton?.visibility = View.VISIBLE
        }

        languageButton?.setOnClickListener {
            // The tag is written first, so it is already stored in the view model when the
            // instructions event is set.
            mainViewModel.setLastFragmentTag(tag)
            mainViewModel.setInstructionsEvent(true)
        }
    }

    private fun initViews(view: View) {
        if (mainViewModel.isDesignV2Flow) {
            documentsRecyclerView = view.findViewById(R.id.gallaza_recyclerview_documents_selection)
            languageButton = view.findViewById(R.id.gallaza_imageview_language_selection_button)
            recyclerViewMask = view.findViewById(R.id.gallaza_constraintlayout_documents_selection_recycler_view_mask)

            informationTitleView = view.findViewById(R.id.gallaza_textview_common_information_title)
            informationDescriptionView = view.findViewById(R.id.gallaza_textview_common_information_description)
            informationTitleView.text = getString(R.string.gallaza_documents_selection_view_information_title_v2)
            informationDescriptionView.text = getString(R.string.gallaza_documents_selection_view_information_description_v2)

            backButton = view.findViewById(R.id.gallaza_imageview_common_back_button)
        } else {
            documentsRecyclerView = view.findViewById(R.id.documentsRecyclerView)
            backButton = view.findViewById(R.id.backImage)
            toolbar = view.findViewById(R.id.gallaza_toolbar_activity_main_root)

            (activity as GallazaMainActivity).setupToolbar(toolbar)
        }

        backButton?.setOnClickListener {
            (activity as GallazaMainActivity).onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        documentsRecyclerView?.layoutManager = LinearLayoutManager(getContext())
    }

    // Resets the look of the previously highlighted item, if there is one
    private fun applyViewStyles() {
        // These fields outlive the view, so when the view is recreated, a row highlighted earlier
        // is reset here. On a first creation all three are null, and only the mask is hidden.
        // context is non-null whenever selectedTextView is, because both are set together.
        recyclerViewMask?.visibility = View.GONE

        selectedTextView?.setTextColor(context!!.resources.getColor(R.color.gallazaCountriesItemTextColor))
        selectedTextView?.setCustomFont(context, "hkgrotesk_regular.ttf", null)
        itemView?.setBackgroundResource(R.drawable.gallaza_custom_country_recyclerview_item_background)
    }

    private fun observeDocumentTypes() {
        val documentTypesObserver = Observer<List<DocumentTypeClass>> { documentTypes ->
            if (documentTypes != null) {
                val adapter = DocumentTypesAdapter(
                    documentTypes,
                    this,
                    mainViewModel.isDesignV2Flow, getContext(),
                    mainViewModel.sdkSettings.getGallazaFont(FontEnum.DEFAULT)
                )
                documentsRecyclerView?.adapter = adapter
            }
        }

        // Using viewLifecycleOwner ties the observer to the view, so it is removed when the view
        // is destroyed and added again on recreation.
        mainViewModel.getDocumentTypes().observe(viewLifecycleOwner, documentTypesObserver)
    }

    override fun onDocumentTypeSelected(documentType: DocumentTypeClass, textView: GallaZaTextView,
                                        context: Context, itemView: View) {
        // Only the V2 design highlights the row. In both designs the choice is then passed to the
        // host activity.
        if (mainViewModel.isDesignV2Flow) {
            recyclerViewMask?.visibility = View.VISIBLE

            this.selectedTextView = textView
            this.context = context
            this.itemView = itemView

            // Highlighted colour and bold font, which applyViewStyles later reverts to the regular
            // colour and font.
            textView.setTextColor(context.resources.getColor(R.color.gallazaDocumentSelectionViewRecyclerViewItemHighlightedTextColor))
            textView.setCustomFont(context, "hkgrotesk_bold.ttf", null)

            // Animates the row's backgroundColor from white to the highlight colour over 200 ms.
            // ArgbEvaluator blends each ARGB channel, so halfway through, each channel sits midway
            // between the two colours.
            val colorAnimator = ObjectAnimator.ofObject(
                itemView,
                "backgroundColor",
                ArgbEvaluator(),
                Color.WHITE,
                context.resources.getColor(R.color.gallazaDocumentSelectionViewRecyclerViewItemHighlightedBackgroundColor)
            )
            colorAnimator.duration = 200
            colorAnimator.start()
        }

        (activity as GallazaMainActivity).onDocumentTypeSelected(documentType)
    }

    companion object {
        /**
         * Takes no arguments, since the fragment reads all its state from the shared view model.
         */
        fun create(): DocumentSelectionFragment {
            return DocumentSelectionFragment()
        }
    }
}
