/*
 * Harness for the service tests: top-level helpers play the part of Android and Android Auto under
 * Robolectric, and ServiceTest runs a JDK HttpServer on the api_url port so Api reaches canned
 * answers. A test calls serve first, because creating the service already reads status and
 * configuration. It then calls start, which keeps the service for teardown, and then connect and
 * play. Robolectric's main looper runs only when idled, so every wait spins it.
 */
package com.zenrano.alternativeradio.service

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionToken
import androidx.preference.PreferenceManager
import com.google.common.util.concurrent.ListenableFuture
import com.sun.net.httpserver.HttpServer
import com.zenrano.alternativeradio.R
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

//
// What Android and Android Auto do with the service
// -------------------
fun app() = RuntimeEnvironment.getApplication()

fun prefs() = PreferenceManager.getDefaultSharedPreferences(app())

/**
 * Runs every due main-looper task, including the callbacks Api posts from its threads.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds: the polling Timer runs in real time. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
  // The condition is checked after each idle, so one that is already met returns without sleeping.
  val end = System.currentTimeMillis() + seconds * 1000
  idle()
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(50)
    idle()
  }
}

fun <T> ListenableFuture<T>.await(): T {
  // get runs only once the future is done, so it never blocks the main thread that delivers the
  // result.
  waitFor { isDone }
  return get()
}

fun <T : PlaybackService> create(service: Class<T>): T = Robolectric.buildService(service).create().get().also { idle() }

/** Connects a MediaBrowser to the manifest's component, as Android Auto does. */
fun connect(service: PlaybackService): MediaBrowser {
  val component = ComponentName(app(), PlaybackService::class.java)
  // The bind is routed to this instance, so the browser reaches the test's service rather than a
  // new one.
  shadowOf(app()).setComponentNameAndServiceForBindService(
      component, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
  return MediaBrowser.Builder(app(), SessionToken(app(), component)).buildAsync().await()
}

/** Chooses a radio by its media id alone, as Android Auto does. */
fun play(browser: MediaBrowser, radioId: String) = browser.setMediaItem(MediaItem.Builder().setMediaId(radioId).build())

/**
 * A made-up controller is enough to fetch the session; !! fails when the service built none.
 */
fun session(service: PlaybackService): MediaSession =
    service.onGetSession(MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle()))!!

/**
 * The tests' radio API on the api_url port: answers "path?query" from [answers], 404 otherwise,
 * once its latch in [gates], if any, is counted down.
 */
abstract class ServiceTest {
  val answers = ConcurrentHashMap<String, String>()
  val requests = CopyOnWriteArrayList<String>()
  val gates = ConcurrentHashMap<String, CountDownLatch>()
  private val services = mutableListOf<PlaybackService>()
  private lateinit var server: HttpServer
  private var dates = 0

  @Before
  fun startApi() {
    server = HttpServer.create(InetSocketAddress("localhost", URI(app().getString(R.string.api_url)).port), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.toString().removePrefix("/")
      // Recorded before the gate, so a test sees a request arrive while its answer is held. A gate
      // that is never counted down still lets the request through after 5 seconds.
      requests += path
      gates[path]?.await(5, TimeUnit.SECONDS)
      val body = answers[path]?.toByteArray()
      // A length of -1 means no body, so a missing answer is a bare 404 and Api returns null.
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    server.start()
  }

  /** Media3 allows one live session per id: each service's session is released. */
  @After
  fun stop() {
    // runCatching keeps one failing teardown from skipping the others or the server stop.
    services.forEach { runCatching { it.onDestroy() } }
    server.stop(0)
  }

  fun <T : PlaybackService> start(service: Class<T>): T = create(service).also { services += it }

  fun start() = start(PlaybackService::class.java)

  fun config(alwaysDefaultCover: String = "NO", cover: String = "http://localhost/cover-1.png", available: Boolean = true) =
      """{"availableOnAndroidAuto":$available,"onglets":[""" +
          """{"id":"1","name":"Radio Un","url":"http://localhost/1.mp3","cover":"$cover","alwaysDefaultCover":"$alwaysDefaultCover"},""" +
          """{"id":"2","name":"Radio Deux","url":"http://localhost/2.mp3","cover":"http://localhost/cover-2.png","alwaysDefaultCover":"NO"}]}"""

  /** Serves the status with a date never served before, and the configuration; returns the date. */
  fun serve(config: String, status: String = "active"): String {
    // The counter gives each serve a new date, so the service always sees an update.
    val date = "2026-12-0${++dates}"
    answers["status"] = """{"status":"$status","date":"$date"}"""
    answers["configuration"] = config
    return date
  }

  fun titration(title: String, artist: String, image: String? = null) =
      """{"results":{"title":"$title","artist":"$artist","image":${image?.let { "\"$it\"" }}}}"""
}
