package example

import testsupport.awaitOnMainLooper
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.gallazaSdk.R
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Plays the device under Robolectric: Android's activity manager, which opens the activity that
 * an app starts for a result and hands its result back, and the user, who presses back and the
 * dialogs' buttons. Records the tags of the screens that were shown.
 */
class Device {
    /**
     * Tags in the order their fragments resumed; a fragment resumed again is added again, and
     * fragments without a tag are not recorded.
     */
    val screens = mutableListOf<String>()

    /** Opens the activity that [app] started for a result, as Android does. */
    fun openStarted(app: Activity): ActivityController<out Activity> {
        // Robolectric takes this intent off its queue of started activities, so each start is
        // opened only once.
        val intent = shadowOf(app).nextStartedActivityForResult.intent
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).create()
        // Registered before start(), so the fragments that resume during resume() are already
        // recorded.
        watch(controller.get())
        return controller.start().postCreate(null).resume().visible()
    }

    /** Saves the activity's state and destroys it, as Android does before the process is killed. */
    fun saveAndDestroy(controller: ActivityController<out Activity>): Pair<Intent, Bundle> {
        val state = Bundle()
        // Same order as Android: state is saved after stop and before destroy.
        controller.pause().stop().saveInstanceState(state).destroy()
        return controller.get().intent to state
    }

    /** Opens the activity again with its saved state, as Android does when the user comes back. */
    fun restore(saved: Pair<Intent, Bundle>): Activity {
        val type = Class.forName(saved.first.component!!.className).asSubclass(Activity::class.java)
        // The saved Bundle goes to create, restoreInstanceState and postCreate, as Android hands
        // it to each of them.
        val controller = Robolectric.buildActivity(type, saved.first).create(saved.second)
        watch(controller.get())
        return controller.start().restoreInstanceState(saved.second).postCreate(saved.second).resume().visible().get()
    }

    /** Hands the result of the finished [activity] back to [app]. */
    fun returnResult(app: Activity, activity: Activity) {
        val sdk = shadowOf(activity)
        // Robolectric matches activity.intent to the request code that app started it with, so
        // onActivityResult gets that code back.
        shadowOf(app).receiveResult(activity.intent, sdk.resultCode, sdk.resultIntent)
    }

    fun pressBack(activity: Activity) {
        activity.onBackPressed()
        // Runs the posted work, such as a dialog being shown, before the next step looks for it.
        idle()
    }

    /** Presses a button of the dialog on top. */
    fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Runs the main looper, its clock included, until [condition] holds. */
    fun await(what: String, condition: () -> Boolean) = awaitOnMainLooper(what, step = Duration.ofMillis(50), condition = condition)

    /**
     * Runs only tasks that are already due, because the looper's clock does not move here.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun watch(activity: Activity) {
        (activity as FragmentActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    f.tag?.let(screens::add)
                }
            }, false
        )
    }

    /** Picks the first of the partner's document types, as its list does, with the camera allowed. */
    fun pickFirstDocument(activity: GallazaMainActivity) {
        // Granted before the camera opens, so no permission request stops the flow.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The document types come from the server on another thread and arrive later.
        await("the partner's document types") { activity.mainViewModel.getDocumentTypes().value != null }
        activity.onDocumentTypeSelected(activity.mainViewModel.getDocumentTypes().value!!.first())
        await("the document camera") { CAMERA in screens }
    }

    /** Presses the start screen's button and picks [document] in the partner's list, with the camera allowed. */
    fun startAndPick(activity: GallazaMainActivity, document: String) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        await("the start screen") { INITIAL in screens }
        // Starts from the button that uses the predefined issuing country, so no country has to be
        // picked.
        view(activity, INITIAL, R.id.gallaza_button_issuing_country_selection_predefined_country_start_identification).performClick()
        val v2 = activity.mainViewModel.isDesignV2Flow
        // The V2 design uses other layout ids for the same list.
        val list = view(activity, DOCUMENTS, if (v2) R.id.gallaza_recyclerview_documents_selection else R.id.documentsRecyclerView) as RecyclerView
        // Rows exist only once the adapter has bound them; a row matches only if one of its texts
        // equals [document] exactly.
        await("the document list") { list.childCount > 0 }
        (0 until list.childCount).map(list::getChildAt).first { document in it.texts() }.performClick()
        await("the document camera") { CAMERA in screens }
    }

    /** Takes a photo with the [camera] shown and, once its result shows the photo, presses next. */
    fun takePhotoAndGoOn(activity: GallazaMainActivity, camera: String) {
        val v2 = activity.mainViewModel.isDesignV2Flow
        // The result screen's tag and photo view depend on the camera and the design; the face
        // result's tag also differs between designs.
        val (result, photo) = when {
            camera == CAMERA -> PHOTO_RESULT to if (v2) R.id.gallaza_imageview_document_photo_result_image else R.id.gallaza_iv_document_photo_result
            v2 -> "ConfirmationFragment" to R.id.gallaza_imageview_face_photo_result_image
            else -> "FACE_CAMERA_RESULT_FRAGMENT" to R.id.gallaza_iv_face_photo_result
        }
        // The camera must be resumed before the capture button is clicked.
        await("the $camera") { activity.supportFragmentManager.findFragmentByTag(camera)?.isResumed == true }
        view(activity, camera, if (v2) R.id.gallaza_fab_camera_preview_session_take_photo else R.id.takePictureButton).performClick()
        // Looked up again on each call, because the result fragment's view may not exist yet or
        // may be replaced.
        val next = { view(activity, result, if (v2) R.id.gallaza_button_photo_result_next_step else R.id.nextButton) }
        // Next is pressed only once it is enabled and the photo is decoded, so a slow capture does
        // not skip a step.
        await("the photo on the $result") { next().isEnabled && (view(activity, result, photo) as ImageView).drawable is BitmapDrawable }
        next().performClick()
    }

    /** Verifies with an ID card: the start, the document list, then the front, the back and the face. */
    fun verifyWithIdCard(activity: GallazaMainActivity) {
        startAndPick(activity, "ID card")
        // The front and the back both use the document camera's tag, so CAMERA comes twice.
        listOf(CAMERA, CAMERA, FACE_CAMERA).forEach { takePhotoAndGoOn(activity, it) }
    }

    private fun view(activity: GallazaMainActivity, tag: String, id: Int): View {
        // A fragment's view is null until onCreateView has run.
        await(tag) { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(id)
    }

    /**
     * Walks the tree depth first and collects the text of every TextView.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    /** Backs out of the document camera through its restart dialog, then leaves through the abort dialog. */
    fun restartAndExit(activity: GallazaMainActivity) {
        // The first back shows the restart dialog, and the second back shows the abort dialog;
        // each is answered with the negative button.
        pressBack(activity)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        pressBack(activity)
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
    }

    /**
     * These must equal the tags under which the SDK adds its fragments.
     */
    companion object {
        const val INITIAL = "IdentificationSessionInitialFragment"
        const val DOCUMENTS = "DocumentSelectionFragment"
        const val CAMERA = "DocumentsCameraSessionFragment"
        const val PHOTO_RESULT = "DOCUMENT_PHOTO_RESULT_FRAGMENT"
        const val FACE_CAMERA = "FACE_CAMERA_SESSION_FRAGMENT"
    }
}
