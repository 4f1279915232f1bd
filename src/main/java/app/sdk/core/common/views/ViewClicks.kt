package app.sdk.core.common.views

import android.view.View
import app.common.click.ClickBinder

fun View.clicks(action: () -> Unit) = ClickBinder.bindClick(this, action)
