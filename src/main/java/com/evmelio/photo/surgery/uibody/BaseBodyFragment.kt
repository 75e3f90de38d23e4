/*
 * Base for body-editing fragments hosted by BodyListActivity. It inflates a layout, keeps the root
 * view and an optional tool box, and in portrait slides the tool box's controls in or out. Touches
 * on a bound view switch the shared view model's processing flag and redraw the surface view.
 * createBodyView resets a flag so that the next onResume calls onFirstShow once for each inflated
 * view. Fragment switches wait a short delay, or the slide duration, before asking the activity to
 * replace the fragment, and onPause clears the surface's bitmaps.
 */
package com.evmelio.photo.surgery.uibody

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.evmelio.photo.surgery.BodyListActivity
import com.evmelio.photo.surgery.BodyListActivity.FragmentName
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.ui.BaseSurfaceView
import com.evmelio.photo.surgery.util.ViewAnimator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseBodyFragment : Fragment {
    val TAG = "[ BaseFragment ]"
    /**
     * Null until assigned; every use goes through a safe call, so surface work is skipped while it
     * is null.
     */
    var mSurfaceView: BaseSurfaceView? = null
    internal var mRootView: View? = null

    abstract fun onPrepareToolBox()

    val bodyActivity: BodyListActivity
        get() = requireActivity() as BodyListActivity

    /**
     * Cleared by createBodyView and set by the first onResume after it, so onFirstShow runs once
     * for each created view.
     */
    internal var mFirstInit = false

    /**
     * Scoped to the activity, so every fragment of BodyListActivity shares the same model instance
     * and its flags.
     */
    internal val model: BodyEditViewModel by activityViewModels()

    /**
     * Does nothing if the root is not inflated yet, the id is not under it, or the fragment has no
     * context.
     */
    internal fun showUp(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { target ->
            this.context?.applicationContext?.let {
                ViewAnimator.slideUp(
                    target,
                    it,
                    show,
                    hideVisibility)
            }
        }
    }
    /**
     * A no-op in landscape or when the bound tool box is not a ViewGroup.
     */
    internal fun animateToolBox(fadeIn: Boolean) {
        if (model.isPortrait) {
            if (mCurrentToolBox is ViewGroup) {
                animateChildren(mCurrentToolBox as ViewGroup, fadeIn)
            }
        }
    }

    /**
     * Walks the tree depth-first. A LinearLayout with exactly one child, or a SeekBar, is animated
     * as a unit and not searched further. Other ViewGroups are recursed into. Controls with zero
     * width or height have not been laid out, so they are skipped.
     */
    fun animateChildren(viewGroup: ViewGroup, fadeIn: Boolean) {
        for (c in viewGroup.children) {
            if (c is LinearLayout && c.childCount == 1 ||
                c is SeekBar) {
                if(c.width > 0 && c.height > 0) {
                    val animation = when (fadeIn) {
                        // The start offset is -x - width, relative to the parent. For x=20 and
                        // width=100 it is -120, which puts the control's right edge at the
                        // parent's left edge. Sliding in runs from there to 0, and sliding out
                        // reverses it.
                        true -> TranslateAnimation(
                            -c.x - c.width.toFloat(),
                            0f,
                            0f,
                            0f)
                        else -> TranslateAnimation(
                            0f,
                            -c.x - c.width.toFloat(),
                            0f,
                            0f)
                    }
                    animation.interpolator = AccelerateDecelerateInterpolator()
                    animation.duration =
                        resources.getInteger(R.integer.anim_slide_time).toLong()
                    animation.setAnimationListener(AnimationEndListener(fadeIn, c))
                    c.startAnimation(animation)
                }
            } else if (c is ViewGroup) {
                animateChildren(c, fadeIn)
            }
        }
    }
    internal var mCurrentToolBox: View? = null
    /**
     * A null id means the fragment has no tool box. The listener is never removed, so it fires on
     * every layout, but it only acts when the old bounds were all zero and the new bounds have a
     * size.
     */
    internal fun bindToolBox(toolboxId: Int?) {
        toolboxId?.let {
            mCurrentToolBox = mRootView?.findViewById(it)
            mCurrentToolBox?.addOnLayoutChangeListener { v, left, top, right, bottom,
                                                         oleft, otop, oright, obottom ->
                // animate only on the first layout that gives the tool box a size
                if (oleft == 0 && otop == 0 && oright == 0 && obottom == 0 &&
                    right - left != 0 &&
                    bottom - top != 0
                ) onToolBoxLayout(v, left, top, right, bottom)
            }
        }
    }
    internal fun onToolBoxLayout(v: View?, left: Int, top: Int, right: Int, bottom: Int) {
        animateToolBox(true)
    }

    constructor() : super() {
    }

    /**
     * While the model is dirty, it returns false and leaves processing unchanged. Otherwise it
     * returns true.
     */
    fun handleTouch(event: MotionEvent):Boolean {
        if(model.isDirty) return false
        // Masking drops the pointer index, so only the first finger's down and final up (or a
        // cancel) toggle processing; ACTION_POINTER_DOWN and ACTION_POINTER_UP leave it unchanged.
        val action = event.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                model.processing = true // allow processing
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                model.processing = false // disable
            }
        }
        return true
    }
    /**
     * The listener always returns false, so the event is not consumed and the view's own touch
     * handling still runs. The surface is invalidated after every event so it redraws with the new
     * processing state.
     */
    inline fun bindTouchListener(rootView: View, resId: Int) {
        rootView.findViewById<View>(resId).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event == null)  return false
                handleTouch(event)
                mSurfaceView?.invalidate()
                return false
            }
        })
    }

    /**
     * Advances the surface's animation state before invalidate, so the redraw uses the updated
     * state.
     */
    fun refreshSurface() {
        mSurfaceView?.updateAnimation()
        mSurfaceView?.invalidate()
    }
    /**
     * The attachment check guards bodyActivity, whose requireActivity throws when the fragment is
     * detached.
     */
    fun setBusy(busy: Boolean, showProgress: Boolean = true) {
        if (this.isAdded && context != null) {
            bodyActivity.setBusy(busy, showProgress)
        }

    }
    internal fun showDown(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { target ->
            this.context?.applicationContext?.let {
                ViewAnimator.slideDown(
                    target,
                    it,
                    show,
                    hideVisibility)
            }
        }
    }
    internal fun showLeft(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { target ->
            this.context?.applicationContext?.let {
                ViewAnimator.slideLeft(
                    target,
                    it,
                    show,
                    hideVisibility)
            }
        }
    }

    internal fun showRight(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { target ->
            this.context?.applicationContext?.let {
                ViewAnimator.slideRight(
                    target,
                    it,
                    show,
                    hideVisibility)
            }
        }
    }

    internal fun hideView(res: Int) {
        mRootView?.findViewById<View>(res)?.let { target ->
            this.context?.applicationContext?.let {
                ViewAnimator.startShake(
                    target,
                    it)
            }
        }
    }

    /**
     * Recurses through every descendant of a ViewGroup, building a size and name line for each
     * view.
     */
    fun logViewTree(view: View?) {
        view?.apply {
            val w = view.width
            val h = view.height
            StringBuilder()
                .append(" view ")
                .append(w)
                .append(", ").append(h)
                .append(", view name : {").append(view)
            if(view is ViewGroup) {
                view.children.forEach {
                    logViewTree(it)
                }
            }
        }
    }
    abstract fun onFirstShow()
    open fun onViewBound() {}
    /**
     * Slides the current tool box away and marks the activity busy without a progress indicator.
     * The 150 ms wait runs in the view lifecycle scope, so the replacement is dropped if the view
     * is destroyed first.
     */
    internal fun requestChangeToolBox(hideToolboxId: Int, reqFragmentId: FragmentName) {
        showUp(hideToolboxId, false)
        setBusy(true, false)
        viewLifecycleOwner.lifecycleScope.launch {
            delay(150)
                withContext(Dispatchers.Main) {
                    bodyActivity.replaceFragment(reqFragmentId)
                }
        }
    }
    /**
     * In portrait, the replacement waits anim_slide_time, the same duration animateChildren gives
     * each slide, so the controls finish leaving first. In landscape no slide runs, so the
     * replacement happens at once.
     */
    fun closeAnimationStart(viewGroup: ViewGroup?, replaceFragmentName: FragmentName) {
        if (model.isPortrait) {
            viewGroup?.let {
                animateChildren(it, false)
            }
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                delay(resources
                    .getInteger(R.integer.anim_slide_time)
                    .toLong())
                bodyActivity.replaceFragment(replaceFragmentName);
            }
        } else {
            bodyActivity.replaceFragment(replaceFragmentName)
        }
    }

    /**
     * Reified safe cast: yields null when the surface is unset or is not a T.
     */
    inline fun <reified T> getSurfaceAs(): T? {
        val surfaceView = this.mSurfaceView as? T
        return surfaceView
    }

    /**
     * Binding the tool box before the view is returned lets the layout listener see the first
     * layout, when the old bounds are still zero.
     */
    internal fun createBodyView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        layoutId: Int,
        toolboxIdAnim: Int?) : View? {
            mFirstInit = false
            mRootView = inflater.inflate(layoutId, container, false)
            bindToolBox(toolboxIdAnim)
        return mRootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Runs onFirstShow only on the first resume after the view was created. Later resumes skip it
     * until createBodyView clears the flag again.
     */
    override fun onResume() {
        super.onResume()
        if (!mFirstInit) {
            mFirstInit = true
            onFirstShow()
        }
    }
    /**
     * Bitmaps are cleared on every pause, not only when the view is destroyed.
     */
    override fun onPause() {
        super.onPause()
        mSurfaceView?.clearBitmaps()
    }

    override fun onStop() {
        super.onStop()
    }
}
