/*
 * Shows each document type as one clickable text row. Each row gets the shared row layout and
 * background. In the V2 design it uses the bundled regular font; otherwise it uses the typeface
 * given. Binding sets a title chosen from the type's enum and a click listener that reports the
 * type, the row's text view, its context and the item view.
 */
package app.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.view.listRowTextView
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallazaSdk.R

/**
 * Lists the partner's document types, one row each; a tap hands the type and its row to the listener.
 */
class DocumentTypesAdapter(
    private val types: List<DocumentTypeClass>,
    private val listener: SelectionListener,
    private val isDesignV2: Boolean,
    private val context: Context?,
    private val typeface: Typeface?
) : RecyclerView.Adapter<DocumentTypesAdapter.ViewHolder>() {

    interface SelectionListener {
        fun onDocumentTypeSelected(documentType: DocumentTypeClass, textView: GallaZaTextView, context: Context, itemView: View)
    }

    class ViewHolder(val textView: GallaZaTextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The adapter's own context takes precedence; when it is null, the parent's context is
         * used.
         */
        val rowContext = context ?: parent.context
        val textView = listRowTextView(rowContext)
        textView.setBackgroundResource(R.drawable.gallaza_custom_country_recyclerview_item_background)
        if (isDesignV2) {
            textView.setCustomFont(rowContext, "hkgrotesk_regular.ttf", null)
        } else {
            // A null typeface leaves the text view's default font in place.
            typeface?.let { textView.typeface = it }
        }
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val documentType = types[position]
        holder.textView.setText(titleOf(documentType.documentTypeEnum))
        // The listener is set again on each bind, so a recycled row reports the type it shows now.
        holder.textView.setOnClickListener {
            listener.onDocumentTypeSelected(documentType, holder.textView, holder.textView.context, holder.itemView)
        }
    }

    override fun getItemCount() = types.size

    /**
     * Because the when is used as an expression, it must cover every enum value, so a new value
     * will not compile until it has a title.
     */
    private fun titleOf(type: DocumentTypeEnum) = when (type) {
        DocumentTypeEnum.PASSPORT -> R.string.gallaza_documents_selection_document_type_passport
        DocumentTypeEnum.ID_CARD -> R.string.gallaza_documents_selection_document_type_id_card
        DocumentTypeEnum.RESIDENCE_PERMIT -> R.string.gallaza_documents_selection_document_type_residence_permit
        DocumentTypeEnum.DRIVER_LICENSE -> R.string.gallaza_documents_selection_document_type_driver_license
        DocumentTypeEnum.OTHER -> R.string.gallaza_documents_selection_document_type_other
    }
}
