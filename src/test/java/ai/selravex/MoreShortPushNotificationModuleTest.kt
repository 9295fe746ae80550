/*
 * Calls MoreShortPushNotificationModule.showCustomNotification as JS would and inspects what
 * Robolectric's NotificationManager then holds: the channel, title, text, tap intent and the
 * expanded custom view with its cover or scene icon. Before each test the activity is started so
 * the React host registers the module, and notification permission is granted unless the test
 * denies it. Answers come back through a blocking queue because the promise is settled on a worker
 * thread. A local HTTP server serves a cover image for the download case.
 */
package ai.selravex

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreShortPushNotificationModuleTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
  /**
   * This is set in the Before method of each test, after the host has started.
   */
  private lateinit var module: MoreShortPushNotificationModule

  @Before
  fun launch() {
    Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    module = app.reactHost.getNativeModule("MoreShortPushNotificationModule") as MoreShortPushNotificationModule
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  /** Calls the module as JS does and waits for what the promise gets. */
  private fun show(vararg payload: Pair<String, Any?>): Any {
    // resolve stores the resolved value, but reject stores only the error code, so a test compares
    // the result against either one.
    val answer = LinkedBlockingQueue<Any>()
    module.showCustomNotification(ReadableMap(mapOf(*payload)), object : Promise {
      override fun resolve(value: Any?) = answer.put(value)
      override fun reject(code: String, throwable: Throwable?) = answer.put(code)
    })
    return answer.poll(30, TimeUnit.SECONDS)
  }

  /**
   * Inflates the posted notification's expanded view into a throwaway FrameLayout so its child
   * views can be read.
   */
  private fun expanded(id: Int): View =
    shadowOf(notificationManager).getNotification(id).bigContentView.apply(app, FrameLayout(app))

  /**
   * Asserts the layout that has no cover, with the cover hidden and the scene icon shown. It
   * returns the resource id the icon's drawable was made from.
   */
  private fun sceneIcon(view: View): Int {
    assertEquals(View.GONE, view.requireViewById<View>(R.id.ms_push_cover).visibility)
    val icon = view.requireViewById<ImageView>(R.id.ms_push_scene_icon)
    assertEquals(View.VISIBLE, icon.visibility)
    return shadowOf(icon.drawable).createdFromResId
  }

  @Test
  fun grantedPostsOnPreviewChannelWithDeepLink() {
    val result = show(
      "notification_id" to "drama-7", "title" to "New episode", "intro" to "Watch now",
      "deep_link" to "selravex://drama/7", "business_scene" to "daily_sign_in",
    )
    assertEquals(true, result)
    // The id is the hash of notification_id with its sign bit cleared, so a negative hash still
    // gives a non-negative id.
    val id = "drama-7".hashCode() and Int.MAX_VALUE
    val notification = shadowOf(notificationManager).getNotification(id)
    assertEquals("moreshort_custom_push_preview", notification.channelId)
    assertEquals("New episode", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Watch now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(Intent.ACTION_VIEW, tap.action)
    assertEquals(Uri.parse("selravex://drama/7"), tap.data)
    // The daily_sign_in scene shows the coins icon.
    assertEquals(R.drawable.ms_push_icon_coins, sceneIcon(expanded(id)))
  }

  @Test
  fun fallbackKeysFillIntroButtonAndId() {
    // body stands in for intro, button_text for the button label, and business_id for the
    // notification id. The coupon_expire scene picks the coupon icon.
    show("body" to "From body", "button_text" to "Claim", "business_id" to "b1", "business_scene" to "coupon_expire")
    val id = "b1".hashCode() and Int.MAX_VALUE
    val notification = shadowOf(notificationManager).getNotification(id)
    assertEquals("From body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    val view = expanded(id)
    assertEquals("Claim", view.requireViewById<TextView>(R.id.ms_push_button).text.toString())
    assertEquals(R.drawable.ms_push_icon_coupon, sceneIcon(view))
  }

  @Test
  fun unknownSceneWithoutIdShowsEmptyCoverUnderFixedId() {
    assertEquals(true, show("business_scene" to "other", "image" to "not-a-url", "notification_id" to null))
    val view = expanded(43019)
    val cover = view.requireViewById<ImageView>(R.id.ms_push_cover)
    assertEquals(View.VISIBLE, cover.visibility)
    assertNull(cover.drawable)
    assertEquals(View.GONE, view.requireViewById<View>(R.id.ms_push_scene_icon).visibility)
  }

  @Test
  fun deniedResolvesFalseAfterCreatingChannel() {
    // If permission is denied, the promise resolves false and nothing is posted, but the channel
    // still exists, so it is created before the permission check stops the call.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(false, show("title" to "t"))
    assertNotNull(notificationManager.getNotificationChannel("moreshort_custom_push_preview"))
    assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
  }

  @Test
  fun wrongValueTypeRejects() {
    // A number where a string is expected makes getString throw, and the module answers with this
    // rejection code.
    assertEquals("CUSTOM_PUSH_NOTIFICATION_FAILED", show("title" to 5))
  }

  @Test
  fun invalidateEndsWorkerThread() {
    // The queue captures the thread that settles the promise. After invalidate, that thread must
    // end within five seconds.
    val worker = LinkedBlockingQueue<Thread>()
    module.showCustomNotification(ReadableMap(mapOf("title" to "t")), object : Promise {
      override fun resolve(value: Any?) = worker.put(Thread.currentThread())
      override fun reject(code: String, throwable: Throwable?) = worker.put(Thread.currentThread())
    })
    val thread = worker.poll(30, TimeUnit.SECONDS)
    module.invalidate()
    thread.join(5_000)
    assertFalse(thread.isAlive)
  }

  @Test
  fun characterMessageDownloadsCoverThroughRedirectElseLauncherIcon() {
    // The launcher PNG serves as a real image. The path is read relative to the working directory.
    val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
    // Port 0 lets the system pick a free port, which is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/") { exchange ->
      when (exchange.requestURI.path) {
        "/cover" -> exchange.responseHeaders.add("Location", "/cover.png").also { exchange.sendResponseHeaders(302, -1) }
        "/cover.png" -> exchange.sendResponseHeaders(200, png.size.toLong()).also { exchange.responseBody.write(png) }
        else -> exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
    try {
      val base = "http://localhost:${server.address.port}"
      // The character_message scene takes its image from image_url and shows it as the cover
      // instead of a scene icon.
      show("business_scene" to "character_message", "image_url" to "$base/cover", "notification_id" to "c")
      val view = expanded("c".hashCode() and Int.MAX_VALUE)
      assertEquals(View.GONE, view.requireViewById<View>(R.id.ms_push_scene_icon).visibility)
      val cover = view.requireViewById<ImageView>(R.id.ms_push_cover)
      assertEquals(View.VISIBLE, cover.visibility)
      val density = app.resources.displayMetrics.density
      val bitmap = (cover.drawable as android.graphics.drawable.BitmapDrawable).bitmap
      // The bitmap is scaled to 45 by 60 dp in pixels. At density 2, for example, that is 90 by
      // 120.
      assertEquals((45 * density).toInt() to (60 * density).toInt(), bitmap.width to bitmap.height)

      // A 404 for the image leaves no cover, so the launcher icon fills the scene icon slot
      // instead.
      show("business_scene" to "character_message", "image_url" to "$base/missing", "notification_id" to "m")
      assertEquals(R.mipmap.ic_launcher, sceneIcon(expanded("m".hashCode() and Int.MAX_VALUE)))
    } finally {
      // The server is stopped even when an assertion fails.
      server.stop(0)
    }
  }
}
