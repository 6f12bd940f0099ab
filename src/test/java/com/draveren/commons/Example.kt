/*
 * Demonstrates a round trip through JsonSerializer. A Settings object with a name, a volume and a
 * string array is written to a temporary file, then read back into a new Settings and logged, and
 * finally the file is deleted.
 */
package com.draveren.commons

import com.draveren.commons.serialize.JsonSerializer
import java.io.File
import org.slf4j.LoggerFactory

class Settings {
    var name = "default"
    var volume = 0
    var tags = arrayOf<String>()
}

// Writes Settings to a JSON file, reads it back and logs what was read through SLF4J.
fun main() {
    val log = LoggerFactory.getLogger(Settings::class.java)
    val file = File.createTempFile("settings", ".json")
    val serializer = JsonSerializer(file.path)
    serializer.serialize(Settings().apply { name = "example"; volume = 7; tags = arrayOf("a", "b") })
    // deserialize returns a nullable result, so the double-bang makes a failed read stop here
    // rather than at the log call below.
    val read = serializer.deserialize(Settings::class.java)!!
    log.info("read from {}: name={}, volume={}, tags={}", file, read.name, read.volume, read.tags.toList())
    log.warn("volume is {}", read.volume)
    log.debug("file holds {} characters", file.readText().length)
    file.delete()
}
