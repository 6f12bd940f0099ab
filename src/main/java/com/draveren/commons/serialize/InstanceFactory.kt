/*
 * Builds instances through a class's no-argument constructor, returning null when that throws an
 * exception.
 */
package com.draveren.commons.serialize

interface InstanceFactory {

    fun <T> createInstance(clazz: Class<T>): T? {
        return try {
            clazz.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            null
        }
    }
}
