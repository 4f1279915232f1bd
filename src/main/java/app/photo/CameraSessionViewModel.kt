package app.photo

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.camerasession.ui.model.DocumentTypeClass
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize

import io.fotoapparat.result.BitmapPhoto
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver

import app.core.resource.ResourceState
import app.result.ResultWithFlag
import app.analysis.AnalysisResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class CameraSessionViewModel : BaseViewModel() {

    /**
     * These consumers accept and discard their input, so errors and disposables passed to them
     * have no effect.
     */
    private object ErrorIgnoringConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private object DisposableIgnoringConsumer : Consumer<Disposable> {
        override fun accept(t: Disposable?) {
        }
    }

    private object ErrorIgnoringConsumerAlt: Consumer<Throwable>{
        override fun accept(t: Throwable?) {
        }
    }

    /**
     * Every callback is empty, so this observer only serves as a subscription that can be
     * disposed.
     */
    private class PhotoResultObserver : DisposableObserver<AnalysisResult>() {
        override fun onComplete() {}
        override fun onNext(data: AnalysisResult) {}
        override fun onError(e: Throwable) {}
    }

    private fun CoroutineScope.processPhoto(
        documentTypeClass: DocumentTypeClass,
        bitmapPhoto: BitmapPhoto,
        cameraViewSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        gallazaSettings: GallazaSettings,
        scanCropRatio: Double,
        multipleVideoFramesEnabled: Boolean,
        stepName: String?,
        photoObserver: DisposableObserver<AnalysisResult>?,
        cardsWithoutBorders: RectBounds,
        processingWithGlare: Boolean
    ) = launch {
        // Bitmap processing runs on the Default dispatcher, and await suspends this coroutine
        // until the processed bitmap is ready.
        val bitmap = async(Dispatchers.Default) {
            bitmapProcessor.process(
                documentTypeClass,
                bitmapPhoto,
                cameraViewSize,
                photoToCroppingType,
                gallazaSettings.isDesignV2FlowEnabled,
                scanCropRatio
            )
        }.await()
        // Face frames go to the subject only when multiple video frames are enabled; every other
        // step goes to the live data.
        if (stepName.toString() == Step.FACE.toString() && multipleVideoFramesEnabled) {
            // A null or disposed observer means no one is listening, so the frame is dropped
            // rather than pushed to the subject.
            if (photoObserver != null && !photoObserver.isDisposed) photoResultSubject.onNext(
                AnalysisResult(
                    bitmap,
                    stepName,
                    documentTypeClass,
                    cardsWithoutBorders,
                    processingWithGlare
                )
            )
        } else {
            // Setting value, not posting, needs the main thread, so this scope's launch must run
            // there.
            photoResultLiveDataFor.value = ResourceState.SuccessResource(
                AnalysisResult(
                    bitmap,
                    stepName,
                    documentTypeClass,
                    cardsWithoutBorders,
                    processingWithGlare
                )
            )
        }
    }

    /**
     * Pairs each analysis result with the glare flag, putting the flag first in ResultWithFlag.
     */
    private object ResultWithFlagCombiner : BiFunction<AnalysisResult, Boolean, ResultWithFlag> {
        override fun apply(
            result: AnalysisResult,
            processingWithGlare: Boolean
        ) = ResultWithFlag(processingWithGlare, result)
    }

}
