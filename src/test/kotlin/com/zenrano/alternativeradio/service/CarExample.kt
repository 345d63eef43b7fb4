/*
 * Plays every radio against the real API as a car would and prints what each one shows, asserting
 * nothing beyond the waits. It does not extend ServiceTest, so no local stub answers and the
 * service is destroyed by hand.
 */
package com.zenrano.alternativeradio.service

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does the car's part against the API at api_url (stubs/api_server.py): `mvn test -Dtest=CarExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CarExample {

  @Test
  fun drive() {
    val service = create(PlaybackService::class.java)
    val browser = connect(service)
    val root = browser.getLibraryRoot(null).await().value!!
    val radios = browser.getChildren(root.mediaId, 0, 100, null).await().value!!
    println("Radios: " + radios.joinToString { "${it.mediaId} ${it.mediaMetadata.title}" })
    for (radio in radios) {
      play(browser, radio.mediaId)
      browser.play()
      // An artist marks the titration as applied; 20 seconds leaves room for a live server.
      waitFor(20) { browser.currentMediaItem?.mediaMetadata?.artist != null }
      val shown = browser.currentMediaItem!!.mediaMetadata
      val stream = session(service).player.currentMediaItem!!.localConfiguration!!.uri
      val artwork = shown.artworkUri ?: "${shown.artworkData!!.size} bytes of bundled art"
      println("${radio.mediaMetadata.title} ($stream): ${shown.title} / ${shown.artist} / ${shown.subtitle}, artwork $artwork")
    }
    service.onDestroy()
  }
}
