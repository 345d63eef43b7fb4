/*
 * Calls the radio platform's HTTP API at the api_url resource, one GET per request, and copies the
 * configuration, titration and cover answers into default SharedPreferences, where the browse
 * callback and the service read them. checkStatus and getConfiguration block their caller.
 * Titration and cover each run on a fresh thread and post their callback to the main thread.
 */
package com.zenrano.alternativeradio.service

import android.content.Context
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.UiThreadUtil
import com.zenrano.alternativeradio.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

//
// API DE LA PLATEFORME RADIO
// -------------------
object Api {

  /**
   * GET <api_url><path>. Null when there is no connection or the server answers an error status.
   */
  private fun get(context: Context, path: String): String? =
      try {
        // The path is appended verbatim, so query values must be encoded first; a malformed URL or
        // any I/O failure lands in the catch and gives null.
        val connection = URL(context.getString(R.string.api_url) + path).openConnection() as HttpURLConnection
        try {
          // Only 200 counts; any other status, even another 2xx, gives null.
          if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().readText() else null
        } finally {
          connection.disconnect()
        }
      } catch (e: Exception) {
        null
      }

  private fun save(context: Context, key: String, value: String) =
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()

  private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

  /**
   * {"status": "...", "date": "..."}, or "{}" when there is no usable answer.
   */
  fun checkStatus(context: Context): String = get(context, "status") ?: "{}"

  /**
   * Stores the configuration under "AAconfig"; null, and nothing stored, when there is no answer.
   */
  fun getConfiguration(context: Context): String? =
      get(context, "configuration")?.also { save(context, "AAconfig", it) }

  /**
   * Looks the titration up off the main thread, stores {"results": {"title", "artist", "image"}}
   * under "AAtitration" and calls back on the main thread.
   */
  fun getTitration(context: Context, radioId: String, callback: () -> Unit) {
    Thread {
      get(context, "titration?radio=" + encode(radioId))?.let { save(context, "AAtitration", it) }
      // Runs even when the request failed, and then the earlier AAtitration stays in place.
      UiThreadUtil.runOnUiThread { callback() }
    }.start()
  }

  /**
   * Looks the cover up off the main thread, stores it under "AAcurrentCover" and calls back on the
   * main thread with its URL, or "" when there is none.
   */
  fun getCover(context: Context, radioId: String, title: String, artist: String, callback: (String) -> Unit) {
    Thread {
      val cover = get(context, "cover?radio=${encode(radioId)}&title=${encode(title)}&artist=${encode(artist)}") ?: ""
      // The empty string is stored too, so a failed lookup never leaves an earlier track's cover
      // behind.
      save(context, "AAcurrentCover", cover)
      UiThreadUtil.runOnUiThread { callback(cover) }
    }.start()
  }
}
