package sdk.shared.core.navigation

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.document.result.CameraSessionFragment
import app.identification.results.ui.IdentificationResultsFragment
import app.ixsavan.FaceCameraSessionFragment
import app.language.LanguageSelectionDialog
import app.splash.SplashFragment
import app.ui.documents.DocumentSelectionFragment
import app.ui.predefinedcountry.PredefinedCountryFragment
import app.upload2.UploadPhotoFragment
import com.gallazaSdk.R

/**
 * Shows each step's screen in the activity's fragment container, under the tag that the
 * activities look it up by. A step whose screen is not joined yet does nothing.
 */
class ScreenRouter(private val isDesignV2: Boolean) {

    fun showSplash(fm: FragmentManager) = show(fm, SplashFragment(), "SplashScreenFragment")

    fun showInitialScreen(fm: FragmentManager) = show(fm, PredefinedCountryFragment(), INITIAL)

    fun showVerification(fm: FragmentManager, isRetry: Boolean = false) {}

    fun hideVerification(fm: FragmentManager) {}

    fun showLiveness(fm: FragmentManager) = show(fm, FaceCameraSessionFragment(), LIVENESS)

    fun hideLiveness(fm: FragmentManager) = hide(fm, LIVENESS)

    fun showDocument(fm: FragmentManager, isRetake: Boolean) {}

    fun showDocumentSelection(fm: FragmentManager, isRetake: Boolean) =
        show(fm, DocumentSelectionFragment.create(), DOCUMENT_SELECTION)

    fun showLanguageSelection(fm: FragmentManager) {
        if (fm.findFragmentByTag(LANGUAGE_SELECTION) == null) LanguageSelectionDialog().show(fm, LANGUAGE_SELECTION)
    }

    fun hideLanguageSelection(fm: FragmentManager) {
        (fm.findFragmentByTag(LANGUAGE_SELECTION) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    fun showRetry(fm: FragmentManager) {}

    fun showCapture(fm: FragmentManager, dynamic: Boolean = false) =
        show(fm, CameraSessionFragment(), CAPTURE)

    fun showCaptureSelection(fm: FragmentManager, dynamic: Boolean = false) = showCapture(fm, dynamic)

    fun hideCapture(fm: FragmentManager) = hide(fm, CAPTURE)

    fun showConsent(fm: FragmentManager) {}

    fun hideConsent(fm: FragmentManager) {}

    fun showUpload(fm: FragmentManager) {}

    fun hideUpload(fm: FragmentManager) {}

    fun showReview(fm: FragmentManager) {}

    fun showIdentity(fm: FragmentManager) {}

    fun hideIdentity(fm: FragmentManager) {}

    fun showResult(fm: FragmentManager) = show(fm, IdentificationResultsFragment(), RESULT)

    fun hideResult(fm: FragmentManager) = hide(fm, RESULT)

    fun showDocuments(fm: FragmentManager) {}

    fun hideDocuments(fm: FragmentManager) {}

    fun showNetwork(fm: FragmentManager) {}

    fun hideNetwork(fm: FragmentManager) {}

    fun showError(fm: FragmentManager) {}

    fun navigateToUploadPhoto(fm: FragmentManager) = show(fm, UploadPhotoFragment(), UPLOAD_PHOTO)

    fun navigateToConfirmation(fm: FragmentManager) {}

    // A shown screen replaces the one before it; the same screen is not shown twice.
    private fun show(fm: FragmentManager, fragment: Fragment, tag: String) {
        if (fm.findFragmentByTag(tag) != null) return
        fm.beginTransaction()
            .replace(R.id.gallaza_coordinatorlayout_main_fragments_container, fragment, tag)
            .commitAllowingStateLoss()
    }

    private fun hide(fm: FragmentManager, tag: String) {
        val fragment = fm.findFragmentByTag(tag) ?: return
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    private companion object {
        const val INITIAL = "IdentificationSessionInitialFragment"
        const val DOCUMENT_SELECTION = "DocumentSelectionFragment"
        const val LANGUAGE_SELECTION = "LanguageSelectionFragment"
        const val CAPTURE = "DocumentsCameraSessionFragment"
        const val RESULT = "AuthenticationFragment"
        const val LIVENESS = "FACE_CAMERA_SESSION_FRAGMENT"
        const val UPLOAD_PHOTO = "UploadPhotoFragment"
    }
}
