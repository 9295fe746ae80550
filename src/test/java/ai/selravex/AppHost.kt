/*
 * The app's start in its host. Robolectric plays Android: it creates MainApplication from the
 * manifest and launches MainActivity, then this run does what the system, JS and the user would,
 * printing each result. It asserts nothing and is not a test; see README.md for the command.
 */
package ai.selravex

import android.Manifest
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppHost {
  @Test
  fun run() {
    // Robolectric builds the application from the manifest, so the cast holds as long as that
    // class is MainApplication or a subclass of it.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // Running create, start and resume lets ReactActivity's onCreate build its delegate, and the
    // delegate's onCreate starts the React host. The module names below are filled only after this
    // line.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    val activity = controller.get()
    println("1. main component: ${activity.reactActivityDelegate.mainComponentName}")
    println("   native modules: ${app.reactHost.moduleNames}")

    // The screen broadcasts below give JS events only while the activity is in picture-in-picture,
    // so PiP is entered first.
    activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    println("2. in picture-in-picture: ${activity.isInPictureInPictureMode}")
    // SCREEN_ON comes twice. Per MainActivityTest, the screen-on after USER_PRESENT logs nothing,
    // so the last line shows that the pause chain has ended.
    for (action in listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON)) {
      // The log is cleared before each action, so each printed line holds only that action's
      // events, which the ReactContext stub logs under ReactNativeJS.
      ShadowLog.clear()
      app.sendBroadcast(Intent(action))
      // Idling the main looper delivers the queued broadcast, so its receivers run before the log
      // is read.
      shadowOf(Looper.getMainLooper()).idle()
      println("   $action -> ${ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }}")
    }

    val properties = Properties()
    // The payload property names a properties file. If the property is unset or empty, the payload
    // stays empty.
    System.getProperty("payload")?.takeIf { it.isNotEmpty() }?.let { path -> File(path).reader().use(properties::load) }
    // An empty value becomes null, so a key written with no value reaches the module as a JSON
    // null.
    val payload = properties.stringPropertyNames().associateWith { key -> properties.getProperty(key).ifEmpty { null } }
    if (System.getProperty("notifications") == "denied") {
      shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    } else {
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    val module = app.reactHost.getNativeModule("MoreShortPushNotificationModule") as MoreShortPushNotificationModule
    // The promise is settled on a worker thread, so the answer is handed back through a blocking
    // queue. poll gives null if nothing arrives within 30 seconds.
    val answer = LinkedBlockingQueue<String>()
    module.showCustomNotification(ReadableMap(payload), object : Promise {
      override fun resolve(value: Any?) = answer.put("resolved $value")
      override fun reject(code: String, throwable: Throwable?) = answer.put("rejected $code: ${throwable?.message}")
    })
    println("3. payload $payload: ${answer.poll(30, TimeUnit.SECONDS)}")
    // Only the first active notification is shown. A denied permission or a rejection leaves none,
    // and the run stops there.
    val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.firstOrNull()
    if (posted == null) {
      println("   no notification posted")
      return
    }
    val notification = posted.notification
    // savedIntent is the intent wrapped inside the PendingIntent, which is what a tap would send.
    val tap = shadowOf(notification.contentIntent).savedIntent
    println("   notification id=${posted.id} channel=${notification.channelId}")
    println("   title=${notification.extras.getCharSequence("android.title")} text=${notification.extras.getCharSequence("android.text")}")
    println("   content intent action=${tap.action} data=${tap.data}")

    // This delivers the tap intent to the running activity through onNewIntent, as a tap on the
    // notification would.
    controller.newIntent(tap)
    println("4. after tap: action=${activity.intent.action} data=${activity.intent.data}")
  }
}
