/*
 * Stand-in for React Native's ReactHost. On start it creates one ReactApplicationContext and the
 * native modules of each package, once, and serves the modules by name. No JS runs here.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  private val modules = linkedMapOf<String, NativeModule>()

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.getName()] = it }
    currentReactContext = reactContext
  }

  val moduleNames: Set<String> get() = modules.keys

  fun getNativeModule(name: String): NativeModule? = modules[name]
}
