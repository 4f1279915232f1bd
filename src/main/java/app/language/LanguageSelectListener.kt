package app.language

import android.content.Context
import android.view.View
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaLocaleEnum
import com.gallaza.gallazaSdk.uicomponents.GallaZaTextView

interface LanguageSelectListener {
    fun onLanguageSelected(type: GallazaLocaleEnum, textView: GallaZaTextView, context: Context, itemView: View)
}
