/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. It hands application events on to the
 * registered Expo modules' listeners; no Expo module is present here, so there are none.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
