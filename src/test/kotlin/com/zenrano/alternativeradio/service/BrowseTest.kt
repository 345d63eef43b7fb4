/*
 * Checks the browse path end to end: the root lists both configured radios by name, an unknown id
 * adds nothing, and a known id plays its stream and records its id and cover.
 */
package com.zenrano.alternativeradio.service

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : ServiceTest() {

  @Test
  fun browserListsRadiosAndPlaysTheOneChosenByItsId() {
    serve(config())
    val service = start()
    val browser = connect(service)
    val root = browser.getLibraryRoot(null).await().value!!
    val radios = browser.getChildren(root.mediaId, 0, 10, null).await().value!!
    assertEquals(listOf("Radio Un", "Radio Deux"), radios.map { it.mediaMetadata.title.toString() })

    val player = session(service).player
    // Radio 9 is not configured, so onAddMediaItems fails and the player stays empty.
    play(browser, "9")
    idle()
    assertEquals(0, player.mediaItemCount)

    play(browser, "2")
    idle()
    assertEquals(Uri.parse("http://localhost/2.mp3"), player.currentMediaItem!!.localConfiguration!!.uri)
    assertEquals("2", prefs().getString("AAcurrentRadio", null))
    assertEquals("http://localhost/cover-2.png", prefs().getString("AAdefaultCover", null))
  }
}
