/*
 * Drives picture-in-picture playback. requestPause sends the app-only "rnv_media_control"
 * broadcast that the video player and MainActivity's receiver listen for; onMediaControl hands
 * each such control on to JS as one "onPipMediaControl" device event. The React context comes
 * from PipPackage; before it exists nothing is sent to JS.
 */
package ai.selravex

import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap

object PipController {
  /** The video player's pause control type. */
  const val CONTROL_TYPE_PAUSE = 2

  var reactContext: ReactApplicationContext? = null

  fun requestPause(context: Context, reason: String) {
    val intent = Intent("rnv_media_control").apply {
      setPackage(context.packageName)
      putExtra("rnv_control_type", CONTROL_TYPE_PAUSE)
      putExtra("selravex_pip_control_reason", reason)
    }
    context.sendBroadcast(intent)
  }

  fun onMediaControl(controlType: Int, reason: String?) {
    reactContext?.emitDeviceEvent(
      "onPipMediaControl",
      ReadableMap(mapOf("controlType" to controlType, "reason" to reason)),
    )
  }
}
