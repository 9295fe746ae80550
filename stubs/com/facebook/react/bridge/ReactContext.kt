/*
 * Stand-in for React Native's ReactContext. There is no JS here, so a device event is logged
 * under the tag "ReactNativeJS" instead of being sent to JS.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.util.Log

open class ReactContext(base: Context) : ContextWrapper(base) {
  fun emitDeviceEvent(eventName: String, data: Any?) {
    Log.i("ReactNativeJS", "$eventName $data")
  }
}
