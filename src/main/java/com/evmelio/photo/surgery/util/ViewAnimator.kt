/*
 * Plays show, hide and attention animations on a view from animation resources. Each show/hide
 * call differs only in the pair of resources it passes to one private helper. That helper checks
 * the view's current visibility to decide whether anything runs, and sets the new visibility
 * before it starts the animation. The shake and notification calls leave visibility untouched.
 * Each call loads a fresh animation, so no animation object is shared between views.
 */
package com.evmelio.photo.surgery.util

import android.content.Context
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils

import com.evmelio.photo.surgery.R

object ViewAnimator {
    /**
     * Acts only on a real change: showing needs the view to be GONE or INVISIBLE, and hiding needs
     * it VISIBLE, so repeating the same request does nothing and cannot restart a running
     * animation. hideVisibility INVISIBLE keeps the view's layout space, while GONE frees it.
     */
    private fun animateVisibility(
        view: View,
        context: Context,
        show: Boolean,
        showAnimRes: Int,
        hideAnimRes: Int,
        hideVisibility: Int = View.INVISIBLE
    ) {
        if (show) {
            if (view.visibility == View.GONE || view.visibility == View.INVISIBLE) {
                val slideUp = AnimationUtils.loadAnimation(context, showAnimRes)
                // Visibility is set before the animation starts, so the view ends in the requested
                // state even if the animation is later cleared.
                view.visibility = View.VISIBLE
                view.startAnimation(slideUp)
            }
        } else if (view.visibility == View.VISIBLE) {
            val slideDown = AnimationUtils.loadAnimation(context, hideAnimRes)
            view.visibility = hideVisibility
            view.startAnimation(slideDown)

        }
    }

    /**
     * Does nothing for a view that is not VISIBLE, so hidden views never shake.
     */
    fun startShake(lin_popup: View, context: Context?) {
        if (lin_popup.visibility == View.VISIBLE) {
            lin_popup.startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.anim_shake_in
                )
            )
        }
    }

    fun slideDown(
        lin_popup: View,
        applicationContext: Context,
        show: Boolean,
        hideVisibility: Int = View.INVISIBLE
    ) {
        animateVisibility(
            lin_popup,
            applicationContext,
            show,
            R.anim.anim_down_in,
            R.anim.anim_down_out,
            hideVisibility
        )
    }

    fun fade(
        lin_popup: View,
        applicationContext: Context,
        show: Boolean,
        hideVisibility: Int = View.INVISIBLE
    ) {
        animateVisibility(
            lin_popup,
            applicationContext,
            show,
            R.anim.anim_fade_in,
            R.anim.anim_fade_out,
            hideVisibility
        )
    }

    /**
     * Pairs anim_right_in for showing with anim_left_out for hiding; slideLeft uses the opposite
     * pair.
     */
    fun slideRight(
        lin_popup: View,
        applicationContext: Context,
        show: Boolean,
        hideVisibility: Int = View.INVISIBLE
    ) {
        animateVisibility(
            lin_popup,
            applicationContext,
            show,
            R.anim.anim_right_in,
            R.anim.anim_left_out,
            hideVisibility
        )
    }


    /**
     * Unlike the other calls, this one runs whatever the view's visibility is.
     */
    fun popNotification(lin_popup: View, context: Context?) {
        val animationSet = AnimationSet(false)
        val fade = AnimationUtils.loadAnimation(
            context,
            R.anim.anim_pop_noti
        )
        animationSet.addAnimation(fade)
        lin_popup.startAnimation(fade)
    }

    fun slideLeft(
        lin_popup: View,
        applicationContext: Context,
        show: Boolean,
        hideVisibility: Int = View.INVISIBLE
    ) {
        animateVisibility(
            lin_popup,
            applicationContext,
            show,
            R.anim.anim_left_in,
            R.anim.anim_right_out,
            hideVisibility
        )
    }


    fun slideUp(
        lin_popup: View,
        applicationContext: Context,
        show: Boolean,
        hideVisibility: Int = View.INVISIBLE
    ) {
        animateVisibility(
            lin_popup,
            applicationContext,
            show,
            R.anim.anim_up_in,
            R.anim.anim_up_out,
            hideVisibility
        )
    }

}
