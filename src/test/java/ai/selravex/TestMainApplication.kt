/*
 * The installed app as Robolectric runs it. On a device the package installer sets
 * nativeLibraryDir before the app starts; Robolectric leaves it null, so it is set here to the
 * device's first ABI, and MainApplication then runs unchanged.
 */
package ai.selravex

import android.os.Build

class TestMainApplication : MainApplication() {
  override fun onCreate() {
    if (applicationInfo.nativeLibraryDir == null) {
      applicationInfo.nativeLibraryDir = "${applicationInfo.dataDir}/lib/${Build.SUPPORTED_ABIS.first()}"
    }
    super.onCreate()
  }
}
