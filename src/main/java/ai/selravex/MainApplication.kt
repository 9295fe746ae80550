/*
 * Prepares the app process: it wraps the base context, initializes SoLoader, and can add an
 * APK-backed library source for the installed ABI. In debug new-architecture builds it sets the
 * React Native release level, then hands the lifecycle to Expo. The React host is built lazily on
 * first read of reactHost, from the autolinked packages plus the ones added by hand, with dev
 * support off. Inside onCreate, SoLoader.init must run before installInstalledAbiSoSource, because
 * prependSoSource changes the sources that init set up.
 */
package ai.selravex

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log

import cc.nativeguard.Loader

import com.coocoo.ads.CcAdsPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.DirectApkSoSource
import com.facebook.soloader.SoLoader

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.io.File
import java.io.IOException

open class MainApplication : Application(), ReactApplication {
  private companion object {
    init {
      Loader.load()
    }

    const val TAG_SO_LOADER_FIX = "SoLoaderAbiFix"
  }

  /**
   * Built once on first read; each add extends the list returned by PackageList, so a package that
   * is also autolinked would appear twice.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here, for example:
          add(CcAdsPackage())
          add(AdvertisingIdPackage())
          add(NoScreenshotsPackage())
          add(StarLinkPayPackage())
          add(ScreenBrightnessPackage())
          add(VideoCachePackage())
          add(MoreShortPushNotificationPackage())
          add(SystemUiPackage())
          add(PipPackage())
          add(CustomerServicePackage())
          add(WidgetPinPackage())
        },
      useDevSupport = false,
    )
  }

  // Lets SoLoader load libraries of the installed ABI straight from the APKs
  // when it differs from the device's preferred ABI.
  private fun installInstalledAbiSoSource() {
    // The last segment of nativeLibraryDir names the installed ABI. Only "arm" and "arm64" are
    // renamed to the folder names used inside APKs, for example .../lib/arm64 becomes arm64-v8a,
    // and any other name passes through unchanged.
    val nativeLibDir = applicationInfo.nativeLibraryDir ?: return
    val installedAbi = File(nativeLibDir).name
      .let { if (it == "arm") "armeabi-v7a" else it }
      .let { if (it == "arm64") "arm64-v8a" else it }
    // Returns without change when the name is empty or already equals the device's first supported
    // ABI, so the extra source is added only on a mismatch.
    if (installedAbi.isEmpty() || Build.SUPPORTED_ABIS.firstOrNull() == installedAbi) return

    // A linked set keeps the base APK ahead of the splits and drops repeated paths; "!/lib/<abi>"
    // points at the lib folder inside each APK archive.
    val soPaths = linkedSetOf<String>()
    applicationInfo.sourceDir?.let { soPaths.add("$it!/lib/$installedAbi") }
    applicationInfo.splitSourceDirs?.forEach { split ->
      soPaths.add("$split!/lib/$installedAbi")
    }
    if (soPaths.isEmpty()) return

    try {
      // Prepended so these APK paths are searched before the sources SoLoader.init registered.
      SoLoader.prependSoSource(DirectApkSoSource(soPaths))
      Log.i(
        TAG_SO_LOADER_FIX,
        "installed abi=$installedAbi, preferred=${Build.SUPPORTED_ABIS.firstOrNull()}, prepended ${soPaths.size} apk so paths"
      )
    } catch (e: IOException) {
      // A failure is only logged, and SoLoader stays as init left it.
      Log.w(TAG_SO_LOADER_FIX, "failed to prepend DirectApkSoSource", e)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(DisplayUtils.getConfigurationContext(base))
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    installInstalledAbiSoSource()
    // Only in debug builds with the new architecture; the string is uppercased to match a
    // ReleaseLevel constant, and any unknown value falls back to STABLE.
    if (BuildConfig.DEBUG && BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.releaseLevel = try {
        ReleaseLevel.valueOf(BuildConfig.REACT_NATIVE_RELEASE_LEVEL.uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    }
    // Expo's application-create hook runs last, after SoLoader and the release level are set.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
