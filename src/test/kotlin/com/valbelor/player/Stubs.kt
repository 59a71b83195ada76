package com.valbelor.player

import java.io.File

/**
 * Starts stubs/server.py once per test JVM on a free port and points the app's setting at it.
 * Call [start] before the code under test builds its clients.
 */
object Stubs {
    lateinit var base: String
        private set
    private var process: Process? = null

    @Synchronized fun start(): String {
        if (process == null) {
            val p = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "0")
                .redirectErrorStream(true).start()
            val line = p.inputStream.bufferedReader().readLine() ?: error("stubs did not start")
            base = "http://127.0.0.1:" + line.substringAfterLast(' ').trim()
            process = p
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        }
        System.setProperty("musicgo.stubs", base)
        return base
    }
}
