/*
 * Checks what creating the service does with the status answer. An active account with an unseen
 * date stores the configuration, its date and the alwaysDefaultCover flag, and offers a session. A
 * closed account, no answer, or a configuration unavailable on Android Auto clears the stored data
 * and leaves no session.
 */
package com.zenrano.alternativeradio.service

import android.content.Intent
import android.service.media.MediaBrowserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : ServiceTest() {

  @Test
  fun activeAccountWithNewDateStoresConfigurationAndGivesSession() {
    val config = config(alwaysDefaultCover = "YES")
    val date = serve(config)
    val service = start()
    assertEquals(config, prefs().getString("AAconfig", null))
    assertEquals(date, prefs().getString("AAdateDerniereMaj", null))
    assertTrue(prefs().getBoolean("AAalwaysDefaultCover", false))
    assertTrue(connect(service).isConnected)
  }

  @Test
  fun closedAccountNoAnswerOrUnavailableClearsStoredDataAndBuildsNoSession() {
    for ((status, available) in listOf("desactivee" to true, "deleted" to true, "terminee" to true, "none" to true, "active" to false)) {
      prefs().edit().putString("AAconfig", config()).putString("AAdateDerniereMaj", "old").commit()
      serve(config(available = available), status)
      // For "none", every request then gets a 404, so Api yields "{}" for the status.
      if (status == "none") answers.clear()
      val service = start()
      assertEquals(status, "{}", prefs().getString("AAconfig", null))
      assertEquals(status, "", prefs().getString("AAdateDerniereMaj", null))
      // Without a session, a legacy browser is refused, a removed task stops the service and destroy ends it.
      assertNull(status, service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
      service.onTaskRemoved(null)
      assertTrue(status, shadowOf(service).isStoppedBySelf)
      service.onDestroy()
    }
  }

  @Test
  fun sameDateAgainRequestsNoNewConfiguration() {
    serve(config())
    // The second service meets the date stored by the first, so it asks only for the status.
    start().onDestroy()
    requests.clear()
    start()
    assertEquals(listOf("status"), requests)
  }
}
