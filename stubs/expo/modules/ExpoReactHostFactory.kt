/* Stand-in for Expo's ExpoReactHostFactory: builds the React host from the package list. */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    useDevSupport: Boolean,
  ): ReactHost = ReactHost(context, packageList)
}
