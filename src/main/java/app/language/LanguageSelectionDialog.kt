/*
 * Lists the languages from LanguageProvider in a RecyclerView and reacts when the adapter reports
 * a pick through onLanguageSelected. A pick stores the chosen locale in the shared view model and
 * the controller settings, and switches the resource configuration of the fragment and the
 * application context. It then highlights the tapped row and closes through the view model once an
 * 80 ms background animation ends. The view model comes from onCreate and the views from
 * onCreateView, so both must be set before onActivityCreated wires the list and the close button.
 */
package app.language

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.language.model.LanguageItem
import app.language.provider.LanguageProvider
import app.photo.CameraSessionViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaLocaleEnum
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView
import com.gallazaSdk.R
import java.util.Locale

class LanguageSelectionDialog : DialogFragment(), LanguageSelectListener {

    private lateinit var gallazaMainViewModel: CameraSessionViewModel

    private lateinit var closeButton: ImageView

    private val languageProvider = LanguageProvider()
    private var recyclerView: RecyclerView? = null
    private var languages: List<LanguageItem>? = null
    private var languageAdapter: LanguageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this dialog shares one CameraSessionViewModel instance with
        // the activity's other fragments. requestClose and onLanguageSelected both depend on it
        // being set here.
        gallazaMainViewModel = ViewModelProviders.of(requireActivity()).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.gallaza_fragment_language_selection_v2, container, false)

        recyclerView = view.findViewById(R.id.gallaza_recyclerview_language_selection)
        closeButton = view.findViewById(R.id.gallaza_imageview_common_close_view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView has assigned recyclerView and closeButton. closeButton is
        // lateinit, so touching it any earlier would throw.
        setupRecyclerView()
        closeButton.setOnClickListener { requestClose() }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaches the adapter and layout manager and drops the field, so the list does not
        // outlive its view.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
    }

    private fun setupRecyclerView() {
        languages = languageProvider.getLanguages()

        val layoutManager = LinearLayoutManager(activity)

        // The dialog passes itself as the listener, so a tap in the adapter comes back to
        // onLanguageSelected.
        languageAdapter = LanguageAdapter(languages!!, activity?.applicationContext, this)

        recyclerView?.adapter = languageAdapter
        recyclerView?.layoutManager = layoutManager
    }

    /**
     * This method is used to change application and dialog locale
     * to chosen one by user at runtime
     *
     * @param language is a String in for instance a case of english "en"
     */
    private fun applyLocale(language: String) {
        val locale = Locale(language)

        val config = resources.configuration

        // setLocale only exists from API 17 on. Older releases assign the deprecated locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }

        // Applies the locale to the fragment's own resources, so its strings switch right away.
        resources.updateConfiguration(config, resources.displayMetrics)

        // Repeats the same change on the application context's configuration, so resources
        // resolved through that context use the new language too.
        val cfg = activity!!.applicationContext.resources.configuration

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cfg.setLocale(locale)
        } else {
            @Suppress("DEPRECATION")
            cfg.locale = locale
        }

        activity!!.applicationContext.resources.updateConfiguration(
            cfg,
            activity!!.applicationContext.resources.displayMetrics
        )
    }

    override fun onLanguageSelected(
        type: GallazaLocaleEnum,
        textView: GallaZaTextView,
        context: Context,
        itemView: View
    ) {
        // The locale is written to both the view model settings and the controller settings, so
        // both hold the same choice.
        gallazaMainViewModel.sdkSettings.customLocale = type.locale
        GallazaController.getInstance().settings.customLocale = type.locale

        // For example, a locale value of "en" becomes Locale("en").
        applyLocale(type.locale)

        textView.setTextColor(context.resources.getColor(R.color.gallazaLanguageSelectionViewLanguageRecyclerViewItemHighlightedTextColor))
        textView.setCustomFont(
            context,
            "hkgrotesk_bold.ttf",
            null
        )

        // Animate bg
        val colorAnimation = ObjectAnimator.ofObject(
            itemView,
            "backgroundColor",
            ArgbEvaluator(),
            Color.WHITE,
            context.resources.getColor(R.color.gallazaLanguageSelectionViewLanguageRecyclerViewItemHighlightedBackgroundColor)
        )
        // The background fades from white to the highlight color over 80 ms.
        colorAnimation.duration = 80
        colorAnimation.start()

        colorAnimation.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // The dialog closes only when the animation finishes, so the user sees the highlighted
            // row first.
            override fun onAnimationEnd(animation: Animator?) {
                requestClose()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
    }

    private fun requestClose() {
        // Navigation is left to the shared view model. The dialog never dismisses itself.
        gallazaMainViewModel.navigateBack()
    }
}
