/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture settings. */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
