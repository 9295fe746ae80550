/* Stand-in for React Native's NativeModule: a native object that JS reaches by name. */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** Called once when the React context that created this module is torn down, e.g. on reload. */
  fun invalidate() {}
}
