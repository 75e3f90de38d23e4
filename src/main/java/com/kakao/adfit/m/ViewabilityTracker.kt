package com.kakao.adfit.m

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import kotlin.math.max

internal class ViewabilityTracker private constructor(builder: Builder) {

    private val name = builder.name
    private val view = builder.targetView
    /**
     * A negative time is treated as 0.
     */
    private val exposureTime = max(builder.exposureTime, 0L)
    private val threshold = clampRatio(builder.threshold)
    private val minWidth = builder.minWidth
    private val minHeight = builder.minHeight
    private val backgroundRatio = clampRatio(builder.backgroundRatio)
    private val onViewable = builder.onViewable

    /**
     * One fifth of exposureTime, but at least 500 ms. The default 1000 ms gives max(200, 500) =
     * 500.
     */
    private val checkIntervalMs = max(exposureTime / DEFAULT_CHECK_COUNT, MIN_CHECK_INTERVAL)
    private var lastRatio = -1f
    private var exposedSince = -1L

    /**
     * Bound to the main looper, so checks and onViewable always run on the UI thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_CHECK) {
                checkExposure()
            }
        }
    }

    private fun checkExposure() {
        if (isExposed()) {
            // No further check is scheduled after the callback, so it fires once per start.
            onViewable.invoke()
        } else {
            handler.sendEmptyMessageDelayed(MSG_CHECK, checkIntervalMs)
        }
    }

    /**
     * 현재 뷰가 노출 상태인지 검사한다.
     *
     * @return 노출 상태면 true, 그렇지 않을 경우 false를 반환한다.
     */
    private fun isExposed(): Boolean {
        // Losing window focus resets both the exposure timer and the logged ratio.
        val exposed = if (view.hasWindowFocus()) {
            ExposureCalculator.computeRatio(view, minWidth, minHeight, backgroundRatio)
        } else {
            exposedSince = -1
            lastRatio = -1f
            return false
        }

        // 변경된 상태 출력
        if (lastRatio != exposed) {
            lastRatio = exposed
            if (exposed > 0) {
                val percent = String.format("%.2f%%", exposed * 100)
                DebugLog.debug("$name is exposed: ratio = $percent")
            } else {
                DebugLog.debug("$name is not exposed")
            }
        }

        // threshold 보다 작으면 false
        if (exposed < threshold) {
            exposedSince = -1
            return false
        }

        // 1. exposedSince를 측정한다.
        val nowSince = SystemClock.elapsedRealtime()
        val sinceVal = exposedSince
        // The first qualifying check only records the start time. The callback therefore needs at
        // least one more check, even when exposureTime is 0.
        return if (sinceVal <= 0) {
            exposedSince = nowSince
            false
        } else {
            // exposeTime과 현재 - exposeSince를 비교한다.
            val exposeTime = nowSince - sinceVal
            exposeTime >= exposureTime
        }
    }

    /**
     * 현재 뷰의 노출 체크를 시작한다. [start] 호출 전에 이미 체크가 시작된 경우, 아무런 동작도 수행하지 않는다.
     *
     * [start]로 시작된 체크 주기를 종료하려면 [stop]을 호출한다.
     */
    fun start() {
        // No check is pending after stop or after onViewable has fired, so start then resets the
        // state and checks immediately.
        if (!handler.hasMessages(MSG_CHECK)) {
            lastRatio = -1f
            exposedSince = -1
            handler.sendEmptyMessage(MSG_CHECK)
        }
    }

    /**
     * 현재 뷰의 노출 체크를 종료한다.
     */
    fun stop() {
        handler.removeMessages(MSG_CHECK)
    }

    /**
     * [ViewabilityTracker]를 생성하기 위한 빌더.
     *
     * [Builder] 생성 후 [ViewabilityTracker]를 생성하기 위해서는 [build]를 호출해야 한다.
     * [exposureTime], [threshold], [minWidth], [minHeight], [onViewable] 등의 설정값은 [build] 이전에 지정한다.
     *
     * @param name 트래커 식별자.
     * @param targetView 노출을 체크할 타깃 뷰.
     */
    class Builder(val name: String, targetView: View) {
        private val view = targetView
        val targetView get() = view

        /**
         * 뷰가 화면에 **최소로** 노출되어야 하는 시간을 설정한다. (단위: ms)
         *
         * exposureTime과 [threshold]는 **조건이 모두 충족되었을 때** 트래킹 이벤트를 발생하기 때문에
         * 두 파라미터 중 1개라도 설정한 값보다 작으면 트래킹 이벤트가 발생하지 않는다.
         *
         * @see threshold
         * @see minWidth
         * @see minHeight
         * @see backgroundRatio
         */
        var exposureTime: Long = 1000L

        /**
         * 뷰가 화면에 **최소로** 노출되어야 하는 비율을 설정한다. (유효값 범위: 0.0~1.0)
         *
         * [exposureTime]과 threshold는 **조건이 모두 충족되었을 때** 트래킹 이벤트를 발생하기 때문에
         * 두 파라미터 중 1개라도 설정한 값보다 작으면 트래킹 이벤트가 발생하지 않는다.
         *
         * @see exposureTime
         * @see minWidth
         * @see minHeight
         * @see backgroundRatio
         */
        var threshold = 0.5f

        /**
         * exposure ratio를 측정하기 위한 최소 너비. 기본값은 200dp이다.
         *
         * @see minHeight
         * @see exposureTime
         * @see threshold
         */
        var minWidth: Int = targetView.context.dpToPx(200)

        /**
         * exposure ratio를 측정하기 위한 최소 높이. 기본값은 50dp이다.
         *
         * @see minWidth
         * @see exposureTime
         * @see threshold
         */
        var minHeight: Int = targetView.context.dpToPx(50)

        /**
         * exposure ratio 계산에 함께 사용되는 보정 비율. 기본값은 [Defaults.computeBackgroundRatio]로 정해진다.
         */
        val backgroundRatio: Float = Defaults.computeBackgroundRatio(targetView.context)

        /**
         * 실제 타깃 뷰가 화면에 노출이 되면 호출되는 콜백. UI Thread 에서 실행된다.
         */
        lateinit var onViewable: () -> Unit

        /**
         * [onViewable] 콜백을 설정하고 현재 [Builder]를 반환한다.
         */
        fun onViewable(onViewable: () -> Unit): Builder {
            this.onViewable = onViewable
            return this
        }

        /**
         * 위 파라미터들이 모두 설정된 [Builder]를 기반으로 실제 노출 트래킹을 담당하는 [ViewabilityTracker]를 생성한다.
         */
        fun build(): ViewabilityTracker {
            // onViewable must be set first. The constructor reads the lateinit property and throws
            // otherwise.
            return ViewabilityTracker(this)
        }
    }

    /**
     * 기본값을 제공한다.
     */
    companion object Defaults {
        private const val DEFAULT_CHECK_COUNT = 5
        private const val MIN_CHECK_INTERVAL = 500L

        private const val MSG_CHECK = 0

        /**
         * [Builder.backgroundRatio]의 기본값을 반환한다.
         *
         * @see Builder.backgroundRatio
         */
        fun computeBackgroundRatio(context: Context): Float {
            // isSuppressed always returns false, so this currently always yields 0.
            return if (isSuppressed(context)) 0.72f else 0f
        }

        private fun isSuppressed(context: Context): Boolean {
            return false
        }

        /**
         * Out-of-range values clamp to the nearest bound. NaN fails both tests and becomes 1.
         */
        private fun clampRatio(ratio: Float) = when {
            ratio in 0f..1f -> ratio
            ratio <= 0f -> 0f
            else -> 1f
        }
    }
}
