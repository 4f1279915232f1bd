package com.gallaza.gallazaSdk.core.ui.view

import android.content.Intent
import android.os.Handler
import androidx.lifecycle.Observer
import sdk.internal.core.results.mapping.ResultMapper
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.idenfysdk.core.logging.LoggingHelper

open class ResultActivity : ConfigurationLifecycleActivity() {

    private val resultMapper = ResultMapper()
    val errorHandler = Handler()
    val successHandler = Handler()

    private fun finishWithUserExit() {
        // With activity results the exit code goes back through setResult; with a static listener
        // it is stored on GallazaController instead. When neither setting is on, the activity is
        // not finished here.
        if (mainViewModel.sdkSettings.isWithActivityResults()) {
            val intent = Intent()
            intent.putExtra("ON_USER_EXIT", ExitCode(1))
            setResult(GallazaController.USER_EXIT_CODE, intent)
            finish()
        } else if (isWithStaticListener()) {
            GallazaController.exitCode = ExitCode(1)
            finish()
        }
    }

    /**
     * Returns SDK error without delay.
     *
     * @param gallazaErrorResponseInternal
     */
    private fun returnErrorSync(gallazaErrorResponseInternal: GallazaError) {
        LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: returnSDKErrorCallbackSync")

        val intent = Intent()

        intent.putExtra("ON_ERROR", gallazaErrorResponseInternal.gallazaErrorResponse)

        setResult(GallazaController.ERROR_CODE, intent)

        finish()
    }

    /**
     * Returns SDK success responce without delay.
     *
     * @param authenticationResultResponseInternal
     */
    private fun returnSuccessSync(authenticationResultResponseInternal: AuthenticationResultResponseInternal) {
        LoggingHelper.logSDKCallbacks("onSuccessEvent:returnSDKSuccessCallbackSync")

        val intent = Intent()
        intent.putExtra(
            "ON_AUTHENTICATION_RESULT",
            resultMapper.map(authenticationResultResponseInternal)
        )

        setResult(GallazaController.AUTHENTICATION_RESULT_CODE, intent)

        finish()
    }


    /**
     * Sends identification results callbacks with the delay.
     *
     * @param gallazaErrorResponseInternal Identification error response received from api.
     */
    private fun returnErrorAsync(gallazaErrorResponseInternal: GallazaError) {
        if (gallazaErrorResponseInternal.terminateWithoutWaitingResult) {
            mainViewModel.setFlashEvent(true)
        }

        var delayMillis = errorDelayMillis
        if (gallazaErrorResponseInternal.delayMillis != 0) {
            // The error's own delay, in milliseconds as its callers give it, applies to this error
            // alone.
            delayMillis = gallazaErrorResponseInternal.delayMillis
        }

        // The Runnable holds the activity; if it finishes earlier the callback still runs later.
        errorHandler.postDelayed(Runnable {

            LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: returnSDKErrorCallbackAsync")

            // Settings here come from the GallazaController singleton, while the sync paths read
            // mainViewModel settings; the two may differ if they are not the same object.
            if (GallazaController.getInstance().settings.isWithActivityResults) {
                LoggingHelper.logInfo("gallazaError", "terminatingRegularWay")

                val resultIntent = Intent()

                resultIntent.putExtra(
                    "ON_ERROR",
                    gallazaErrorResponseInternal.gallazaErrorResponse
                )

                setResult(GallazaController.ERROR_CODE, resultIntent)

                finish()

            } else if (isWithStaticListener()) {
                GallazaController.gallazaError =
                    gallazaErrorResponseInternal.gallazaErrorResponse
                finish()
            }

        }, delayMillis.toLong())

    }


    /**
     * Returns the Identification success result either without delay or with the delay.
     *
     * @param authenticationResultResponseInternal Identification result response received from api.
     */
    private fun handleGallazaSuccess(authenticationResultResponseInternal: AuthenticationResultResponseInternal) {
        LoggingHelper.logSDKCallbacks("onSuccessEvent:handleGallazaSuccess")
        val flowCoordinator = mainViewModel.flowCoordinator

        // Sync return needs all three: a non-null coordinator flag, the flag enabled, and design
        // V2 flow enabled; otherwise the static flow below decides.
        if (flowCoordinator != null && flowCoordinator.isEnabled && mainViewModel.sdkSettings
                .isDesignV2FlowEnabled
        ) // dynamic flow
        {
            returnSuccessSync(authenticationResultResponseInternal)
        } else // Static flow
        {
            val resultsSettings =
                mainViewModel.sdkSettings.gallazaIdentificationResultsSettings

            // In design V2 the success view visibility setting is ignored and the result is always
            // delayed.
            if (mainViewModel.isDesignV2Flow) {
                returnSuccessAsync(authenticationResultResponseInternal)
            } else if (!resultsSettings.isSuccessResultsViewVisible) {
                returnSuccessSync(authenticationResultResponseInternal)
            } else {
                returnSuccessAsync(authenticationResultResponseInternal)
            }
        }
    }

    /**
     * Submits the saved identification result, first raising the flash event
     * when the error terminates without waiting for the result.
     */
    private fun submitSavedResult(gallazaErrorResponseInternal: GallazaError) {
        if (mainViewModel.isDesignV2Flow) {
            if (gallazaErrorResponseInternal.terminateWithoutWaitingResult) {
                mainViewModel.setFlashEvent(true)
            }
        } else {
            if (mainViewModel.sdkSettings
                    .gallazaIdentificationResultsSettings.isErrorResultsViewVisible
            ) {
                if (gallazaErrorResponseInternal.terminateWithoutWaitingResult) {
                    mainViewModel.setFlashEvent(true)
                }
            }
        }

        LoggingHelper.logInfo("gallazaError", "savedIdentificationResultResponsenotnull")
        // Relies on the caller having checked authenticationResult for null; calling this from
        // elsewhere without that check throws.
        mainViewModel.setAuthenticationResultData(mainViewModel.authenticationResult!!)

    }

    /**
     * Checks if a response event is already being handled.
     * Method handles the Identification success events.
     *
     * @param authenticationResultResponseInternal Identification result response received from api.
     */
    private fun handleSuccessEvent(authenticationResultResponseInternal: AuthenticationResultResponseInternal) {
        // The first success or error event wins; later events are dropped while isProcessing stays
        // true. Nothing in this class resets it.
        if (mainViewModel.isProcessing) {
            LoggingHelper.logSDKCallbacks("handleGallazaSuccessEvent: responseEventOccured")
            return
        }

        mainViewModel.isProcessing = true

        handleGallazaSuccess(authenticationResultResponseInternal)
    }

    /**
     * Handles the Identification error events.
     *
     *
     * Submits the saved result if there is one, otherwise checks if a response event is already being handled.
     *
     * @param gallazaErrorResponseInternal Identification error result received from api.
     */
    private fun handleErrorEvent(gallazaErrorResponseInternal: GallazaError) {
        // A saved result takes priority over the processing guard, so this branch runs even after
        // another event set isProcessing, and it never sets isProcessing itself.
        if (mainViewModel.authenticationResult != null) {
            LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: savedIdentificationResultResponse!=null")
            submitSavedResult(gallazaErrorResponseInternal)
        } else if (mainViewModel.isProcessing) {
            LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: responseEventOccured is occured")
            return
        } else {
            mainViewModel.isProcessing = true
            handleGallazaError(gallazaErrorResponseInternal)
        }
    }

    /**
     * Sends identification results callbacks with the delay.
     *
     * @param authenticationResultResponseInternal Identification result response received from api.
     */
    private fun returnSuccessAsync(authenticationResultResponseInternal: AuthenticationResultResponseInternal) {
        successHandler.postDelayed(Runnable {
            LoggingHelper.logSDKCallbacks("onSuccessEvent:returnSDKSuccessCallbackAsync")

            if (GallazaController.getInstance().settings.isWithActivityResults) {
                val intent = Intent()

                intent.putExtra(
                    "ON_AUTHENTICATION_RESULT",
                    resultMapper.map(authenticationResultResponseInternal)
                )

                setResult(GallazaController.AUTHENTICATION_RESULT_CODE, intent)

                finish()

            } else if (isWithStaticListener()) {
                GallazaController.authenticationResultResponse =
                    resultMapper.map(authenticationResultResponseInternal)

                finish()
            }

        }, successDelayMillis.toLong())
    }


    /**
     * Handles the Identification error events if they are received without any result.
     *
     * @param gallazaErrorResponseInternal Identification error result received from api.
     */
    private fun handleGallazaError(gallazaErrorResponseInternal: GallazaError) {
        LoggingHelper.logSDKCallbacks("handleGallazaErrorEvent: handleGallazaError")
        val flowCoordinator = mainViewModel.flowCoordinator

        // When the coordinator is enabled but the results service reports the error as not
        // complete, control falls through to the static-flow choice below.
        if (flowCoordinator != null && flowCoordinator.isEnabled) {
            // dynamic flow
            val isComplete: Boolean =
                mainViewModel.identificationResultsService.handlesError(
                    gallazaErrorResponseInternal.gallazaErrorResponse
                )
            if (isComplete) {
                returnErrorSync(gallazaErrorResponseInternal)
                return
            }
        }

        val resultsSettings =
            mainViewModel.sdkSettings.gallazaIdentificationResultsSettings
        // Design V2 always takes the delayed path regardless of isErrorResultsViewVisible.
        if (mainViewModel.isDesignV2Flow) {
            returnErrorAsync(gallazaErrorResponseInternal)
        } else if (!resultsSettings.isErrorResultsViewVisible) {
            returnErrorSync(gallazaErrorResponseInternal)
        } else {
            returnErrorAsync(gallazaErrorResponseInternal)
        }
    }

    fun isWithStaticListener(): Boolean {
        return mainViewModel.sdkSettings.isWithStaticListener
    }

    fun observeResults() {
        // Null values are skipped, so clearing the LiveData never triggers a result.
        mainViewModel.errorLiveData.observe(this, {
            if (it != null) {
                LoggingHelper.logSDKCallbacks("onErrorEvent:" + it.gallazaErrorResponse)
                handleErrorEvent(it)
            }
        })

        mainViewModel.authenticationResultData.observe(this, {
            if (it != null) {
                LoggingHelper.logSDKCallbacks("onSuccessEvent:" + it.identificationStatus)
                handleSuccessEvent(it)
            }
        })
    }

    fun observeSdkState() {
        mainViewModel.gallazaErrorLiveData.observe(this, StateObserver.instance)
    }

    fun submitSavedOrExit() {
        // Re-emits the saved result through authResultData, so the success observer handles it;
        // the processing guard still applies there.
        if (mainViewModel.authenticationResult != null) {
            mainViewModel.setAuthenticationResultData(mainViewModel.authenticationResult!!)
        } else {
            finishWithUserExit()
        }
    }

    /**
     * Shared single instance with an empty onChanged, so observing gallazaErrorLiveData has no
     * effect on this activity.
     */
    class StateObserver : Observer<GallazaErrorInternalStateEnum> {
        companion object {
            val instance: StateObserver = StateObserver()
        }

        override fun onChanged(t: GallazaErrorInternalStateEnum?) {
        }
    }

    companion object {
        private var errorDelayMillis = 1000
        private var successDelayMillis = 1200
    }
}
