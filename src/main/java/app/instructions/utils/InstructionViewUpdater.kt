/*
 * Provides one shared instance, through the private constructor and the companion's instance, that
 * toggles the camera screen's views as the instruction top sheet opens or closes. Both states work
 * through show, which makes views either visible and enabled or invisible and disabled, and
 * ignores null views. The open state rotates the arrow to 180 degrees; the closed state turns it
 * back to 0.
 */
package app.instructions.utils

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gallaza.gallazaSdk.instructions.ui.utils.TopSheetBehavior

/**
 * Switches the camera screen between the open instruction sheet, which hides and disables the
 * capture controls, and the closed one, which brings them back.
 */
class InstructionViewUpdater private constructor() {

    fun applyExpandedState(
        isV2: Boolean,
        expandArrow: ImageView,
        topSheet: ConstraintLayout,
        instructionText: TextView,
        previewImage: ImageView?,
        informationText: TextView,
        backText: TextView?,
        backImage: ImageView?,
        informationTitle: TextView?,
        takePhotoButton: ImageView?,
        takePhotoIcon: AppCompatImageView?,
        bottomActionButtons: View?,
        takePictureButton: AppCompatImageButton?,
        overlayShapeView: View?,
        backImageDefault: ImageView,
        uploadPhotoButton: AppCompatImageView?,
        topSheetBehavior: TopSheetBehavior<*>?,
        donePageButton: ImageView,
        faceOvalView: ImageView?
    ) {
        expandArrow.rotation = 180f
        // The top sheet and its texts are shown while every capture control below is hidden, and
        // those controls are disabled as well as hidden.
        show(true, topSheet, instructionText, backText, backImage)
        donePageButton.isEnabled = true
        show(
            false, previewImage, informationText, informationTitle, takePhotoButton, takePhotoIcon,
            bottomActionButtons, takePictureButton, overlayShapeView, backImageDefault, uploadPhotoButton,
            faceOvalView
        )
    }

    fun applyCollapsedState(
        context: Context,
        isV2: Boolean,
        canUpload: Boolean?,
        expandArrow: ImageView,
        topSheet: ConstraintLayout,
        instructionText: TextView,
        previewImage: ImageView?,
        informationText: TextView,
        backText: TextView?,
        backImage: ImageView?,
        informationTitle: TextView?,
        takePhotoButton: ImageView?,
        takePhotoIcon: AppCompatImageView?,
        bottomActionButtons: View?,
        takePictureButton: AppCompatImageButton?,
        overlayShapeView: View?,
        backImageDefault: ImageView,
        uploadPhotoButton: AppCompatImageView?,
        topSheetBehavior: TopSheetBehavior<*>?,
        faceOvalView: ImageView?
    ) {
        expandArrow.rotation = 0f
        // Closing hides the instruction text and the back controls but keeps the top sheet
        // visible, along with the capture controls.
        show(false, instructionText, backText, backImage)
        show(
            true, topSheet, previewImage, informationText, informationTitle, takePhotoButton,
            takePhotoIcon, bottomActionButtons, takePictureButton, overlayShapeView, backImageDefault,
            faceOvalView
        )
        // Upload from the gallery is offered only in the V2 design, to partners that allow it.
        if (isV2 && canUpload == true) {
            show(true, uploadPhotoButton)
        } else {
            // GONE is used here rather than INVISIBLE, so the button takes no layout space; this
            // path does not change its enabled flag.
            uploadPhotoButton?.visibility = View.GONE
        }
    }

    private fun show(visible: Boolean, vararg views: View?) {
        for (view in views) {
            // INVISIBLE keeps each view's place in the layout, so showing it again does not shift
            // the views around it.
            view?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            view?.isEnabled = visible
        }
    }

    companion object {
        @JvmStatic
        val instance = InstructionViewUpdater()
    }
}
