/*
 * Saves one object as pretty-printed JSON at filePath and restores it by reflection. Reading
 * parses the file into a JsonObject and takes an empty instance from instanceFactory. It then sets
 * each declared field whose name matches a key, sending unmatched keys to a pass over the
 * superclass on the same instance. parse converts each value, leaving arrays as lists and nested
 * objects as JsonObjects for the caller to finish. fieldFilters and classFilters affect writing
 * only.
 */
package com.draveren.commons.serialize

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonElement
import java.lang.reflect.Array
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Reads objects from and writes them to a JSON file at [filePath].
 * Fields and classes matching any of the registered filters are skipped when serializing.
 */
open class JsonSerializer(var filePath: String) : ClassSerializer() {

    /**
     * The strategy reads both filter lists on every call, so filters added after construction
     * still apply.
     */
    private val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return fieldFilters.firstOrNull { it.invoke(f.declaringClass, f.declaredClass, f.name) } != null
        }
        override fun shouldSkipClass(clazz: Class<*>): Boolean {
            return classFilters.firstOrNull { it.invoke(clazz) } != null
        }
    }).setPrettyPrinting().create()

    /**
     * Each filter receives the declaring class, the field's declared type and its name; any true
     * result drops the field.
     */
    val fieldFilters = mutableListOf<(clazz: Class<*>, type: Class<*>, field: String) -> Boolean>()
    val classFilters = mutableListOf<(clazz: Class<*>) -> Boolean>()

    /**
     * A missing file, JSON null or empty document falls through to a fresh instance; a top-level
     * array or primitive makes asJsonObject throw.
     */
    override fun <T> deserialize(clazz: Class<T>): T? {
        if (Files.exists(Paths.get(filePath))) {
            Files.newBufferedReader(Paths.get(filePath)).use { reader ->
                gson.fromJson(reader, JsonElement::class.java)?.takeUnless { it.isJsonNull }?.asJsonObject
            }?.let {
                // This return exits the whole method because let is inline.
                return deserialize(clazz, it)
            }
        }
        return instanceFactory.createInstance(clazz)
    }

    /**
     * The superclass pass hands in the existing instance so inherited fields land on one object; a
     * null instance is returned untouched.
     */
    private fun <T> deserialize(clazz: Class<T>, obj: JsonObject, instance: T? = instanceFactory.createInstance(clazz)): T? {
        instance?.let {
            // Only fields declared on clazz itself are candidates; inherited ones are reached
            // through the superclass pass.
            val fields = clazz.declaredFields.filter { isDeserializable(it) }
            obj.entrySet().forEach { (jsonKey, jsonElement) ->
                val field = fields.firstOrNull { it.name == jsonKey }
                if (field == null) {
                    // unknown key: try the fields declared by the superclass
                    if (clazz.superclass != null && clazz.superclass != Object::class.java)
                        // The whole object is applied again to the superclass once per unmatched
                        // key. Example: B extends A, and A declares x; for {"x":1,"y":2}, key x
                        // triggers the A pass, which sets x, and y is set on B.
                        deserialize(clazz.superclass, obj, instance)
                    return@forEach
                }
                // Required to write private fields, including Kotlin property backing fields.
                field.isAccessible = true

                if (field.type.isEnum) {
                    // Constants are matched by toString() against the JSON string; no match leaves
                    // the field unchanged.
                    field.set(instance, field.type.enumConstants.firstOrNull { it.toString() == jsonElement.asString } ?: return@forEach)
                } else
                    parse(field.type, jsonElement).let {
                        if (field.type.isArray && it is List<*>) {
                            // The List from parse is copied into an array of the component type;
                            // Array.set unboxes values for primitive arrays such as int[].
                            val arr = Array.newInstance(field.type.componentType, it.size)
                            it.forEachIndexed { index, value ->
                                Array.set(arr, index, value)
                            }
                            field.set(instance, arr)
                        } else if (it is JsonObject) {
                            // Nested objects get a new instance of the field's declared type.
                            // A type with no instance to fill leaves the field null.
                            field.set(instance, deserialize(field.type, it))
                        } else {
                            field.set(instance, it)
                        }
                    }
            }
        }
        return instance
    }

    private fun parse(type: Class<*>, element: JsonElement): Any? {
        // Arrays dispatch on their component type name, and each branch lists the boxed and
        // primitive names, e.g. java.lang.Integer and int.
        when (if (type.isArray) type.componentType.typeName else type.typeName) {
            Byte::class.javaObjectType.typeName, Byte::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                // Example: an int[] field with [1,2] yields a List of two Integer values.
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asByte
            Short::class.javaObjectType.typeName, Short::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asShort
            Int::class.javaObjectType.typeName, Int::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asInt
            Long::class.javaObjectType.typeName, Long::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asLong
            Float::class.javaObjectType.typeName, Float::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asFloat
            Double::class.javaObjectType.typeName, Double::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asDouble
            Boolean::class.javaObjectType.typeName, Boolean::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asBoolean
            String::class.java.typeName -> return if (element.isJsonArray) {
                val componentType = type.componentType
                val values = mutableListOf<Any?>()
                element.asJsonArray.forEach { values.add(parse(componentType, it)) }
                values
            } else element.asString
            else -> {
                if (element.isJsonArray) {
                    // Nested arrays land here: for int[][] the component type is int[], and Gson
                    // reads each inner JSON array as int[].
                    val componentType = type.componentType
                    val values = mutableListOf<Any?>()
                    element.asJsonArray.forEach {
                        if (it is JsonObject) {
                            // Objects become new instances; other elements are read with Gson, null where it can't.
                            values.add(deserialize(componentType, it))
                        } else values.add(runCatching { gson.fromJson(it, componentType) }.getOrNull())
                    }
                    return values
                } else if (element.isJsonObject) {
                    // Left unparsed so the caller can build an instance of the field's declared
                    // type.
                    return element.asJsonObject
                } else {
                    // Other types, such as char, are read as Gson writes them; null where Gson can't.
                    return runCatching { gson.fromJson(element, type) }.getOrNull()
                }
            }
        }
    }

    fun isDeserializable(prop: Field): Boolean {
        // isAssignableFrom is true when the field type is Collection, Map or a supertype such as
        // Object; List or HashMap fields fail the typeParameters check instead, as those raw
        // classes declare type variables.
        return !Modifier.isTransient(prop.modifiers) && !prop.type.isAssignableFrom(Collection::class.java) && !prop.type.isAssignableFrom(Map::class.java) && prop.type.typeParameters.isEmpty()
    }

    override fun serialize(obj: Any) {
        val path = Paths.get(filePath)
        // createFile throws if the parent directory is missing; the writer's default options then
        // truncate any existing file, so earlier content is replaced.
        if (!Files.exists(path)) {
            Files.createFile(path)
        }
        Files.newBufferedWriter(path).use {
            gson.toJson(obj, it)
        }
    }
}
