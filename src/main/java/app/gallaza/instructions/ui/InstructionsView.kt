/*
 * Drives a collapsible instructions sheet over a camera capture screen in two layout flavors,
 * chosen by the view model's isDesignV2Flow flag. Construction resolves the views for that flavor
 * and attaches a sheet callback that, while expanded is true, passes the whole view set to
 * InstructionViewUpdater to apply the expanded or collapsed layout. setExpanded and
 * showInstruction set that flag; setExpanded also starts loading instruction models, and each
 * delivered list builds the pager adapter, tab dots and navigation listeners. Pager, sheet and
 * back controls share these fields, and one Handler carries the delayed binds and expands that
 * resetToFirstPage cancels.
 */
package app.gallaza.instructions.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import app.instructions.adapter.InstructionPagerAdapter
import app.instructions.utils.InstructionViewUpdater
import app.instructions.viewmodel.InstructionViewModel
import app.photo.CameraSessionViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.gallazaSdk.instructions.ui.utils.InstructionsController
import com.gallaza.gallazaSdk.instructions.ui.utils.TopSheetBehavior
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter
import com.gallazaSdk.R
import kotlin.math.abs

/**
 * Takes views from the host screen plus two view models. The context must be the host activity
 * class, because setupInstructions and handleBackPress cast it to that type, and the cast throws
 * otherwise.
 */
class InstructionsView(
    private val gallazaMainViewModel: CameraSessionViewModel,
    private val view: View,
    private val viewLifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val previewImage: ImageView?,
    private val takePictureButton: AppCompatImageButton?,
    private val overlayShapeView: View?,
    private val backImageDefault: ImageView,
    private val instructionViewModel: InstructionViewModel
) {
    /**
     * Assigned in init from either the V2 or the legacy id set, so these lateinit views are ready
     * as soon as construction finishes.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var expandArrow: ImageView
    private lateinit var topSheet: ConstraintLayout
    private lateinit var nextPageButton: ImageView
    private lateinit var previousPageButton: ImageView
    private lateinit var donePageButton: ImageView
    private lateinit var instructionTitle: TextView
    private lateinit var instructionText: TextView
    /**
     * Null until the first instruction list arrives. The next-button and page listeners
     * dereference it with !!, and setupClickListeners attaches them only after setupInstructions
     * has created it.
     */
    private var instructionsAdapter: InstructionPagerAdapter? = null
    /**
     * Looked up without a flavor check, so each one stays null when the current layout lacks that
     * id. They are passed to InstructionViewUpdater as they are.
     */
    private val uploadPhotoButton: AppCompatImageView?
    private val faceOvalView: ImageView?
    private val takePhotoIcon: AppCompatImageView?
    private val bottomActionButtons: View?
    private val takePhotoButton: ImageView?
    private val instructionsController: InstructionsController
    /**
     * Carries both the delayed pager bind and the delayed sheet expand, so
     * removeCallbacksAndMessages(null) in resetToFirstPage cancels both.
     */
    private val handler: Handler
    /**
     * Holds the last list delivered by the live data. updateNavButtons treats null as nothing
     * loaded yet and returns.
     */
    private var instructionModels: List<InstructionModel>? = null
    private val bottomSheetCallback: TopSheetBehavior.BottomSheetCallback
    /**
     * Nullable in type but set in init through TopSheetBehavior.from(topSheet). The click handlers
     * use !! on it.
     */
    private var topSheetBehavior: TopSheetBehavior<*>? = null
    private var backImage: ImageView? = null
    private var backText: TextView? = null
    private var informationTitle: TextView? = null
    /**
     * Central mode flag. The sheet callback and updateInstructionViews only act when it is true,
     * and the theme methods pick their colors by it. setExpanded sets it, and showInstruction sets
     * it for PASSPORT.
     */
    private var expanded: Boolean = false

    init {
        this.uploadPhotoButton =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_upload_photo)
        this.faceOvalView =
            view.findViewById(R.id.gallaza_imageview_face_camera_preview_session_oval_face)
        this.takePhotoIcon =
            view.findViewById(R.id.gallaza_imageview_camera_preview_session_take_photo_icon)
        this.bottomActionButtons =
            view.findViewById(R.id.gallaza_view_camera_preview_session_bottom_action_buttons)
        this.takePhotoButton =
            view.findViewById(R.id.gallaza_fab_camera_preview_session_take_photo)
        this.instructionsController = InstructionsController()
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one. Posted callbacks then run on that thread.
        this.handler = Handler()
        // Created before the views below are resolved. It reads them only when a sheet event
        // fires, and by then init has assigned every lateinit field.
        this.bottomSheetCallback = object : TopSheetBehavior.BottomSheetCallback() {
            // Each apply call fires only near the outer edge of the drag, leaving a dead band
            // between the two. Example: opening at offset 0.8 applies the expanded state, an
            // offset of 0.5 in either direction does nothing, and closing at 0.3 applies the
            // collapsed state. A null direction is ignored.
            override fun onSlide(bottomSheet: View, slideOffset: Float, isOpening: Boolean?) {
                if (expanded) {
                    // Looked up again on every event because the description view id depends on
                    // the flavor.
                    val informationText: TextView = if (gallazaMainViewModel.isDesignV2Flow)
                        view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    else
                        view.findViewById(R.id.camera_session_information_text_view_with_instructions)
                    if (isOpening != null) {
                        if (isOpening) {
                            if (slideOffset > 0.7) {
                                InstructionViewUpdater.instance
                                    .applyExpandedState(
                                        gallazaMainViewModel.isDesignV2Flow,
                                        expandArrow,
                                        topSheet,
                                        instructionText,
                                        previewImage,
                                        informationText,
                                        backText,
                                        backImage,
                                        informationTitle,
                                        takePhotoButton,
                                        takePhotoIcon,
                                        bottomActionButtons,
                                        takePictureButton,
                                        overlayShapeView,
                                        backImageDefault,
                                        uploadPhotoButton,
                                        topSheetBehavior,
                                        donePageButton,
                                        faceOvalView
                                    )
                            }
                        } else {
                            if (slideOffset <= 0.3) {
                                InstructionViewUpdater.instance
                                    .applyCollapsedState(
                                        context, gallazaMainViewModel.isDesignV2Flow,
                                        gallazaMainViewModel.partnerInfo?.canUpload,
                                        expandArrow,
                                        topSheet,
                                        instructionText,
                                        previewImage,
                                        informationText,
                                        backText,
                                        backImage,
                                        informationTitle,
                                        takePhotoButton,
                                        takePhotoIcon,
                                        bottomActionButtons,
                                        takePictureButton,
                                        overlayShapeView,
                                        backImageDefault,
                                        uploadPhotoButton,
                                        topSheetBehavior,
                                        faceOvalView
                                    )
                            }
                        }
                    }
                }
            }

            // Settled states reapply the layouts. A sheet that comes to rest at collapsed or
            // expanded ends in the matching layout even if the slide thresholds were never crossed
            // in that direction.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // In the V2 flow the sheet stays visible while instructions are inactive. Any drag
                // is then answered by forcing the collapsed state.
                if (!expanded && gallazaMainViewModel.isDesignV2Flow && newState == BottomSheetBehavior.STATE_DRAGGING) {
                    topSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
                if (expanded) {
                    val informationText: TextView = if (gallazaMainViewModel.isDesignV2Flow)
                        view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_description)
                    else
                        view.findViewById(R.id.camera_session_information_text_view_with_instructions)
                    // Dragging, settling and other intermediate states leave the layout untouched
                    // here.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        InstructionViewUpdater.instance
                            .applyCollapsedState(
                                context, gallazaMainViewModel.isDesignV2Flow,
                                gallazaMainViewModel.partnerInfo?.canUpload,
                                expandArrow,
                                topSheet,
                                instructionText,
                                previewImage,
                                informationText,
                                backText,
                                backImage,
                                informationTitle,
                                takePhotoButton,
                                takePhotoIcon,
                                bottomActionButtons,
                                takePictureButton,
                                overlayShapeView,
                                backImageDefault,
                                uploadPhotoButton,
                                topSheetBehavior,
                                faceOvalView
                            )
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        InstructionViewUpdater.instance
                            .applyExpandedState(
                                gallazaMainViewModel.isDesignV2Flow,
                                expandArrow,
                                topSheet,
                                instructionText,
                                previewImage,
                                informationText,
                                backText,
                                backImage,
                                informationTitle,
                                takePhotoButton,
                                takePhotoIcon,
                                bottomActionButtons,
                                takePictureButton,
                                overlayShapeView,
                                backImageDefault,
                                uploadPhotoButton,
                                topSheetBehavior,
                                donePageButton,
                                faceOvalView
                            )
                    }
                }
            }
        }

        //go back
        this.backImage = view.findViewById(R.id.backImage_instructions)
        // These two may be null. Most uses go through ?., but the legacy tint paths and
        // showInstruction use !!.
        this.backText = view.findViewById(R.id.back_text_view_instructions)

        // informationTitle is resolved only in this branch, so it stays null in the legacy flow.
        if (gallazaMainViewModel.isDesignV2Flow) {
            viewPager = view.findViewById(R.id.gallaza_viewpager_camera_session_instructions)
            expandArrow =
                view.findViewById(R.id.gallaza_imageview_camera_session_instructions_expand_button)
            topSheet =
                view.findViewById(R.id.gallaza_constraintlayout_camera_session_instructions_top_sheet_layout_root)
            nextPageButton =
                view.findViewById(R.id.gallaza_imageview_camera_session_instructions_next_page_button)
            previousPageButton =
                view.findViewById(R.id.gallaza_imageview_camera_session_instructions_previous_page_button)
            donePageButton =
                view.findViewById(R.id.gallaza_imageview_camera_session_instructions_done_button)
            instructionTitle =
                view.findViewById(R.id.gallaza_textview_camera_session_instructions_current_title)
            instructionText =
                view.findViewById(R.id.gallaza_textview_camera_session_instructions_current_title_root)
            informationTitle =
                view.findViewById(R.id.gallaza_textview_camera_session_instructions_information_title)
        } else {
            viewPager = view.findViewById(R.id.gallaza_view_pager_instructions)
            expandArrow = view.findViewById(R.id.gallaza_iv_instructions_expand_top_layout)
            topSheet = view.findViewById(R.id.gallaza_constraintLayout_instructions_top_sheet_root)
            nextPageButton = view.findViewById(R.id.gallaza_iv_instructions_next_page_button)
            previousPageButton = view.findViewById(R.id.gallaza_iv_instructions_previous_page_button)
            donePageButton = view.findViewById(R.id.gallaza_iv_instructions_done_button)
            instructionTitle =
                view.findViewById(R.id.gallaza_tv_instructions_current_instruction_title)
            instructionText = view.findViewById(R.id.gallaza_tv_instructions_current_instruction_content)
        }

        // Top sheet behavior setup
        topSheetBehavior = TopSheetBehavior.from(topSheet)
        // Registered here, so the callback is live from construction. release passes null to
        // detach it.
        topSheetBehavior?.setBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * Does nothing when the enum says no instructions are needed, and the pager then keeps no
     * adapter. setExpanded calls this on each invocation, so loading and observer registration
     * repeat per call. Each observer is bound to viewLifecycleOwner.
     */
    private fun observeInstructions() {
        if (instructionViewModel.getInstructionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED) {
            instructionViewModel.loadInstructions(context)
            // The !! throws if the view model returns no live data after loadInstructions.
            instructionViewModel.getInstructionsLiveData()!!
                .observe(viewLifecycleOwner, Observer<List<InstructionModel>> { instructionModels ->
                    setupInstructions(instructionModels)
                })
        }
    }

    /**
     * Runs for every list the live data emits, rebuilding the adapter and the dots each time.
     */
    private fun setupInstructions(instructionList: List<InstructionModel>) {
        this.instructionModels = instructionList

        val dots: TabLayout = if (gallazaMainViewModel.isDesignV2Flow)
            view.findViewById(R.id.gallaza_tablayout_camera_session_instructions_viewpager_dots)
        else
            view.findViewById(R.id.gallaza_tabLayout_instructions_viewpager_dots)

        //Setup the fragment pager
        instructionsAdapter = InstructionPagerAdapter(
            (context as GallazaMainActivity).supportFragmentManager,
            instructionModels!!,
            instructionTitle,
            instructionText,
            instructionModels!!.size
        )
        // ViewPager keeps this many pages alive on each side of the current one. Using the page
        // count plus one keeps every page alive: for 4 pages the limit is 5.
        viewPager.offscreenPageLimit = instructionModels!!.size + 1
        // Converts 20 dp to pixels for the gap between pages.
        viewPager.pageMargin = DpToPixelConverter.dpToPx(20)
        viewPager.adapter = instructionsAdapter
        // Passing true for autoRefresh keeps the dots in step if the adapter's data set changes.
        dots.setupWithViewPager(viewPager, true)
        // Called on every delivery. setOnClickListener replaces the earlier click handlers, while
        // addOnPageChangeListener adds one more listener each time.
        setupClickListeners(instructionList)

        // The bind is deferred 500 ms only in expanded mode, and updateInstructionViews checks the
        // flag again when it runs.
        if (expanded) {
            handler.postDelayed(
                { updateInstructionViews() },
                500
            )
        }
    }

    /**
     * Posts through the view's message queue, so the bind runs on the UI thread after the current
     * work instead of inside setExpanded.
     */
    @UiThread
    private fun scheduleUpdate() {
        view.post { updateInstructionViews() }
    }

    /**
     * The flag is read at run time. A bind scheduled while expanded does nothing if the mode is
     * switched off before it runs.
     */
    private fun updateInstructionViews() {
        if (expanded) {
            instructionsController.bindInstructionViews(
                context, instructionText, instructionTitle,
                viewPager
            )
        }
    }

    private fun setupClickListeners(instructionList: List<InstructionModel>) {
        //ViewPager next page button
        nextPageButton.setOnClickListener {
            // Visibilities are set from the position before the move. At count - 2 the step lands
            // on the last page, so done replaces next. Example with 4 pages: on page 2 the click
            // hides next, shows done and moves to page 3. onPageSelected then sets the buttons
            // again for the page reached.
            if (viewPager.currentItem == 0) {
                previousPageButton.visibility = View.INVISIBLE
            } else previousPageButton.visibility = View.VISIBLE

            if (viewPager.currentItem == instructionsAdapter!!.count - 2) {
                nextPageButton.visibility = View.GONE
                donePageButton.visibility = View.VISIBLE
            } else {
                nextPageButton.visibility = View.VISIBLE
                donePageButton.visibility = View.GONE
            }

            // Stepping forward from the last page wraps to page 0 through wrapPageIndex.
            viewPager.setCurrentItem(wrapPageIndex(1), true)
        }

        //ViewPager previous page button
        previousPageButton.setOnClickListener {
            // setCurrentItem updates currentItem before the smooth scroll finishes, so the check
            // below sees the target page. At page 0 wrapPageIndex returns 0, and the pager stays
            // put. After moving back, next is always shown again.
            viewPager.setCurrentItem(wrapPageIndex(-1), true)
            if (viewPager.currentItem == 0) {
                previousPageButton.visibility = View.INVISIBLE
            } else previousPageButton.visibility = View.VISIBLE
            nextPageButton.visibility = View.VISIBLE
        }

        // Done only collapses the sheet. When expanded is true, the collapsed-state callback then
        // applies the collapsed layout.
        donePageButton.setOnClickListener { topSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED) }

        //Change text views on ViewPager scroll
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Title and body are taken from instructionModels by position, so the list needs an
            // entry for every adapter position. INVISIBLE keeps the previous button's layout
            // space, while GONE removes the next button so done takes its place on the last page.
            override fun onPageSelected(position: Int) {
                instructionTitle.text = instructionModels!![position].instructionTitle
                instructionText.text = instructionModels!![position].instructionText
                if (position == 0) {
                    previousPageButton.visibility = View.INVISIBLE
                } else previousPageButton.visibility = View.VISIBLE

                if (position == instructionsAdapter!!.count - 1) {
                    nextPageButton.visibility = View.GONE
                    donePageButton.visibility = View.VISIBLE
                } else {
                    nextPageButton.visibility = View.VISIBLE
                    donePageButton.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        //On top sheet expand button click
        expandArrow.setOnClickListener {
            // Any state other than expanded, including dragging or settling, counts as closed and
            // triggers an expand.
            if (topSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                topSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else topSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        // A tap on the sheet body that no child consumes collapses the sheet.
        topSheet.setOnClickListener {
            topSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }

        backText?.setOnClickListener { handleBackPress() }
        backImage?.setOnClickListener { handleBackPress() }
    }

    /**
     * forceVisible shows the first-page layout regardless of the pager position. Otherwise the
     * position decides: with 3 pages, position 2 hides next and shows previous, 0 does the
     * reverse, and 1 shows both. The done button is not touched here.
     */
    private fun updateNavButtons(forceVisible: Boolean) {
        if (instructionModels == null) return

        if (forceVisible) {
            nextPageButton.visibility = View.VISIBLE
            previousPageButton.visibility = View.INVISIBLE
        } else {
            if (viewPager.currentItem == instructionModels!!.size - 1) {
                nextPageButton.visibility = View.INVISIBLE
                previousPageButton.visibility = View.VISIBLE
            } else if (viewPager.currentItem == 0) {
                nextPageButton.visibility = View.VISIBLE
                previousPageButton.visibility = View.INVISIBLE
            } else {
                nextPageButton.visibility = View.VISIBLE
                previousPageButton.visibility = View.VISIBLE
            }
        }
    }

    // Index of the page `next` steps away, wrapped around the page count and never below 0
    private fun wrapPageIndex(next: Int): Int {
        val oldIndex = viewPager.currentItem
        val size = viewPager.adapter!!.count
        val newIndex = oldIndex + next
        // Negative steps clamp instead of wrapping: from page 0, a step of -1 gives -1, and the
        // method returns 0.
        if (newIndex < 0) {
            return 0
        }
        // Forward steps wrap: with 4 pages, page 3 plus 1 gives 4 % 4 = 0. The !! on the adapter
        // throws if this runs before setupInstructions.
        return abs(newIndex % size)
    }

    /**
     * Uses the same activity cast as the fragment-manager lookup in setupInstructions.
     */
    private fun handleBackPress() {
        (context as GallazaMainActivity).onBackPressed()
    }

    fun getViewModel(): CameraSessionViewModel {
        return gallazaMainViewModel
    }

    fun getView(): View {
        return view
    }

    fun getContext(): Context {
        return context
    }

    /**
     * The flag is written first, because the posted bind and the listeners created through
     * observeInstructions read it. When turning off, the arrow is hidden; the V2 flow keeps the
     * sheet visible, while the legacy flow removes it from the layout. updateNavButtons returns
     * early if no list has arrived yet.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded

        if (!expanded) {
            expandArrow.visibility = View.INVISIBLE

            if (gallazaMainViewModel.isDesignV2Flow) {
                topSheet.visibility = View.VISIBLE
            } else {
                topSheet.visibility = View.GONE
            }
        }

        scheduleUpdate()
        observeInstructions()
        updateNavButtons(false)
    }

    /**
     * Themes only the legacy flow; in V2 it changes nothing. The bold typeface is applied when the
     * controller singleton has settings. Colors for the passed text, back arrow and back text come
     * from the instruction palette when expanded is true and from the default document palette
     * otherwise.
     */
    fun applyTextTheme(text: TextView?) {
        if (!gallazaMainViewModel.isDesignV2Flow) {
            if (GallazaController.getInstance().getSettings() != null) {
                val gallazaSettings: GallazaSettings = GallazaController.getInstance().getSettings()
                val customBoldTypeFace = gallazaSettings.getCustomBoldTypeFace()
                backText?.typeface = customBoldTypeFace
                text?.typeface = customBoldTypeFace
            }


            if (expanded) {
                text?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.gallazaInstructionDocumentsCameraSessionInformationTextViewColor
                    )
                )
            } else {
                text?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.gallazaDocumentsCameraSessionInformationTextViewColor
                    )
                )
            }

            //go back
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // API 22 and up tints through DrawableCompat. Older versions mutate the drawable
                // and apply an SRC_IN color filter, which paints the color inside the arrow's
                // existing alpha. Both paths use backImage!!, which throws when the back image id
                // is missing.
                if (expanded) {
                    DrawableCompat.setTint(
                        backImage!!.drawable, ContextCompat.getColor(
                            context,
                            R.color.gallazaInstructionDocumentsCameraSessionBackArrowColor
                        )
                    )
                } else {
                    DrawableCompat.setTint(
                        backImage!!.drawable, ContextCompat.getColor(
                            context,
                            R.color.gallazaDocumentsCameraSessionBackArrowColor
                        )
                    )
                }
            } else {
                if (expanded) {
                    backImage!!.drawable.mutate()
                        .setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.gallazaInstructionDocumentsCameraSessionBackArrowColor
                            ), PorterDuff.Mode.SRC_IN
                        )
                } else {
                    backImage!!.drawable.mutate()
                        .setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.gallazaDocumentsCameraSessionBackArrowColor
                            ), PorterDuff.Mode.SRC_IN
                        )
                }
            }
            if (expanded) {
                backText?.setTextColor(
                    context.getResources().getColor(
                        R.color.gallazaInstructionDocumentsCameraSessionBackTextViewColor
                    )
                )
            } else {
                backText?.setTextColor(
                    context.getResources().getColor(
                        R.color.gallazaDocumentsCameraSessionBackTextViewColor
                    )
                )
            }
        }
    }

    /**
     * The typeface step is legacy-only, but tinting runs in both flows whenever backImage was
     * found. Expanded tints backImage with the instruction face color, and collapsed tints
     * backImageDefault instead. The back text color changes only when expanded and is otherwise
     * left as it was.
     */
    fun applyFaceTheme(text: TextView?) {
        if (backImage != null) {
            if (!gallazaMainViewModel.isDesignV2Flow) {
                if (GallazaController.getInstance().getSettings() != null) {
                    val gallazaSettings: GallazaSettings = GallazaController.getInstance().getSettings()
                    val customBoldTypeFace = gallazaSettings.getCustomBoldTypeFace()
                    backText?.typeface = customBoldTypeFace
                    text?.typeface = customBoldTypeFace
                }
            }

            //go back
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (expanded) {
                    DrawableCompat.setTint(
                        backImage!!.drawable, ContextCompat.getColor(
                            context,
                            R.color.gallazaInstructionFaceCameraSessionBackArrowColor
                        )
                    )
                } else {
                    // Collapsed mode colors the constructor-supplied default back image, not
                    // backImage.
                    DrawableCompat.setTint(
                        backImageDefault.drawable, ContextCompat.getColor(
                            context,
                            R.color.gallazaFaceSessionCameraBackArrowColor
                        )
                    )
                }
            } else {
                if (expanded) {
                    backImage!!.drawable.mutate()
                        .setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.gallazaInstructionFaceCameraSessionBackArrowColor
                            ), PorterDuff.Mode.SRC_IN
                        )
                } else {
                    backImageDefault.drawable.mutate()
                        .setColorFilter(
                            ContextCompat.getColor(
                                context,
                                R.color.gallazaFaceSessionCameraBackArrowColor
                            ), PorterDuff.Mode.SRC_IN
                        )
                }
            }
        }

        if (expanded) {
            backText?.setTextColor(
                context.getResources().getColor(
                    R.color.gallazaInstructionFaceCameraSessionBackTextViewColor
                )
            )
        }
    }

    /**
     * When not expanded, V2 shows the sheet with a square-corner background and a hidden arrow,
     * and the legacy flow hides the sheet. Only PASSPORT switches into expanded mode here; every
     * other value ends after that first block.
     */
    fun showInstruction(instructionEnum: InstructionEnum) {
        if (!expanded) {
            if (gallazaMainViewModel.isDesignV2Flow) {
                topSheet.visibility = View.VISIBLE
                topSheet.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_without_rounded_corners)
                expandArrow.visibility = View.INVISIBLE
            } else {
                topSheet.visibility = View.GONE
            }
        }
        // Sets expanded directly rather than through setExpanded, so this path neither loads
        // instructions nor schedules a bind. The nav buttons are forced to the first-page layout,
        // and the sheet opens 500 ms later on the shared handler.
        if (instructionEnum == InstructionEnum.PASSPORT) {
            this.expanded = true
            this.expandArrow.visibility = View.VISIBLE
            this.topSheet.visibility = View.VISIBLE
            if (!gallazaMainViewModel.isDesignV2Flow) {
                this.backText!!.setTextColor(
                    context.getResources()
                        .getColor(R.color.gallazaInstructionDocumentsCameraSessionBackTextViewColor)
                )
                // This tint is applied on every API level, without the color-filter path the theme
                // methods use below API 22.
                DrawableCompat.setTint(
                    backImage!!.drawable, ContextCompat.getColor(
                        context,
                        R.color.gallazaInstructionDocumentsCameraSessionBackArrowColor
                    )
                )
            }
            updateNavButtons(true)
            handler.postDelayed(
                { topSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED) },
                500
            )
        }
    }

    /**
     * Recomputes the buttons from the pager position; showNavigationButtons below forces the
     * first-page layout instead.
     */
    fun resetNavButtons() {
        updateNavButtons(false)
    }

    fun showNavigationButtons() {
        updateNavButtons(true)
    }

    /**
     * Jumps to page 0 without animation and then recomputes the buttons. The handler purge drops
     * both a pending delayed bind and a pending delayed expand.
     */
    fun resetToFirstPage() {
        viewPager.setCurrentItem(0)
        updateNavButtons(false)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Detaches the sheet callback and clears the pager adapter. Callbacks already posted on the
     * handler or the view are not removed here.
     */
    fun release() {
        topSheetBehavior?.setBottomSheetCallback(null)
        viewPager.setAdapter(null)
    }
}
