/*
 * Checks MainActivity and MainApplication under Robolectric: how the React host is built, which
 * delegate the activity serves, how long the media-control receiver lives, the picture-in-picture
 * pause chain, intent handling and the native-library path fix. Each test reads its result from
 * ShadowLog, where the ReactContext stub logs device events under ReactNativeJS. It idles the main
 * looper first, so any broadcast it sent has been delivered.
 */
package ai.selravex

import android.app.PictureInPictureParams
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.core.view.WindowCompat
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * A getter reads the application again on each access, so every test sees the application
   * Robolectric created for that test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()

  /**
   * Sends an app-only broadcast with optional extras and idles the main looper so the receivers
   * run. It returns only the JS event messages logged since the log was cleared.
   */
  private fun broadcast(action: String, extras: Intent.() -> Unit = {}): List<String> {
    ShadowLog.clear()
    app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }
  }

  /**
   * controlType 2 is PipController.CONTROL_TYPE_PAUSE. The text is how the stub's ReadableMap
   * prints its map.
   */
  private fun pause(reason: String) = "onPipMediaControl {controlType=2, reason=$reason}"

  @Test
  fun appStartBuildsHostLazilyFromElevenPackages() {
    // Kotlin stores a by-lazy property's Lazy in the field reactHost$delegate. Reading that field
    // shows the host is not built at application start.
    val lazyHost = ReflectionHelpers.getField<Lazy<*>>(app, "reactHost\$delegate")
    assertFalse(lazyHost.isInitialized())
    // This first access builds the host.
    assertEquals(11, app.reactHost.packages.size)
    launch()
    assertTrue(app.reactHost.getNativeModule("MoreShortPushNotificationModule") is MoreShortPushNotificationModule)

    // The release level is set to CANARY before onCreate runs again, so STABLE afterwards proves
    // that onCreate writes it rather than keeping the earlier value.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    app.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
  }

  @Test
  fun launchServesComponentThroughExpoWrapperAndPairsReceiver() {
    val controller = launch()
    val activity = controller.get()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("SelraVex", wrapper.mainComponentName)
    assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightNavigationBars)
    assertFalse(activity.window.isNavigationBarContrastEnforced)

    // While the activity runs, one broadcast gives exactly one event, so one receiver is
    // registered. After destroy it gives none, so the receiver is unregistered with the activity.
    assertEquals(1, broadcast("rnv_media_control").size)
    controller.pause().stop().destroy()
    assertEquals(emptyList<String>(), broadcast("rnv_media_control"))
  }

  @Test
  fun pipPauseChainRepeatsUntilUnlock() {
    val activity = launch().get()
    assertEquals(emptyList<String>(), broadcast(Intent.ACTION_SCREEN_OFF) + broadcast(Intent.ACTION_SCREEN_ON))

    activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    // In picture-in-picture, screen-off, screen-on and user-present each send one pause with its
    // own reason. A screen-on after user-present sends nothing, so the chain ends at unlock.
    assertEquals(listOf(pause("screenOff")), broadcast(Intent.ACTION_SCREEN_OFF))
    assertEquals(listOf(pause("screenOn")), broadcast(Intent.ACTION_SCREEN_ON))
    assertEquals(listOf(pause("userPresent")), broadcast(Intent.ACTION_USER_PRESENT))
    assertEquals(emptyList<String>(), broadcast(Intent.ACTION_SCREEN_ON))
  }

  @Test
  fun mediaControlReachesJsWithTypeAndReason() {
    launch()
    val withExtras = broadcast("rnv_media_control") {
      putExtra("rnv_control_type", 5)
      putExtra("selravex_pip_control_reason", "button")
    }
    // The control type and reason come from the extras. Without extras they default to 0 and null,
    // as the next line shows.
    assertEquals(listOf("onPipMediaControl {controlType=5, reason=button}"), withExtras)
    assertEquals(listOf("onPipMediaControl {controlType=0, reason=null}"), broadcast("rnv_media_control"))
  }

  @Test
  fun newIntentBecomesActivityIntent() {
    val controller = launch()
    val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("selravex://drama/7"))
    // newIntent must replace the activity's intent, so the later intent reads see the deep link
    // and not the launch intent.
    controller.newIntent(deepLink)
    assertEquals(deepLink, controller.get().intent)
  }

  @Test
  fun abiMismatchPrependsApkLibPaths() {
    // The device's only ABI is forced to x86_64, while the APK holds libraries only under
    // lib/arm64-v8a. An empty zip entry is enough for that.
    ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
    val apk = File.createTempFile("base", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("lib/arm64-v8a/libapp.so")) }
    app.applicationInfo.sourceDir = apk.path
    // With the installed libraries in an arm64 directory, onCreate logs the mismatch and counts
    // the one APK library path it put in front.
    app.applicationInfo.nativeLibraryDir = "/data/app/lib/arm64"
    ShadowLog.clear()
    app.onCreate()
    assertEquals(
      listOf("installed abi=arm64-v8a, preferred=x86_64, prepended 1 apk so paths"),
      ShadowLog.getLogsForTag("SoLoaderAbiFix").map { it.msg },
    )

    // Once the directory matches the preferred x86_64 ABI, onCreate logs nothing under
    // SoLoaderAbiFix.
    app.applicationInfo.nativeLibraryDir = "/data/app/lib/x86_64"
    ShadowLog.clear()
    app.onCreate()
    assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("SoLoaderAbiFix"))
  }
}
