package app.language

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.language.model.LanguageItem
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView
import com.gallazaSdk.R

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
        val textView = GallaZaTextView(rowContext)
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, rowContext.resources.displayMetrics).toInt()
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textView.setTextColor(rowContext.resources.getColor(R.color.gallazaCountriesItemTextColor))
        textView.setCustomFont(rowContext, "hkgrotesk_regular.ttf", null)
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.name
        holder.textView.setOnClickListener {
            listener.onLanguageSelected(item.type, holder.textView, holder.textView.context, holder.itemView)
        }
    }

    override fun getItemCount() = items.size
}
