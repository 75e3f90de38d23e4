/*
 * Shows an alert dialog announcing a video with a five-second countdown and a "no thanks" button.
 * newInstance stores an optional message in the fragment arguments, and onCreateDialog reads it
 * back, inflates the countdown layout and starts the timer. When the timer ends the dialog is
 * dismissed and onTimerFinished is called, while cancelling by button, back or outside touch goes
 * through onCancel to onAdCancelled. The listener is kept only in a field, so setListener must be
 * called for either event to reach anyone.
 */
package com.evmelio.photo.surgery.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evmelio.photo.surgery.R

class AdDialogFragment() : DialogFragment() {

    val TAG: String = " [ AdDialogFrg ] "

    interface AdDialogListener {
        fun onAdCancelled()
        fun onTimerFinished()
    }

    private var listener: AdDialogListener? = null
    private var timeRemaining: Long = 0
    private var countDownTimer: CountDownTimer? = null
    private fun startCountdown(time: Long, dialogView: View) {
        val timerTextView = dialogView.findViewById<TextView>(R.id.timer)

        // Converts seconds to milliseconds and ticks every 50 ms so the shown second updates
        // promptly.
        countDownTimer = object : CountDownTimer(time * 1000, 50) {
            override fun onTick(milliesToFinish: Long) {
                // Rounds up so the label counts down to 1, not 0: 4970 ms left gives 4+1 = 5, and
                // 20 ms gives 0+1 = 1.
                timeRemaining = milliesToFinish / 1000 + 1
                timerTextView.text = String.format(getString(R.string.video_starting_in_text), timeRemaining)
            }

            override fun onFinish() {
                // dismiss, not cancel, so onCancel and onAdCancelled are not triggered when the
                // timer ends.
                dialog?.dismiss() // close the dialog
                listener?.onTimerFinished() // notify the listener to play the video
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer so onTick and onFinish no longer run against the torn-down dialog view.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    companion object {
        private const val ADS_TITLE_KEY = "adsTitle"

        fun newInstance(title: String): AdDialogFragment {
            val args = Bundle()
            args.putString(ADS_TITLE_KEY, title)
            val fragment = AdDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
    fun setListener(listener: AdDialogListener) {
        this.listener = listener
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because the AlertDialog supplies its own container for the view.
        val adDialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ad, null)

        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.setView(adDialogView)

        // This stays null when there are no arguments or no stored title; in that case no message
        // is set.
        var adsTitle: String? = null
        val args = arguments
        if(args != null) {
            adsTitle = args.getString(ADS_TITLE_KEY)
        }
        builder.setTitle(R.string.ads_remove_wm)
        adsTitle?.let {
            builder.setMessage(it)
        }

        builder.setNegativeButton(getString(R.string.no_thanks)) { dialog, which -> onCancelClicked(dialog, which) }

        val alertDialog = builder.create()

        // The countdown starts when the dialog is built; a recreated dialog starts again from 5
        // because timeRemaining is not saved.
        startCountdown(5, adDialogView)

        return alertDialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onAdCancelled()
    }

    /**
     * Calls cancel so the button takes the same onCancel path as back or outside touch.
     */
    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        dialog?.cancel()
    }
}
