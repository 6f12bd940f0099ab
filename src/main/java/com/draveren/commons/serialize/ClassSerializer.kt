/*
 * Base for serializers that write one object and read it back, creating empty instances through a
 * replaceable instanceFactory.
 */
package com.draveren.commons.serialize

import org.slf4j.Logger
import org.slf4j.LoggerFactory

sealed class ClassSerializer {

    private val log: Logger = LoggerFactory.getLogger(this::class.java)

    var instanceFactory: InstanceFactory = object : InstanceFactory {}

    abstract fun <T> deserialize(clazz: Class<T>): T?

    abstract fun serialize(obj: Any)

}
