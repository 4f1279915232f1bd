package com.gallaza.gallazaSdk.instructions.ui.utils

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TopSheetBehaviorTest {

    @Test
    fun sheetSlidesDownWhenExpandedAndBackUpWhenCollapsed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = CoordinatorLayout(activity)
        val sheet = View(activity)
        val behavior = TopSheetBehavior<View>(activity, null)
        sheet.layoutParams = CoordinatorLayout.LayoutParams(200, 300).apply { this.behavior = behavior }
        parent.addView(sheet)
        activity.setContentView(parent)
        val states = mutableListOf<Int>()
        TopSheetBehavior.from(sheet).setBottomSheetCallback(object : TopSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) { states.add(newState) }
            override fun onSlide(bottomSheet: View, slideOffset: Float, isOpening: Boolean?) {}
        })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val collapsedTop = sheet.top
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, behavior.state)

        behavior.setState(TopSheetBehavior.STATE_EXPANDED)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, sheet.top)
        behavior.setState(TopSheetBehavior.STATE_COLLAPSED)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(collapsedTop, sheet.top)
        assertEquals(listOf(2, 3, 2, 4), states)
    }
}
