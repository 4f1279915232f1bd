/*
 * Shows the document analysis dialogs over the photo result screen. The constructor binds the next
 * and retake controls from the given view, plus the title, loading and card views that only the V2
 * layout has. observeViewState maps each documentAnalysisState to an action. One is a
 * non-cancelable progress dialog that also fades out and disables the result controls. Another is
 * an error dialog whose confirmation is forwarded to the activity. The third cancels the progress
 * dialog.
 */
package app.document.result

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.photo.CameraSessionViewModel
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState.ShowAnalysisState
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState.ErrorState
import sdk.internal.flow.camera.analysis.model.DocumentAnalysisState.DismissState
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallazaSdk.R

class DocumentAnalysisView(
        private val gallazaMainViewModel: CameraSessionViewModel,
        private val view: View,
        private val viewLayoutInflater: LayoutInflater,
        private val viewLifecycleOwner: LifecycleOwner,
        val context: Context
) {

    /**
     * Assigned in init for both layouts. The three nullable views stay null outside V2, so their
     * uses go through null checks.
     */
    private var nextButton: Button
    private var retakeView: View
    private var retakeButtonTitle: TextView? = null
    private var loadingView: View? = null
    private var resultCard: CardView? = null

    private var analysisDialog: AlertDialog? = null

    init {
        //initialize v2 views here if needed
        if (gallazaMainViewModel.isDesignV2Flow)
        {
            retakeView = view.findViewById(R.id.gallaza_imageview_photo_result_retake_photo)
            nextButton = view.findViewById(R.id.gallaza_button_photo_result_next_step)
            retakeButtonTitle = view.findViewById(R.id.gallaza_textview_photo_result_retake_button_title)
            loadingView = view.findViewById(R.id.gallaza_spinkitview_photo_result_loading_photo)
            resultCard = view.findViewById(R.id.gallaza_cardview_photo_result)
        }
        else
        {
            nextButton = view.findViewById(R.id.nextButton)
            retakeView = view.findViewById(R.id.recreateButton)
        }
    }

    fun observeViewState() {
        // Bound to viewLifecycleOwner, so LiveData removes the observer when that view lifecycle
        // ends. Each call adds one more observer.
        gallazaMainViewModel.documentAnalysisState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is ShowAnalysisState -> showAnalysisDialog()
                is ErrorState -> showErrorDialog()
                is DismissState -> cancelDialog()
            }
        })
    }

    fun dismiss() {
        cancelDialog()
    }

    /**
     * The user cannot dismiss the progress dialog; it stays until a DismissState or an error
     * cancels it. The controls fade to alpha 0 over 300 ms and are disabled, and nothing in this
     * class restores them.
     */
    private fun showAnalysisDialog() {
        if (gallazaMainViewModel.isDesignV2Flow)
        {
            val builder = AlertDialog.Builder(context, R.style.GallazaStyleAlertDialog)
            val view = viewLayoutInflater.inflate(R.layout.gallaza_dialog_document_camera_session_document_analysis_v2, null)
            builder.setView(view)

            analysisDialog = builder.create()

            analysisDialog?.setCancelable(false)
            analysisDialog?.show()
        }
        else
        {
            val builder = AlertDialog.Builder(context, R.style.GallazaStyleAlertDialog)
            val view = viewLayoutInflater.inflate(R.layout.gallaza_dialog_document_camera_session_document_analysis_v2, null)
            builder.setView(view)

            analysisDialog = builder.create()

            analysisDialog?.setCancelable(false)
            analysisDialog?.show()
        }

        nextButton.animate()?.alpha(0f)?.setDuration(300)
        nextButton.isEnabled = false

        retakeView.animate()?.alpha(0f)?.setDuration(300)
        retakeView.isEnabled = false

        retakeButtonTitle?.animate()?.alpha(0f)?.setDuration(300)

        resultCard?.visibility = View.INVISIBLE
        loadingView?.visibility = View.INVISIBLE
    }

    private fun showErrorDialog() {
        // The progress dialog is cancelled first so the two dialogs do not stack.
        cancelDialog()

        val builder = AlertDialog.Builder(context, R.style.GallazaStyleAlertDialog)

        builder.setTitle(context.resources.getString(R.string.gallaza_alert_title_document_analysis_information))
        builder.setMessage(context.resources.getString(R.string.gallaza_alert_message_document_analysis_information))

        // The confirmation casts context to GallazaMainActivity, so pressing it throws for any
        // other context.
        builder.setPositiveButton(context.resources.getString(R.string.gallaza_alert_positive_button_document_analysis_information)) { dialog, _ ->
            (this.context as GallazaMainActivity).onDocumentAnalysisErrorConfirmed()
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()

        // AlertDialog creates its buttons during show, so getButton only returns them after the
        // show call above; the safe call covers a missing button.
        dialog.setCancelable(false)

        if (gallazaMainViewModel.isDesignV2Flow)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(context.resources.getColor(R.color.gallazaMainColorV2))
        }
        else
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(context.resources.getColor(R.color.gallazaColorAccent))
        }
    }

    private fun cancelDialog() {
        // Safe to call when no dialog was shown. The reference is kept, so a later call just
        // cancels the same dialog again.
        analysisDialog?.cancel()
    }
}
