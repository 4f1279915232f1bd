package com.gallaza.gallazaSdk.instructions.ui.utils

import android.content.Context
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.instructions.adapter.InstructionPagerAdapter

/**
 * Shows the instruction of the pager's current page in the sheet's title and text views.
 */
class InstructionsController {

    fun bindInstructionViews(
        context: Context,
        instructionText: TextView,
        instructionTitle: TextView,
        pager: ViewPager
    ) {
        // Does nothing when the pager has no adapter, or one of another type.
        val adapter = pager.adapter as? InstructionPagerAdapter ?: return
        // An empty pager has no current page to read.
        if (adapter.count == 0) return
        val instruction = adapter.getInstruction(pager.currentItem)
        instructionTitle.text = instruction.instructionTitle
        instructionText.text = instruction.instructionText
    }
}
