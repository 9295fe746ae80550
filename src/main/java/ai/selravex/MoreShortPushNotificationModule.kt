/*
 * Native module that posts a custom-layout notification described by a JS payload.
 * showCustomNotification reads the payload on a background thread, trying fallback keys for each
 * field, and calls showNotification. That method creates the channel, checks permission, builds
 * the collapsed and expanded RemoteViews through buildRemoteViews, and posts the notification with
 * a tap intent that opens MainActivity. Cover images come from downloadBitmap, which follows
 * redirects by hand, and are cropped into a rounded card by prepareCoverBitmap. The promise
 * resolves true when the notification is posted, resolves false when notification permission is
 * missing, and rejects on any thrown error.
 */
package ai.selravex

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class MoreShortPushNotificationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * One worker thread keeps the network and bitmap work off the calling thread and handles
   * requests one at a time, in order.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val tag = "MoreShortPush"

  override fun getName(): String = "MoreShortPushNotificationModule"

  override fun invalidate() {
    super.invalidate()
    executor.shutdown()
  }

  @ReactMethod
  fun showCustomNotification(payload: ReadableMap, promise: Promise) {
    executor.execute {
      try {
        // For each field the keys are tried in order and the first one that is present and not
        // null wins, even if it is an empty string. For example, "body" is used only when "intro"
        // is absent or null.
        val title = payload.getOptionalString("title") ?: "MoreShort"
        val intro = payload.getOptionalString("intro")
          ?: payload.getOptionalString("body")
          ?: ""
        val jumpButtonText = payload.getOptionalString("jump_button_text")
          ?: payload.getOptionalString("button_text")
          ?: payload.getOptionalString("buttonText")
          ?: "View Now"
        val imageUrl = payload.getOptionalString("image")
          ?: payload.getOptionalString("image_url")
          ?: payload.getOptionalString("imageUrl")
        val businessScene = payload.getOptionalString("business_scene")
        val deepLink = payload.getOptionalString("deep_link")
        // Left null when none of the three keys is present; showNotification then uses its fixed
        // fallback id.
        val notificationId = payload.getOptionalString("notification_id")
          ?: payload.getOptionalString("business_id")
          ?: payload.getOptionalString("character_id")
        Log.d(
          tag,
          "showCustomNotification imageUrl=$imageUrl businessScene=$businessScene",
        )

        promise.resolve(
          showNotification(title, intro, jumpButtonText, imageUrl, businessScene, deepLink, notificationId)
        )
      } catch (t: Throwable) {
        promise.reject("CUSTOM_PUSH_NOTIFICATION_FAILED", t)
      }
    }
  }

  private fun showNotification(
    title: String,
    intro: String,
    jumpButtonText: String,
    imageUrl: String?,
    businessScene: String?,
    deepLink: String?,
    rawNotificationId: String?,
  ): Boolean {
    val notificationManager =
      reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channelId = "moreshort_custom_push_preview"
    // A non-blank id is hashed and its sign bit is cleared, so a hash of -5 becomes 2147483643. A
    // blank or missing id falls back to 43019, so such notifications replace one another. The same
    // number is also the PendingIntent request code.
    val notificationId = rawNotificationId?.takeIf { it.isNotBlank() }?.hashCode()?.and(Int.MAX_VALUE) ?: 43019

    // Runs on every call; recreating an existing channel id does not raise its importance again.
    notificationManager.createNotificationChannel(
      NotificationChannel(
        channelId,
        "MoreShort Custom Preview",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      },
    )

    // The channel is created before this check. On Android 13 and later, a missing
    // POST_NOTIFICATIONS permission resolves false instead of throwing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }

    // Each layout is built by its own call, so the cover image can be downloaded once per layout.
    val collapsedViews = buildRemoteViews(
      R.layout.ms_push_remote_collapsed,
      title,
      intro,
      jumpButtonText,
      imageUrl,
      businessScene,
    )
    val expandedViews = buildRemoteViews(
      R.layout.ms_push_remote_expanded,
      title,
      intro,
      jumpButtonText,
      imageUrl,
      businessScene,
    )

    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it the intent
    // through onNewIntent. A non-blank deep link becomes ACTION_VIEW data.
    val intent = Intent(reactContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      if (!deepLink.isNullOrBlank()) {
        action = Intent.ACTION_VIEW
        data = Uri.parse(deepLink)
      }
    }
    // FLAG_UPDATE_CURRENT makes a repost with the same id replace the data of the earlier
    // PendingIntent.
    val pendingIntent = PendingIntent.getActivity(
      reactContext,
      notificationId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or immutablePendingIntentFlag(),
    )

    val notification = Notification.Builder(reactContext, channelId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(intro)
      .setContentIntent(pendingIntent)
      .setCustomContentView(collapsedViews)
      .setCustomBigContentView(expandedViews)
      .setStyle(Notification.DecoratedCustomViewStyle())
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setPriority(Notification.PRIORITY_HIGH)
      .setAutoCancel(true)
      .build()

    // Posting with an id that is already shown replaces that notification.
    notificationManager.notify(notificationId, notification)
    return true
  }

  private fun buildRemoteViews(
    layoutId: Int,
    title: String,
    intro: String,
    jumpButtonText: String,
    imageUrl: String?,
    businessScene: String?,
  ): RemoteViews {
    val views = RemoteViews(reactContext.packageName, layoutId)
    views.setTextViewText(R.id.ms_push_title, title)
    views.setTextViewText(R.id.ms_push_intro, intro)
    // Only the expanded layout gets the button text.
    if (layoutId == R.layout.ms_push_remote_expanded) {
      views.setTextViewText(R.id.ms_push_button, jumpButtonText)
    }

    // With character_message and a downloaded image, the cover is shown. Any known scene otherwise
    // shows its local icon, so character_message falls back to the launcher icon when the download
    // fails. An unknown scene shows the cover, filled with the image only if one downloads.
    val isCharacterMessage = businessScene == "character_message"
    val sceneIconRes = getLocalSceneIconRes(businessScene)
    val bitmap = if (isCharacterMessage) downloadBitmap(imageUrl) else null
    if (isCharacterMessage && bitmap != null) {
      views.setViewVisibility(R.id.ms_push_cover, View.VISIBLE)
      views.setViewVisibility(R.id.ms_push_scene_icon, View.GONE)
      views.setImageViewBitmap(R.id.ms_push_cover, prepareCoverBitmap(bitmap))
    } else if (sceneIconRes != null) {
      views.setViewVisibility(R.id.ms_push_cover, View.GONE)
      views.setViewVisibility(R.id.ms_push_scene_icon, View.VISIBLE)
      views.setImageViewResource(R.id.ms_push_scene_icon, sceneIconRes)
    } else {
      views.setViewVisibility(R.id.ms_push_cover, View.VISIBLE)
      views.setViewVisibility(R.id.ms_push_scene_icon, View.GONE)
      downloadBitmap(imageUrl)?.let {
        views.setImageViewBitmap(R.id.ms_push_cover, prepareCoverBitmap(it))
      }
    }
    return views
  }

  /**
   * Crops to a 45x60 dp card. The larger ratio makes the image cover the card: a 1000x1000 source
   * at density 2 gives a 90x120 target and scale 0.12, so the image is 120x120 and dx=-15 trims 15
   * px from each side. The 6 px radius is not density-scaled and is capped at half the shorter
   * side.
   */
  private fun prepareCoverBitmap(source: Bitmap): Bitmap {
    val density = reactContext.resources.displayMetrics.density
    val width = (45f * density).toInt()
    val height = (60f * density).toInt()
    val radiusPx = 6f.coerceAtMost(minOf(width, height) / 2f)
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
    val dx = (width - source.width * scale) / 2f
    val dy = (height - source.height * scale) / 2f
    val matrix = Matrix().apply {
      setScale(scale, scale)
      postTranslate(dx, dy)
    }
    shader.setLocalMatrix(matrix)
    paint.shader = shader
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radiusPx, radiusPx, paint)
    return output
  }

  private fun getLocalSceneIconRes(businessScene: String?): Int? {
    return when (businessScene) {
      "character_message" -> R.mipmap.ic_launcher
      "daily_sign_in" -> R.drawable.ms_push_icon_coins
      "coupon_expire" -> R.drawable.ms_push_icon_coupon
      else -> null
    }
  }

  private fun downloadBitmap(imageUrl: String?): Bitmap? {
    // Only values starting with "http" are fetched, which includes https.
    if (imageUrl.isNullOrBlank() || !imageUrl.startsWith("http")) return null
    var currentUrl = imageUrl
    return try {
      // Makes up to five requests. A 3xx response resolves Location against the current URL, so
      // relative targets work, and return@repeat moves on to the next request. The plain returns
      // leave downloadBitmap because repeat is inline. A sixth hop is never tried, and the result
      // is then null.
      repeat(5) {
        val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
          connectTimeout = 5000
          readTimeout = 5000
          instanceFollowRedirects = false
          setRequestProperty("User-Agent", "MoreShort-Android")
          setRequestProperty("Accept", "image/*")
        }
        val responseCode = connection.responseCode
        if (responseCode in 300..399) {
          val location = connection.getHeaderField("Location")
          connection.disconnect()
          if (location.isNullOrBlank()) {
            Log.w(tag, "cover download missing redirect location: $currentUrl")
            return null
          }
          currentUrl = URL(URL(currentUrl), location).toString()
          return@repeat
        }
        // Any status outside 2xx and 3xx ends the download with null.
        if (responseCode !in 200..299) {
          Log.w(tag, "cover download failed http=$responseCode url=$currentUrl")
          connection.disconnect()
          return null
        }
        // decodeStream returns null for data it cannot decode, and that null is returned as is.
        val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        connection.disconnect()
        if (bitmap == null) {
          Log.w(tag, "cover decode failed url=$currentUrl")
        } else {
          Log.d(tag, "cover download success ${bitmap.width}x${bitmap.height} url=$currentUrl")
        }
        return bitmap
      }
      null
    } catch (t: Throwable) {
      Log.w(tag, "cover download exception url=$imageUrl", t)
      null
    }
  }

  private fun ReadableMap.getOptionalString(key: String): String? {
    // Treats both an absent key and a JSON null as null.
    return if (hasKey(key) && !isNull(key)) getString(key) else null
  }

  private fun immutablePendingIntentFlag(): Int {
    // The immutable flag stops the system or other apps from filling in extra fields of the tap
    // intent.
    return PendingIntent.FLAG_IMMUTABLE
  }
}
