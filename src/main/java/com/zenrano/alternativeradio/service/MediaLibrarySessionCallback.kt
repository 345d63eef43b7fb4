/*
 * Serves Android Auto a one-level tree: a browsable root whose playable children are the radios of
 * the configuration stored under AAconfig. The configuration is reread on every call, so a new one
 * shows at once. A controller picks a radio by media id alone, and onAddMediaItems swaps in the
 * full item with its stream and records the choice for the titration polling.
 */
package com.zenrano.alternativeradio.service

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.preference.PreferenceManager
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.zenrano.alternativeradio.MainApplication
import org.json.JSONObject

//
// NAVIGATION ANDROID AUTO
// -------------------
class MediaLibrarySessionCallback : MediaLibrarySession.Callback {

  companion object {
    private const val ROOT_ID = "root"
  }

  /**
   * One playable item per tab of the stored configuration; its URI is the radio's stream.
   */
  private fun radios(): List<MediaItem> {
    // With nothing stored, "{}" has no onglets array, so the list is empty.
    val config = PreferenceManager
        .getDefaultSharedPreferences(MainApplication.getContext())
        .getString("AAconfig", "{}") ?: "{}"
    val onglets = JSONObject(config).optJSONArray("onglets") ?: return emptyList()
    // Tabs keep the array's order; one lacking id, url or name makes getString throw and fails the
    // whole list.
    return (0 until onglets.length()).map { i ->
      val onglet = onglets.getJSONObject(i)
      MediaItem.Builder()
          .setMediaId(onglet.getString("id"))
          .setUri(onglet.getString("url"))
          .setMediaMetadata(
              MediaMetadata.Builder()
                  .setTitle(onglet.getString("name"))
                  .setArtworkUri(onglet.optString("cover").takeIf { it != "" }?.let { Uri.parse(it) })
                  .setIsBrowsable(false)
                  .setIsPlayable(true)
                  .build())
          .build()
    }
  }

  override fun onGetLibraryRoot(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      params: LibraryParams?
  ): ListenableFuture<LibraryResult<MediaItem>> {
    val root = MediaItem.Builder()
        .setMediaId(ROOT_ID)
        .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build())
        .build()
    return Futures.immediateFuture(LibraryResult.ofItem(root, params))
  }

  override fun onGetChildren(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      parentId: String,
      page: Int,
      pageSize: Int,
      params: LibraryParams?
  ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
    // Radios are leaves, so only the root has children.
    if (parentId != ROOT_ID) {
      return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
    }
    // page and pageSize are ignored: every call returns the full list.
    return Futures.immediateFuture(LibraryResult.ofItemList(radios(), params))
  }

  /**
   * A controller chooses a radio by its media id alone; the radio is recorded for the titration
   * polling. An unknown id fails.
   */
  override fun onAddMediaItems(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: MutableList<MediaItem>
  ): ListenableFuture<MutableList<MediaItem>> {
    val radios = radios()
    val edit = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit()
    val playable = mediaItems.map { item ->
      // An item that has its stream already, such as the titration's update of the current one,
      // stays as it is.
      if (item.localConfiguration != null) return@map item
      // This return leaves the whole method, not just the lambda. One unknown id fails the
      // request, and puts made for earlier items are dropped because apply is never reached. For
      // ids 2 then 9, nothing is recorded and nothing is added.
      val radio = radios.find { it.mediaId == item.mediaId }
          ?: return Futures.immediateFailedFuture(IllegalArgumentException("Unknown radio " + item.mediaId))
      // With several items, the last one's id and artwork are kept.
      edit.putString("AAcurrentRadio", radio.mediaId)
      edit.putString("AAdefaultCover", radio.mediaMetadata.artworkUri?.toString() ?: "")
      radio
    }
    edit.apply()
    return Futures.immediateFuture(playable.toMutableList())
  }
}
