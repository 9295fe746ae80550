/*
 * Stand-in for React Native's ReadableMap, backed by a plain map of JSON values; a Kotlin null is
 * a JSON null. getString of a value that is not a string throws, as the real map does.
 */
package com.facebook.react.bridge

class ReadableMap(private val values: Map<String, Any?>) {
  fun hasKey(name: String): Boolean = values.containsKey(name)

  fun isNull(name: String): Boolean = values[name] == null

  fun getString(name: String): String? = values[name] as String?

  override fun toString(): String = values.toString()
}
