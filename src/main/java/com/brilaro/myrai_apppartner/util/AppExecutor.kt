package com.brilaro.myrai_apppartner.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs database and network work off the main thread. One thread, so the location fixes are
 * handled in the order they arrive.
 */
class AppExecutor private constructor() {
    private val networkIO: Executor = Executors.newSingleThreadExecutor()

    fun networkIO(): Executor = networkIO

    companion object {
        val instance = AppExecutor()
    }
}
