package app.upload

import android.content.Context
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper

object ErrorMapper {
    fun map(errorIdentifier: String, context: Context): GallazaError =
        GallazaError(GallazaErrorResponse(errorIdentifier, ErrorsHelper.getErrorMessageFromIdentifier(context, errorIdentifier)))
}
