package app.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.photo.CameraSessionViewModel
import com.gallazaSdk.R

/**
 * Reuses the activity-scoped view model so the design flag matches what the other screens of the
 * same activity see.
 */
class SplashFragment : Fragment() {

    private lateinit var gallazaMainViewModel: CameraSessionViewModel
    private var splashLogo: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        gallazaMainViewModel = ViewModelProviders.of(activity!!).get(CameraSessionViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The V2 design always uses the bundled layout. An app-provided splash layout is only
        // looked up for the classic design.
        return if (gallazaMainViewModel.isDesignV2Flow) {
            inflater.inflate(R.layout.gallaza_fragment_splash_screen_v2, container, false)
        } else {
            // Try to load the users default
            val splashScreen = context!!.resources.getIdentifier(
                "gallaza_splash_screen",
                "layout",
                context!!.packageName
            )

            // getIdentifier returns 0 when the app defines no layout named gallaza_splash_screen,
            // so the bundled layout is used instead.
            return if (splashScreen == 0) {
                inflater.inflate(R.layout.gallaza_splash_screen_fragment_layout, container, false)
            } else {
                inflater.inflate(splashScreen, container, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The V2 layout gets no logo lookup or replacement.
        if (gallazaMainViewModel.isDesignV2Flow) return

        setupLogo(view)
    }

    private fun setupLogo(view: View) {
        try {
            val splashScreenId =
                context!!.resources.getIdentifier(
                    "splash_screen_logo",
                    "id",
                    context!!.packageName
                )
            // A view with id splash_screen_logo in the app wins over the bundled icon view. Any
            // failure here is swallowed and leaves splashLogo unchanged.
            splashLogo = if (splashScreenId == 0) view.findViewById(R.id.gallaza_iv_splash_screen_icon) else view.findViewById(splashScreenId)

        } catch (ignored: Throwable) {}
        splashLogo?.adjustViewBounds = true

        // Try to load the users default
        val logoId = context!!.resources.getIdentifier(
            "gallaza_logo",
            "drawable",
            context!!.packageName
        )

        // The image is replaced only when the app ships an gallaza_logo drawable and a target view
        // was found. Otherwise the layout's own image stays.
        if (logoId != 0 && splashLogo != null) {
            splashLogo?.setImageDrawable(ContextCompat.getDrawable(activity!!, logoId))
        }
    }


}
