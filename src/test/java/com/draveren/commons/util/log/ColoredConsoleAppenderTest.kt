/*
 * Tests the colored console appender through Log4j. Caller logs one message at each of six levels,
 * and captured swaps System.out and System.err for in-memory streams while the logging runs. Under
 * the configuration the first test runs with, only info, warn, error and debug are expected. Each
 * of those lines is prefixed by the outermost class enclosing Caller and wrapped in ANSI colour
 * codes, except debug, and the exception's trace goes to standard error. The second test starts
 * its own LoggerContext from inline XML to check that a ThresholdFilter nested inside the appender
 * element passes only warn and error.
 */
package com.draveren.commons.util.log

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.config.ConfigurationSource
import org.apache.logging.log4j.core.config.xml.XmlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ColoredConsoleAppenderTest {

    class Caller(private val log: Logger = LogManager.getLogger(Caller::class.java)) {
        fun logEachLevel() {
            log.info("info")
            log.warn("warn")
            log.error("error", IllegalStateException("boom"))
            log.debug("debug")
            log.trace("trace")
            log.fatal("fatal")
        }
    }

    private val name = ColoredConsoleAppenderTest::class.java.name
    private val out = ByteArrayOutputStream()
    private val err = ByteArrayOutputStream()

    /**
     * The original streams are restored in finally even if run throws. lines() leaves an empty
     * last element after the trailing newline, so that element is dropped.
     */
    private fun captured(run: () -> Unit): List<String> {
        val (oldOut, oldErr) = System.out to System.err
        // Autoflush is on, so printed bytes reach the buffer before it is read.
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            run()
        } finally {
            System.setOut(oldOut)
            System.setErr(oldErr)
        }
        return out.toString().lines().dropLast(1)
    }

    @Test
    fun printsFourLevelsInColourUnderOutermostClass() {
        // In ANSI codes, 30;43 is black on yellow, 31 is red text and 30;41 is black on red. 39
        // and 49 reset the foreground and the background.
        assertEquals(listOf(
            "$name - \u001B[30;43minfo\u001B[39;49m",
            "$name - \u001B[31mwarn\u001B[39m",
            "$name - \u001B[30;41merror\u001B[39;49m",
            "$name - debug"), captured { Caller().logEachLevel() })
        assertTrue(err.toString().startsWith("java.lang.IllegalStateException: boom"), err.toString())
    }

    @Test
    fun filterInsideTheElementApplies() {
        val xml = """<Configuration packages="com.draveren.commons.util.log"><Appenders>
            <ColoredConsoleAppender name="colored"><ThresholdFilter level="WARN"/></ColoredConsoleAppender>
            </Appenders><Loggers><Root level="all"><AppenderRef ref="colored"/></Root></Loggers></Configuration>"""
        // A separately named context keeps this XML configuration apart from the one the first
        // test logs through. It is stopped in finally, so it shuts down even when the assertion
        // fails.
        val context = LoggerContext("filtered")
        context.start(XmlConfiguration(context, ConfigurationSource(xml.byteInputStream())))
        try {
            val lines = captured { Caller(context.getLogger("filtered")).logEachLevel() }
            assertEquals(listOf("$name - \u001B[31mwarn\u001B[39m", "$name - \u001B[30;41merror\u001B[39;49m"), lines)
        } finally {
            context.stop()
        }
    }
}
