/*
 * Writes Log4j events to standard output as single lines of the form "ClassName - message",
 * colored with Jansi ANSI codes chosen by the event's level. Log4j builds the appender through the
 * annotated factory, then calls append for each event routed to it. The class name comes from the
 * event's source location, cut at the first '$'.
 */
package com.draveren.commons.util.log

import java.io.Serializable

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.Filter
import org.apache.logging.log4j.core.Layout
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginElement
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required
import org.apache.logging.log4j.core.layout.PatternLayout
import org.fusesource.jansi.Ansi

@Plugin(
    name = "ColoredConsoleAppender",
    category = "Core",
    elementType = "appender",
    printObject = true
)
class ColoredConsoleAppender(name: String, filter: Filter?, layout: Layout<out Serializable?>,
                             ignoreExceptions: Boolean
)
    : AbstractAppender(name, filter, layout, ignoreExceptions, null){

    companion object {
        /**
         * Log4j calls this when a configuration declares the appender; with no Layout element it
         * falls back to the default pattern layout, and ignoreExceptions is always true.
         */
        @PluginFactory
        @JvmStatic
        fun createAppender(
            @PluginAttribute("name") @Required name: String,
            @PluginElement("Layout") layout: Layout<out Serializable?>?,
            @PluginElement("Filter") filter: Filter?): ColoredConsoleAppender {
            val actualLayout = layout ?: PatternLayout.createDefaultLayout()
            return ColoredConsoleAppender(name, filter, actualLayout, true )
        }
    }

    /**
     * Only INFO, WARN, ERROR and DEBUG are matched, and the when has no else branch, so events at
     * other levels such as TRACE or FATAL print nothing.
     */
    override fun append(e: LogEvent) {
        // Nested and anonymous classes are reported under their outermost class name
        val adjustedName: String = if (e.source.className.contains('$'))
            // For example, "com.x.Outer$Inner$1" becomes "com.x.Outer".
            e.source.className.substringBefore('$')
        else
            e.source.className

        when (e.level) {
            Level.INFO -> {
                // Both colors are reset after the message so that later console output is not
                // tinted.
                val ansi = Ansi.ansi().a("$adjustedName - ").fgBlack().bgYellow().a(e.message.formattedMessage).fgDefault().bgDefault()
                println(ansi)
            }
            Level.WARN -> {
                val ansi = Ansi.ansi().a("$adjustedName - ").fgRed().a(e.message.formattedMessage).fgDefault()
                println(ansi)
            }
            Level.ERROR -> {
                val ansi = Ansi.ansi().a("$adjustedName - ").fgBlack().bgRed().a(e.message.formattedMessage).fgDefault().bgDefault()
                println(ansi)
                // The attached throwable's stack trace goes to standard error, separately from the
                // colored line.
                e.thrown?.printStackTrace()
            }
            Level.DEBUG -> {
                // DEBUG lines carry no color codes.
                val ansi = Ansi.ansi().a("$adjustedName - ${e.message.formattedMessage}")
                println(ansi)
            }
        }
    }
}
