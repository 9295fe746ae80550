/* Hands the React context to PipController; there is no PiP native module. */
package ai.selravex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PipPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    PipController.reactContext = reactContext
    return emptyList()
  }
}
