package sdk.shared.core.navigation

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.document.result.CameraSessionFragment
import app.document.result.DocumentPhotoResultFragment
import app.identification.results.ui.IdentificationResultsFragment
import app.ixsavan.FaceCameraSessionFragment
import app.ixsavan.FacePhotoResultFragment
import app.language.LanguageSelectionDialog
import app.splash.SplashFragment
import app.ui.documents.DocumentSelectionFragment
import app.ui.predefinedcountry.PredefinedCountryFragment
import app.upload2.UploadPhotoFragment
import com.gallazaSdk.R

/**
 * Shows each step's screen in the activity's fragment container, under the tag that the
 * activities look it up by. A step without a screen of its own does nothing.
 */
class ScreenRouter(private val isDesignV2: Boolean) {

    fun showSplash(fm: FragmentManager) = show(fm, SplashFragment(), "SplashScreenFragment")

    fun showInitialScreen(fm: FragmentManager) = show(fm, PredefinedCountryFragment(), INITIAL)

    fun showVerification(fm: FragmentManager, isRetry: Boolean = false) {}

    fun hideVerification(fm: FragmentManager) {}

    // The step comes again while its camera is shown when the camera has taken its photo, or while
    // a picked photo is shown when it is cropped: the photo's result is shown. From the result, the
    // step goes back to a camera taken anew.
    fun showLiveness(fm: FragmentManager) =
        if (shown(fm, LIVENESS) || shown(fm, UPLOAD_PHOTO)) navigateToConfirmation(fm) else show(fm, FaceCameraSessionFragment(), LIVENESS)

    fun hideLiveness(fm: FragmentManager) =
        if (shown(fm, faceResult)) show(fm, FaceCameraSessionFragment(), LIVENESS) else hide(fm, LIVENESS)

    fun showDocument(fm: FragmentManager, isRetake: Boolean) {}

    fun showDocumentSelection(fm: FragmentManager, isRetake: Boolean) =
        show(fm, DocumentSelectionFragment.create(), DOCUMENT_SELECTION)

    fun showLanguageSelection(fm: FragmentManager) {
        // The tag check keeps repeated calls from stacking a second dialog.
        if (fm.findFragmentByTag(LANGUAGE_SELECTION) == null) LanguageSelectionDialog().show(fm, LANGUAGE_SELECTION)
    }

    /**
     * dismissAllowingStateLoss also works after the state is saved. With no dialog under the tag,
     * nothing happens.
     */
    fun hideLanguageSelection(fm: FragmentManager) {
        (fm.findFragmentByTag(LANGUAGE_SELECTION) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    fun showRetry(fm: FragmentManager) {}

    // The capture step comes again while its camera is shown when the camera has taken its photo,
    // or while a picked photo is shown when it is cropped: the photo's result is shown.
    fun showCapture(fm: FragmentManager, dynamic: Boolean = false) =
        if (shown(fm, CAPTURE) || shown(fm, UPLOAD_PHOTO)) show(fm, DocumentPhotoResultFragment(), PHOTO_RESULT)
        else show(fm, CameraSessionFragment(), CAPTURE)

    fun showCaptureSelection(fm: FragmentManager, dynamic: Boolean = false) = showCapture(fm, dynamic)

    // Leaving the photo's result (a retake, or the next side of the document) opens the camera
    // anew.
    fun hideCapture(fm: FragmentManager) =
        if (shown(fm, PHOTO_RESULT)) show(fm, CameraSessionFragment(), CAPTURE) else hide(fm, CAPTURE)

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

    // A photo picked from the gallery is shown in place of its camera.
    fun navigateToUploadPhoto(fm: FragmentManager) = show(fm, UploadPhotoFragment(), UPLOAD_PHOTO)

    fun navigateToConfirmation(fm: FragmentManager) = show(fm, FacePhotoResultFragment(), faceResult)

    /**
     * The face result's tag differs between designs. The activities look the screen up by it, so
     * it must follow isDesignV2.
     */
    private val faceResult = if (isDesignV2) "ConfirmationFragment" else "FACE_CAMERA_RESULT_FRAGMENT"

    // A shown screen replaces the one before it; the same screen is not shown twice.
    private fun show(fm: FragmentManager, fragment: Fragment, tag: String) {
        // The check goes by tag, not class, so a new instance never replaces a shown screen with
        // the same tag.
        if (fm.findFragmentByTag(tag) != null) return
        // Allowing state loss lets a step change after onSaveInstanceState without throwing. The
        // change can then be lost if the activity is restored.
        fm.beginTransaction()
            .replace(R.id.gallaza_coordinatorlayout_main_fragments_container, fragment, tag)
            .commitAllowingStateLoss()
    }

    // Whether the screen is shown once the screens asked for before it are (a restart's first
    // screen replaces a photo's result).
    private fun shown(fm: FragmentManager, tag: String): Boolean {
        // Commits run later on the main thread. Without this, a screen just committed is not found
        // yet, and one just replaced still is.
        fm.executePendingTransactions()
        return fm.findFragmentByTag(tag) != null
    }

    private fun hide(fm: FragmentManager, tag: String) {
        // Hiding a screen that is not shown does nothing.
        val fragment = fm.findFragmentByTag(tag) ?: return
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    /**
     * These exact strings are what the activities and the tests look screens up by.
     */
    private companion object {
        const val INITIAL = "IdentificationSessionInitialFragment"
        const val DOCUMENT_SELECTION = "DocumentSelectionFragment"
        const val LANGUAGE_SELECTION = "LanguageSelectionFragment"
        const val CAPTURE = "DocumentsCameraSessionFragment"
        const val RESULT = "AuthenticationFragment"
        const val PHOTO_RESULT = "DOCUMENT_PHOTO_RESULT_FRAGMENT"
        const val LIVENESS = "FACE_CAMERA_SESSION_FRAGMENT"
        const val UPLOAD_PHOTO = "UploadPhotoFragment"
    }
}
