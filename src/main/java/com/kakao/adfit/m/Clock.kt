/*
 * Puts the time source behind now(): wall-clock milliseconds, milliseconds since boot, or a
 * FakeClock whose now() returns 0.
 */
package com.kakao.adfit.m

import android.os.SystemClock

internal interface Clock {
    fun now(): Long
    object WallClock : Clock {
        override fun now(): Long = System.currentTimeMillis()
    }

    object ElapsedClock : Clock {
        override fun now(): Long = SystemClock.elapsedRealtime()
    }

    class FakeClock : Clock {
        private var time: Long = 0L
        override fun now(): Long = time
    }

    companion object Clocks {
        val wallClock: Clock get() = WallClock
        val elapsedClock: Clock get() = ElapsedClock

        private val fakeClockLazy = lazy { FakeClock() }
    }
}
