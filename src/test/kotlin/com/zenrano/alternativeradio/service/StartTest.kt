package com.zenrano.alternativeradio.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J1: account status and configuration sync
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
      if (status == "none") answers.clear()
      val service = start()
      assertEquals(status, "{}", prefs().getString("AAconfig", null))
      assertEquals(status, "", prefs().getString("AAdateDerniereMaj", null))
      assertThrows(status, UninitializedPropertyAccessException::class.java) { session(service) }
    }
  }

  @Test
  fun sameDateAgainRequestsNoNewConfiguration() {
    serve(config())
    start().onDestroy()
    requests.clear()
    start()
    assertEquals(listOf("status"), requests)
  }
}
