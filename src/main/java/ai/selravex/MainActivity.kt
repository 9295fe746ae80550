/*
 * Hosts the React Native root component "SelraVex" and, while the activity is alive, listens for
 * screen-off, screen-on, unlock and "rnv_media_control" broadcasts to drive PipController. The
 * receiver is registered in onCreate and unregistered in onDestroy. The flag
 * shouldKeepPipPausedAfterUnlock carries state from screen-off through screen-on to user-present,
 * so picture-in-picture playback is asked to pause again at each step until the device is
 * unlocked. Configuration, picture-in-picture, user-leave and focus callbacks are declared
 * external, so their bodies are native code bound at runtime.
 */
package ai.selravex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import cc.nativeguard.Loader

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  companion object {
    /**
     * Runs once when the class is first initialized, which is before any instance exists and so
     * before any external override below can be invoked.
     */
    init {
      Loader.load()
    }
  }

  override fun getMainComponentName(): String = "SelraVex"

  /**
   * Set only on screen-off during picture-in-picture and cleared only on ACTION_USER_PRESENT, so
   * every screen-on before unlock repeats the pause request.
   */
  private var shouldKeepPipPausedAfterUnlock = false

  private val screenStateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return
      when (intent.action) {
        Intent.ACTION_SCREEN_OFF -> {
          // Screen-off outside picture-in-picture leaves the flag unchanged, so a later screen-on
          // or unlock sends no pause request.
          if (isInPictureInPictureMode) {
            shouldKeepPipPausedAfterUnlock = true
            PipController.requestPause(this@MainActivity, "screenOff")
          }
        }
        Intent.ACTION_SCREEN_ON -> {
          if (shouldKeepPipPausedAfterUnlock) {
            PipController.requestPause(this@MainActivity, "screenOn")
          }
        }
        Intent.ACTION_USER_PRESENT -> {
          if (shouldKeepPipPausedAfterUnlock) {
            shouldKeepPipPausedAfterUnlock = false
            PipController.requestPause(this@MainActivity, "userPresent")
          }
        }
        "rnv_media_control" -> {
          // A missing control type arrives as 0, and a missing reason arrives as null.
          PipController.onMediaControl(
            intent.getIntExtra("rnv_control_type", 0),
            intent.getStringExtra("selravex_pip_control_reason")
          )
        }
      }
    }
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The default delegate receives mainComponentName and the fabricEnabled flag and is then
    // wrapped for Expo.
    return ReactActivityDelegateWrapper(
          this,
          true,
          DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ))
  }

  private fun applyDarkNavigationBar() {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightNavigationBars = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isNavigationBarContrastEnforced = false
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved view or fragment state is restored
    // when the activity is recreated.
    super.onCreate(null)
    applyDarkNavigationBar()
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_USER_PRESENT)
      addAction("rnv_media_control")
    }
    // With RECEIVER_NOT_EXPORTED the system screen and unlock broadcasts still arrive, but
    // "rnv_media_control" is only accepted from this app.
    ContextCompat.registerReceiver(
      this,
      screenStateReceiver,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun onDestroy() {
    // Pairs with the registration in onCreate; a second unregister for the same receiver would
    // throw.
    unregisterReceiver(screenStateReceiver)
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    // Runs before super so getIntent() returns the newest launch intent, such as one opened from a
    // notification deep link.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  external override fun onConfigurationChanged(newConfig: Configuration)

  external override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration)

  public external override fun onUserLeaveHint()

  external override fun onWindowFocusChanged(hasFocus: Boolean)
}
