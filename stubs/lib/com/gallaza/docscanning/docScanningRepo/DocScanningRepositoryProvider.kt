/*
 * Stand-in for the optional doc-scanning module (com.gallaza.docscanning): hands out its one
 * repository.
 */
package com.gallaza.docscanning.docScanningRepo

import android.content.Context

object DocScanningRepositoryProvider {
    private var repository: DocScanningRepository? = null

    @JvmStatic
    fun getInstance(context: Context): DocScanningRepository =
        repository ?: DocScanningRepository().also { repository = it }
}
