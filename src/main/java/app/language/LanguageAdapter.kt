/*
 * Shows each language item as one text row in the bundled regular font. It uses the given context,
 * or the parent's context when that is null. Binding writes the item's name and replaces the row's
 * click listener, so a tap reports the item's type, the text view, its context and the item view.
 */
package app.language

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.view.listRowTextView
import app.language.model.LanguageItem
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView

/**
 * Lists the languages, one row each; a tap hands the language and its row to the listener.
 */
class LanguageAdapter(
    private val items: List<LanguageItem>,
    private val context: Context?,
    private val listener: LanguageSelectListener
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    class ViewHolder(val textView: GallaZaTextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rowContext = context ?: parent.context
        val textView = listRowTextView(rowContext)
        textView.setCustomFont(rowContext, "hkgrotesk_regular.ttf", null)
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.name
        // The listener is reset on every bind, so a recycled row reports the language it currently
        // shows.
        holder.textView.setOnClickListener {
            listener.onLanguageSelected(item.type, holder.textView, holder.textView.context, holder.itemView)
        }
    }

    override fun getItemCount() = items.size
}
