/*
 * Checks JsonSerializer against files in a JUnit temporary directory. Each test writes a file or a
 * JSON string, runs serialize or deserialize on the nested sample types, and then asserts on the
 * written text or on the object read back. Sample covers primitives, nullable and boxed values,
 * chars, enums, arrays, nested objects, an inherited field, a @Transient field, collections and a
 * generic holder. The other tests cover filters added to the public filter lists, what reading
 * gives when there is nothing to read, a replaced instance factory, and rules for bad enum names,
 * mixed arrays and superclass keys.
 */
package com.draveren.commons.serialize

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JsonSerializerTest {

    enum class Color { RED, GREEN }

    class Inner { var x = 0 }

    class Box<T> { var value: T? = null }

    open class Base { var baseName = "base" }

    class Sample : Base() {
        var b: Byte = 0
        var s: Short = 0
        var i = 0
        var l = 0L
        var f = 0f
        var d = 0.0
        var flag = false
        var boxed: Int? = null
        var text = ""
        var letter = ' '
        var letters = CharArray(0)
        var color = Color.RED
        var ints = IntArray(0)
        var strings = arrayOf<String>()
        var boxedInts = arrayOf<Int>()
        var inner = Inner()
        var inners = arrayOf<Inner>()
        @Transient var skipped = "constructed"
        var list = mutableListOf("constructed")
        var map = mutableMapOf("key" to "constructed")
        var box = Box<String>().apply { value = "constructed" }
    }

    /**
     * NoDefault has no no-argument constructor, and the tests expect deserialize to return null
     * when it cannot make an instance of it.
     */
    class NoDefault(val name: String)

    @TempDir
    lateinit var dir: Path

    /**
     * Resolves a file name inside the directory JUnit injects for the test, so each test works
     * with its own files.
     */
    private fun file(name: String) = dir.resolve(name).toString()

    @Test
    fun writesAndReadsBackEveryKindOfField() {
        val serializer = JsonSerializer(file("sample.json"))
        serializer.serialize(Sample().apply {
            b = 1; s = 2; i = 3; l = 4L; f = 1.5f; d = 2.5; flag = true; boxed = 7; text = "hello"
            letter = 'z'; letters = charArrayOf('x', 'y')
            color = Color.GREEN; ints = intArrayOf(1, 2); strings = arrayOf("a", "b"); boxedInts = arrayOf(5, 6)
            inner = Inner().apply { x = 8 }; inners = arrayOf(Inner().apply { x = 9 })
            skipped = "changed"; list = mutableListOf("changed"); map = mutableMapOf("key" to "changed")
            box = Box<String>().apply { value = "changed" }
        })
        // The written text must open with a brace, a newline and two spaces before the first key,
        // which means pretty-printed output with two-space indentation.
        assertTrue(File(file("sample.json")).readText().startsWith("{\n  \""))

        val read = serializer.deserialize(Sample::class.java)!!
        assertEquals(listOf<Any?>(1.toByte(), 2.toShort(), 3, 4L, 1.5f, 2.5, true, 7, "hello", Color.GREEN),
            listOf(read.b, read.s, read.i, read.l, read.f, read.d, read.flag, read.boxed, read.text, read.color))
        assertEquals('z', read.letter)
        assertArrayEquals(charArrayOf('x', 'y'), read.letters)
        assertArrayEquals(intArrayOf(1, 2), read.ints)
        assertArrayEquals(arrayOf("a", "b"), read.strings)
        assertArrayEquals(arrayOf(5, 6), read.boxedInts)
        assertEquals(8, read.inner.x)
        assertEquals(listOf(9), read.inners.map { it.x })
        // skipped, list, map and box all come back with their constructed values even though
        // "changed" was written. So these fields are not carried through a write and a read.
        assertEquals(listOf("constructed", listOf("constructed"), mapOf("key" to "constructed"), "constructed"),
            listOf(read.skipped, read.list, read.map, read.box.value))
    }

    @Test
    fun filtersAddedAfterConstructionSkipFieldsAndClasses() {
        val serializer = JsonSerializer(file("filtered.json"))
        // A field filter receives the declaring class, the field's type and the field's name. This
        // one matches only Sample.text, while the class filter on Inner is expected to remove the
        // inner key but leave strings.
        serializer.fieldFilters.add { clazz, type, field -> clazz == Sample::class.java && type == String::class.java && field == "text" }
        serializer.classFilters.add { it == Inner::class.java }
        serializer.serialize(Sample())

        val json = File(file("filtered.json")).readText()
        assertFalse(json.contains("\"text\"") || json.contains("\"inner\""), json)
        assertTrue(json.contains("\"strings\""), json)
    }

    @Test
    fun nothingToReadGivesFreshInstance() {
        // An empty file and a file holding the JSON literal null count the same as a missing file.
        // Each one yields a freshly constructed Sample whose baseName is still "base".
        File(file("empty.json")).writeText("")
        File(file("null.json")).writeText("null")
        for (name in listOf("missing.json", "empty.json", "null.json")) {
            assertEquals("base", JsonSerializer(file(name)).deserialize(Sample::class.java)?.baseName, name)
        }
        // missing.json is never written, so the only thing left is construction, which NoDefault
        // cannot provide.
        assertNull(JsonSerializer(file("missing.json")).deserialize(NoDefault::class.java))
    }

    @Test
    fun assignedInstanceFactoryMakesInstances() {
        File(file("sample.json")).writeText("""{"i": 3}""")
        val serializer = JsonSerializer(file("sample.json"))
        // The factory's instance is the one that gets filled. The result keeps text "made" from
        // the factory and takes i = 3 from the file.
        serializer.instanceFactory = object : InstanceFactory {
            @Suppress("UNCHECKED_CAST")
            override fun <T> createInstance(clazz: Class<T>): T? = Sample().apply { text = "made" } as T
        }
        val read = serializer.deserialize(Sample::class.java)!!
        assertEquals(3 to "made", read.i to read.text)
    }

    @Test
    fun readingRules() {
        File(file("rules.json")).writeText("""{"color": "BLUE", "inners": [{"x": 1}, 2], "baseName": "read"}""")
        val read = JsonSerializer(file("rules.json")).deserialize(Sample::class.java)!!
        // an unknown enum name leaves the field as constructed
        assertEquals(Color.RED, read.color)
        // a non-object element of an array of objects becomes null
        assertEquals(listOf(1, null), read.inners.map { it?.x })
        // a key that only the superclass declares reaches the superclass's field
        assertEquals("read", read.baseName)
    }
}
