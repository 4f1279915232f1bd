package app.results.model

import androidx.annotation.DrawableRes
import com.gallaza.gallazaSdk.identificationresults.presentation.state.IdentificationResultsStepStateEnum

class ResultStepViewModel(
    val nameTag: String,
    @DrawableRes val image: Int,
    @DrawableRes val statusImage: Int,
    val title: ResultsStepTitle,
    val currentState: IdentificationResultsStepStateEnum
)
