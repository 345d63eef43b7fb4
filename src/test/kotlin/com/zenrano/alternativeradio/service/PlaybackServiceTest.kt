/*
 * Drives PlaybackService through a connected MediaBrowser against the stub API and checks what the
 * car sees. It covers titration metadata arriving after a radio is picked, and the artwork chosen
 * among radio cover, titration image, cover lookup and bundled bytes. It also covers stopping on
 * task removal, teardown on destroy, and the fallback notification when a foreground start is
 * refused.
 */
package com.zenrano.alternativeradio.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Gives a known backStackedActivity so tests can compare it with the session activity and the
 * notification's content intent.
 */
class BackStackedService : PlaybackService() {
  override val backStackedActivity: PendingIntent
    get() = PendingIntent.getActivity(this, 1, Intent("back"), PendingIntent.FLAG_IMMUTABLE)
}

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest : ServiceTest() {

  @Test
  fun pollShowsTheTitrationAndARadioChangeRebuildsIt() {
    serve(config())
    answers["titration?radio=1"] = titration("Song", "Band", "http://localhost/song.jpg")
    answers["titration?radio=2"] = answers["titration?radio=1"]!!
    val browser = connect(start())
    // Holding the first titration answer lets the test see the item before its metadata.
    val gate = CountDownLatch(1).also { gates["titration?radio=1"] = it }
    play(browser, "1")
    // The main thread goes on while the titration request waits for its answer.
    waitFor { "titration?radio=1" in requests }
    assertNull(browser.currentMediaItem!!.mediaMetadata.artist)
    gate.countDown()
    waitFor { browser.currentMediaItem!!.mediaMetadata.artist != null }
    val metadata = browser.currentMediaItem!!.mediaMetadata
    assertEquals(listOf("Song", "Band", "Band"), listOf(metadata.title, metadata.artist, metadata.subtitle).map { it.toString() })

    play(browser, "2")
    // Written after the switch, this stale cover must be replaced by the empty string once radio
    // 2's titration shows.
    prefs().edit().putString("AAcurrentCover", "stale").commit()
    waitFor(20) { browser.currentMediaItem!!.mediaMetadata.title.toString() == "Song" }
    assertEquals("", prefs().getString("AAcurrentCover", null))
  }

  @Test
  fun coverRules() {
    val image = "http://localhost/image.jpg"
    val found = "http://localhost/found.jpg"
    val cover = "http://localhost/cover-1.png"
    // alwaysDefaultCover, radio cover, titration image, cover API answer: expected artwork (null: bundled bytes)
    for ((always, radioCover, titrationImage, coverAnswer, artwork) in listOf(
        listOf("YES", cover, image, found, cover),
        listOf("YES", "", image, found, null),
        listOf("NO", cover, image, found, image),
        listOf("NO", cover, null, found, found),
        listOf("NO", cover, null, "", cover),
        listOf("NO", "", null, "", null))) {
      serve(config(always!!, radioCover!!))
      answers["titration?radio=1"] = titration("Song", "Band", titrationImage)
      answers["cover?radio=1&title=Song&artist=Band"] = coverAnswer!!
      val service = start()
      val browser = connect(service)
      play(browser, "1")
      waitFor { browser.currentMediaItem!!.mediaMetadata.artist != null }
      val metadata = browser.currentMediaItem!!.mediaMetadata
      assertEquals(artwork?.let { Uri.parse(it) }, metadata.artworkUri)
      assertEquals(artwork == null, metadata.artworkData?.isNotEmpty() ?: false)
      // Released per row because the next row's service needs the same session id free.
      browser.release()
      service.onDestroy()
    }
  }

  @Test
  fun taskRemovedStopsTheServiceUnlessItPlaysAnItem() {
    serve(config())
    val idleService = start()
    // Playing with no item chosen leaves nothing playing, so removing the task stops the service.
    connect(idleService).play()
    idle()
    idleService.onTaskRemoved(null)
    assertTrue(shadowOf(idleService).isStoppedBySelf)
    idleService.onDestroy()

    val service = start()
    val browser = connect(service)
    play(browser, "1")
    browser.play()
    idle()
    // A playing item keeps the service alive; once paused, the same call stops it.
    service.onTaskRemoved(null)
    assertFalse(shadowOf(service).isStoppedBySelf)
    browser.pause()
    idle()
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun destroySwitchesTheSessionActivityAndReleasesSessionPlayerAndPolling() {
    serve(config())
    val service = start(BackStackedService::class.java)
    val session = session(service)
    // The private timer is read by reflection so the test can check later that destroy cancelled
    // it.
    val timer = PlaybackService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service) as Timer
    val controller = MediaController.Builder(app(), session.token).buildAsync().await()
    service.onDestroy()
    idle()
    assertEquals(service.backStackedActivity, session.sessionActivity)
    assertFalse(controller.isConnected)
    assertTrue((session.player as ExoPlayer).isReleased)
    // With a fresh task, schedule throws IllegalStateException only when the timer is cancelled or
    // its thread has ended.
    assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }
  }

  @Test
  fun answersThatComeAfterDestroyAreLeftUnused() {
    serve(config())
    answers["cover?radio=1&title=Song&artist=Band"] = "http://localhost/found.jpg"
    // request that waits, preference that stores its answer, titration image
    for ((waiting, stored, image) in listOf(
        listOf("titration?radio=1", "AAtitration", "http://localhost/song.jpg"),
        listOf("cover?radio=1&title=Song&artist=Band", "AAcurrentCover", null))) {
      answers["titration?radio=1"] = titration("Song", "Band", image)
      prefs().edit().remove(stored).commit()
      // Each row holds one request at the stub until the service is destroyed, then lets it
      // through.
      val gate = CountDownLatch(1).also { gates[waiting!!] = it }
      val service = start()
      play(connect(service), "1")
      waitFor { waiting in requests }
      service.onDestroy()
      idle()
      gate.countDown()
      // Api still stores the late answer. The sleep and idle then let any late callback reach the
      // destroyed service, and the test passes only if none throws.
      waitFor { prefs().getString(stored, null) == answers[waiting] }
      Thread.sleep(200)
      idle()
      gates.clear()
      requests.clear()
    }
  }

  @Test
  fun foregroundStartNotAllowedPostsTheNotificationOnlyWithPermission() {
    serve(config())
    val service = start(BackStackedService::class.java)
    // Invoked by reflection, as the system would when a foreground start is refused.
    val notAllowed = MediaSessionService::class.java.getDeclaredMethod("onForegroundServiceStartNotAllowedException")
        .apply { isAccessible = true }
    val notifications = shadowOf(app().getSystemService(NotificationManager::class.java))
    notAllowed.invoke(service)
    idle()
    assertNull(notifications.getNotification(148357))

    // With the permission, the same call creates one channel and posts a notification that opens
    // the back-stacked activity.
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    notAllowed.invoke(service)
    idle()
    assertEquals(1, notifications.notificationChannels.size)
    assertEquals(service.backStackedActivity, notifications.getNotification(148357).contentIntent)
  }
}
