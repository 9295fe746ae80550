/* Registers MoreShortPushNotificationModule with the React host. */
package ai.selravex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MoreShortPushNotificationPackage : ReactPackage {
  /**
   * Each call builds one new MoreShortPushNotificationModule bound to the given context, so a host
   * that starts only once holds one module.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MoreShortPushNotificationModule(reactContext))
}
