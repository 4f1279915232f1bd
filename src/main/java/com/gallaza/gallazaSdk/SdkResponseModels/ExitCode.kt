package com.gallaza.gallazaSdk.SdkResponseModels

import java.io.Serializable

/**
 * How the user left the SDK without a result; -1 when nothing was stored.
 */
class ExitCode(val exitCode: Int) : Serializable
