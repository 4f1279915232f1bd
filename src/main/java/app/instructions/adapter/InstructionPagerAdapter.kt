/*
 * Pages through the instructions in a ViewPager, where each page is an empty placeholder view.
 * When a page becomes primary, its title and text are written into the shared title and text
 * views. The page count is passed separately from the list, so it must not exceed the list's size,
 * or getPageTitle and setPrimaryItem will throw.
 */
package app.instructions.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.gallaza.idenfysdk.core.models.InstructionModel

/**
 * The pages of the instruction sheet. The pages are plain views, so the fragment manager is not
 * used; the title and text views show the page in front.
 */
class InstructionPagerAdapter(
    fragmentManager: FragmentManager,
    private val instructions: List<InstructionModel>,
    private val titleView: TextView,
    private val textView: TextView,
    private val pageCount: Int
) : PagerAdapter() {

    override fun getCount(): Int = pageCount

    /**
     * Pages are matched by identity, because instantiateItem returns the view itself as the page's
     * key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = View(container.context)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence = instructions[position].instructionTitle

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        titleView.text = instructions[position].instructionTitle
        textView.text = instructions[position].instructionText
    }

    fun getInstruction(position: Int): InstructionModel = instructions[position]
}
