/*
 * Provides common behaviour for fragments hosted by SRActivity, which all share one
 * activity-scoped SRViewModel. inflateView builds the layout, binds a BaseSurfaceView and watches
 * the tool box; the tool box's first non-empty layout slides its seek bars and single-child
 * LinearLayout panels in from the left, but only while model.isAnimating() is true. Leaving runs
 * the other way: closeAnimationStart or requestChangeToolBox hide views, wait, then ask the
 * activity to replace the fragment. mFirstInit is reset by inflateView and set in onResume, so
 * onFirstShow runs once per inflated view. Touch input sets the model's touching flag unless
 * touches are blocked.
 */
package com.evmelio.photo.surgery.uisr

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.SRActivity
import com.evmelio.photo.surgery.util.ViewAnimator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The show and hide helpers look views up in mRootView and do nothing while it is null, so
 * inflateView must run before them.
 */
abstract class BaseSRFragment: Fragment() {
    open fun onSurfaceSetup() {

    }
    val TAG = "[ BaseFragment ]"
    /**
     * Scoped to the host activity, so every fragment of this type in the same activity reads and
     * writes one SRViewModel instance.
     */
    internal val model: SRViewModel by activityViewModels()
    var mSurfaceView: BaseSurfaceView? = null
    internal var mRootView : View? = null

    fun getActivity() : SRActivity {
        // Throws IllegalStateException when the fragment is not attached and ClassCastException
        // when the host is another activity type.
        return this.requireActivity() as SRActivity
    }

    abstract fun onInit()

    override fun e1() {
        super.e1()
    }

    override fun g1() {
        super.g1()
        // After the superclass step, forwards to the surface view's onPrepare if inflateView found
        // one.
        mSurfaceView?.onPrepare()
    }

    /** Called once, on the first onResume() after inflateView() */
    abstract fun onFirstShow()

    fun animateChildren(view_group : ViewGroup , fadeIn : Boolean){
        for (child in view_group.children){
            val is_seekbar = child is SeekBar
            // A LinearLayout with exactly one child counts as a panel and moves as a whole,
            // children included.
            val is_panel = child is LinearLayout && child.childCount == 1
            if (is_panel || is_seekbar) {
                val child_width = child.width
                // Views not yet laid out report size 0 and are skipped because the offsets below
                // depend on x and width, so a call made before the first layout animates nothing.
                if (child_width > 0 && child.height > 0) {
                    val a: Animation = if (fadeIn) {
                        // The slide-in starts one full width past the left edge. For example, x =
                        // 40 and width = 200 move from -240 to 0. Both Y offsets are 0, so
                        // there is no vertical motion during the slide.
                        TranslateAnimation(
                            -child.x - child.width.toFloat() ,
                            0.0f,
                            0.0f,
                            0.0f
                        )
                    } else {
                        // The slide-out mirrors the slide-in: it starts in place and ends one
                        // width past the left edge, e.g. x = 10 and width = 150 end at -160.
                        TranslateAnimation(
                            0.0f,
                            -child.x - child.width.toFloat(),
                            0.0f,
                            0.0f
                        )
                    }

                    a.interpolator =
                        AccelerateDecelerateInterpolator()
                    // Both directions take the anim_slide_time resource in milliseconds;
                    // closeAnimationStart waits the same time before swapping fragments.
                    a.duration = (resources
                        .getInteger(R.integer.anim_slide_time)).toLong()
                    a.setAnimationListener(

                        object : Animation.AnimationListener {

                            override fun onAnimationStart(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                // Once the animation is cleared the view drops its transform. Updated
                                // layout params then hold the final position: zero margins after
                                // sliding in, or a left margin of -width after sliding out, so the
                                // view stays off to the left.
                                child.clearAnimation()

                                val currentParams = child.layoutParams
                                // Views whose layout params carry no margins snap back to their
                                // laid-out place once the animation is cleared.
                                if (child.width > 0 && currentParams is ViewGroup.MarginLayoutParams) {
                                    var paramsLayout: ViewGroup.MarginLayoutParams = currentParams
                                    // Pins width and height to the current pixel size, replacing
                                    // any MATCH_PARENT or WRAP_CONTENT value.
                                    paramsLayout.width = child.width
                                    paramsLayout.height = child.height

                                    if (fadeIn) {

                                        paramsLayout.setMargins(
                                            0,
                                            0,
                                            0,
                                            0
                                        )

                                        child.layoutParams = paramsLayout
                                    } else {
                                        paramsLayout.setMargins(
                                            -child.width,
                                            0,
                                            0,
                                            0
                                        )
                                        child.layoutParams = paramsLayout
                                    }
                                }
                            }

                            override fun onAnimationRepeat(animation: Animation?) {

                            }

                        })
                    child.startAnimation(a)
                }
            } else if (child is ViewGroup){
                // Containers that are neither panels nor seek bars are walked recursively, so
                // panels nested at any depth slide too; other leaf views stay put.
                animateChildren(child, fadeIn)
            }
        }
    }

    fun resetSurfaceView(){
        // Advances the surface view one step, then schedules a redraw; both are skipped when no
        // surface view is bound.
        mSurfaceView?.onAnimationStep()
        mSurfaceView?.invalidate()
    }

    internal fun slideToolBox(fadeIn: Boolean){
        // With animation off the tool box is not moved, so it stays where its layout puts it.
        if (model.isAnimating()) {
            if (mCurrentToolBox != null && mCurrentToolBox is ViewGroup) {
                animateChildren(mCurrentToolBox as ViewGroup, fadeIn)
            }
        }
    }

    internal var mCurrentToolBox: View? = null

    fun logViewTree(view: View?) {
        if (view != null) {
            val parentWidth = view.width
            val parentHeight = view.height
            StringBuilder().append(" view ").append(parentWidth).append(", ").append(parentHeight).append(", view name : {").append(view)
            if (view is ViewGroup){
                for (child in view.children){
                    logViewTree(child)
                }
            }

        }
    }
    /**
     * False until onResume has called onFirstShow for the current view.
     */
    internal var mFirstInit = false

    // Slides the tool box out, then swaps the fragment once the slide time has passed
    fun closeAnimationStart(view_group: ViewGroup?, replaceFragmentName: SRActivity.FragmentName) {
        // With animation on, the swap waits anim_slide_time ms so the slide-out can finish;
        // lifecycleScope belongs to the fragment, so the pending swap is cancelled if the fragment
        // is destroyed first. With animation off the swap is immediate and the children are not
        // moved.
        if (model.isAnimating()) {
            if (view_group != null) {
                animateChildren(view_group, false)
            }
            lifecycleScope.launch(Dispatchers.Main) {
                delay(resources.getInteger(R.integer.anim_slide_time).toLong())
                getActivity().replaceFragment(replaceFragmentName)
            }
        } else {
            getActivity().replaceFragment(replaceFragmentName)
        }
    }

    internal fun requestChangeToolBox(hide_toolbox_id: Int, reqFragmentId : SRActivity.FragmentName){

        // Hides the given view with the default INVISIBLE visibility, then marks busy without a
        // progress indicator.
        showUp(hide_toolbox_id, false)

        setBusy(true, false)
        // Tied to the view lifecycle: the 150 ms wait and the swap are cancelled if the view is
        // destroyed first, and viewLifecycleOwner throws when no view exists.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(150L)
            withContext(Dispatchers.Main) {
                getActivity().replaceFragment(reqFragmentId)
            }
        }
    }

    internal fun bindToolBox(toolbox_id: Int?) {
        if (toolbox_id != null) {
            // A missing id leaves mCurrentToolBox null and registers nothing; a null toolbox_id
            // keeps any earlier value.
            mCurrentToolBox = mRootView?.findViewById<View>(toolbox_id)

            // The listener stays registered for later layouts. Old bounds (0,0,0,0) with new
            // (0,600,1080,800) trigger the slide-in, while a later relayout has old right 1080 and
            // is ignored.
            mCurrentToolBox?.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

                // Only react to the first layout
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0 &&
                    (right - left) != 0 && (bottom - top) != 0) {

                    onToolBoxLayout(view, left, top, right, bottom)

                }
            }
        }
    }

    internal fun onToolBoxLayout(v: View?, left: Int, top: Int, right: Int, bottom: Int) {
        // Ignores the bounds and slides the tool box in; running after the first real layout gives
        // the children the non-zero widths animateChildren needs.
        slideToolBox(true)
    }

    internal fun showUp(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        // This and the helpers below do nothing when the root view is missing, the id is not found
        // or the fragment has no activity; ViewAnimator receives the application context.
        mRootView?.findViewById<View>(res)?.let { view ->
            activity?.applicationContext?.let { context ->
                ViewAnimator.slideUp(view, context, show, hideVisibility)
            }
        }
    }

    internal fun showDown(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { view ->
            activity?.applicationContext?.let { context ->
                ViewAnimator.slideDown(view, context, show, hideVisibility)
            }
        }
    }

    internal fun showLeft(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { view ->
            activity?.applicationContext?.let { context ->
                ViewAnimator.slideRight(view, context, show, hideVisibility)
            }
        }
    }

    internal fun showRight(res: Int, show: Boolean, hideVisibility: Int = View.INVISIBLE) {
        mRootView?.findViewById<View>(res)?.let { view ->
            activity?.applicationContext?.let { context ->
                ViewAnimator.slideLeft(view, context, show, hideVisibility)
            }
        }
    }

    internal fun hideView(res: Int) {
        mRootView?.findViewById<View>(res)?.let { view ->
            activity?.applicationContext?.let { context ->
                ViewAnimator.startShake(view, context)
            }
        }
    }

    internal fun inflateView(inflater: LayoutInflater, container: ViewGroup?, layoutId: Int, surfaceViewId: Int, toolboxIdAnim : Int?): View? {
        mFirstInit = false

        // attachToRoot is false, so the view is returned for the fragment to attach rather than
        // added to container here.
        mRootView = inflater.inflate(layoutId, container, false)

        mSurfaceView = mRootView?.findViewById<BaseSurfaceView>(surfaceViewId)
        // mRootView must be assigned before this lookup and before bindToolBox, since both search
        // it; bind receives the fragment, the shared model and the activity's display mode.
        mSurfaceView?.bind(this ,model, getActivity().getDisplayMode())

        bindToolBox(toolboxIdAnim)

        return mRootView
    }

    override fun onResume() {
        super.onResume()
        // mFirstInit is reset in inflateView, so onFirstShow runs once per inflated view, on the
        // first onResume() after it, not once per fragment instance.
        if (!mFirstInit) {
            mFirstInit = true
            onFirstShow()
        }
    }

    override fun w1() {
        super.w1()
    }

    /**
     * reified lets the cast check the real type at run time; the result is null when no surface
     * view is bound or it is not a T.
     */
    inline fun <reified T> getSurfaceViewAs(): T? = mSurfaceView as? T

    class TouchListener(private val fragment: BaseSRFragment) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (fragment.model.isTouchBlocked())
                // Returning false while touches are blocked leaves the event unconsumed, so other
                // handlers may take it.
                return false

            // ACTION_MASK strips the pointer index. Only the first finger down, the last finger
            // up and a cancel change the touching state; every other action is consumed without a change.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> fragment.model.setTouching(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> fragment.model.setTouching(false)
                else -> { }
            }
            // Returning true, ACTION_DOWN included, keeps the remaining events of the gesture
            // coming to this listener.
            return true
        }
    }

    inline fun bindTouchListener(rootView: View, resId: Int) {
        // Each call creates a new TouchListener bound to this fragment, replacing any listener
        // already set on that view.
        rootView.findViewById<View>(resId).setOnTouchListener(TouchListener(this))
    }

    /**
     * Applies the same rules as TouchListener, for callers that receive MotionEvents themselves
     * instead of through bindTouchListener.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        if (model.isTouchBlocked())
            return false
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> model.setTouching(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> model.setTouching(false)
        }
        return true
    }

    fun setBusy(busy: Boolean, showProgress: Boolean = true) {
        // Forwards only when isAdded is false and activity is non-null.
        if (!isAdded) {
            activity?.let {
                // getActivity() casts the host to SRActivity, so forwarding under another activity
                // type throws ClassCastException.
                getActivity().setBusy(busy, showProgress)
            }
        }
    }
}
