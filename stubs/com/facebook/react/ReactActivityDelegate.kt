/*
 * Stand-in for React Native's ReactActivityDelegate. Starts the application's React host and
 * shows a plain root view naming the main component; there is no JS engine or renderer here.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

open class ReactActivityDelegate(
  private val activity: Activity,
  open val mainComponentName: String,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity.application as ReactApplication).reactHost.start()
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }

  open fun onDestroy() {}

  open fun onNewIntent(intent: Intent): Boolean = false
}
