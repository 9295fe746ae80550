/* Stand-in for React Native's DefaultReactActivityDelegate. */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is only stored here, whereas React Native's class returns it from isFabricEnabled.
 */
open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
