/*
 * Gives the application a context whose font scale is fixed at 1, so the React layout keeps its
 * size whatever the system font size.
 */
package ai.selravex

import android.content.Context
import android.content.res.Configuration

object DisplayUtils {
  fun getConfigurationContext(base: Context): Context {
    val configuration = Configuration(base.resources.configuration)
    configuration.fontScale = 1f
    return base.createConfigurationContext(configuration)
  }
}
