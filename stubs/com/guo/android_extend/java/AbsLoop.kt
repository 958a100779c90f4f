// Stand-in for android_extend's AbsLoop (com.guo.android_extend), which no reachable registry
// serves: a thread that runs setup() once, loop() until shutdown(), then over().
package com.guo.android_extend.java

abstract class AbsLoop : Thread() {
    @Volatile
    private var running = true

    abstract fun setup()

    abstract fun loop()

    abstract fun over()

    override fun run() {
        setup()
        while (running) loop()
        over()
    }

    /** Stops the loop after the current pass and waits for the thread to end. */
    fun shutdown() {
        running = false
        join()
    }
}
