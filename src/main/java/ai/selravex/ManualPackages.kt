/*
 * Packages that MainApplication adds by hand whose native modules are not part of this source,
 * and that nothing here calls; each creates no modules.
 */
package ai.selravex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class NoModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    emptyList()
}

class AdvertisingIdPackage : NoModulePackage()

class NoScreenshotsPackage : NoModulePackage()

class StarLinkPayPackage : NoModulePackage()

class ScreenBrightnessPackage : NoModulePackage()

class VideoCachePackage : NoModulePackage()

class SystemUiPackage : NoModulePackage()

class CustomerServicePackage : NoModulePackage()

class WidgetPinPackage : NoModulePackage()
