package com.zenrano.alternativeradio.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.UiThreadUtil
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.zenrano.alternativeradio.MainApplication
import com.zenrano.alternativeradio.R
import java.io.ByteArrayOutputStream
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

//
// CLASS(Media3)
// -------------------
open class PlaybackService : MediaLibraryService() {

  private lateinit var mediaLibrarySession: MediaLibrarySession
  /**
   * This first Timer is never scheduled; onSuccess cancels it and installs the polling Timer.
   */
  private var timer: Timer = Timer()

  /**
   * Subclasses can override this to supply their own library callback.
   */
  protected open fun createLibrarySessionCallback(): MediaLibrarySession.Callback = MediaLibrarySessionCallback()

  companion object {
    private const val CHANNEL_ID = "android_auto_rk_channel"
    private const val NOTIFICATION_ID = 148357
  }

  //
  // MOBILE
  // -------------------
  private fun dateDerniereMaj() =
      PreferenceManager
          .getDefaultSharedPreferences(MainApplication.getContext())
          .getString("AAdateDerniereMaj", "") ?: ""
  /**
   * Returns "{}" when no config is stored, which onCreate treats as not available.
   */
  private fun config() =
      PreferenceManager
          .getDefaultSharedPreferences(MainApplication.getContext())
          .getString("AAconfig", "{}") ?: "{}"
  /**
   * These are the defaults that dateDerniereMaj() and config() fall back to, so the next onCreate
   * with a non-empty server date fetches the config again.
   */
  private fun cleanAASharedPref() {
    val settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
    val edit = settings.edit()
    edit.putString("AAdateDerniereMaj", "")
    edit.putString("AAconfig", "{}")
    edit.apply()
  }

  //
  // CYCLE DE VIE DU SERVICE
  // -------------------
  override fun onCreate() {
    super.onCreate()
    var statusApi:String? = null
    runBlocking(Dispatchers.IO) {
      statusApi = Api.checkStatus(applicationContext)
    }
    // A "{}" status means no usable answer and is treated like a disabled account.
    if (statusApi != "{}") {
      val status = JSONObject(statusApi).getString("status")
      val date = JSONObject(statusApi).getString("date")
      if (status == "desactivee" || status == "deleted"  || status == "terminee") {
        // Si elle est désactivée. on efface les données sauvegardées (on ne se soucie pas du reste)
        cleanAASharedPref()
      } else {
        // On vérifie que notre sauvegarde est à la bonne date
        // si les dates sont différentes on lance une autre requete à l'API pour synchroniser notre sauvegarde
        if (dateDerniereMaj() != date) {
          // on sauvegarde la date de la dernière MaJ config (coté serveur)
          var settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
          // The date is stored before the configuration is fetched, so a fetch that fails is not
          // retried until the server date changes again.
          val edit = settings.edit()
          edit.putString("AAdateDerniereMaj", date)
          edit.apply()
          // ici on va recevoir la clef alwaysDefaultCover
          var configApi:String? = null
          runBlocking(Dispatchers.IO) {
            configApi = Api.getConfiguration(applicationContext)
          }
          try {
            // Only the first tab's key is read. A null or malformed response lands in the catch
            // and keeps the previous flag.
            val alwaysDefaultCover = JSONObject(configApi).getJSONArray("onglets").getJSONObject(0).getString("alwaysDefaultCover")
            // The flag is true only for the exact string "YES".
            edit.putBoolean("AAalwaysDefaultCover", alwaysDefaultCover == "YES")
            edit.apply()
          } catch (e:Exception) {
            // JSON null ; c'est pas normal !!
          }
        }

        // Créé et initialise l'objet MediaLibrarySession et attache un player
        val json = JSONObject(config())
        // The session, player and titration are set up only when a stored config exists and allows
        // Android Auto; otherwise the stored values are reset.
        if (json.toString() == "{}" || !json.getBoolean("availableOnAndroidAuto")) {
          cleanAASharedPref()
        } else {
          initializeSessionAndPlayer()

          // Titration
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Titration polling runs only on API 28 and above; older devices get the session
            // without title updates.
            initializeTitration()
          }

          // Initialise et attache un MediaSessionServiceListener ->
          // oblige les apps à s'exécuter en tant que services de premier plan ->
          // requis sur Android 12 (OBLIGATOIRE)
          setListener(MediaSessionServiceListener())
        }
      }
    } else {
      cleanAASharedPref()
    }
  }

  /**
   * Every controller gets the same session. It exists only if onCreate built it; otherwise the
   * controller is refused.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
    return if (::mediaLibrarySession.isInitialized) mediaLibrarySession else null
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    val player = if (::mediaLibrarySession.isInitialized) mediaLibrarySession.player else null
    // The service stays alive after the task is swiped away only while it has a player that is set
    // to play and has at least one item.
    if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
      stopSelf()
    }
  }

  override fun onDestroy() {
    // Only a session that onCreate built is released.
    if (::mediaLibrarySession.isInitialized) {
      // The session activity is switched to the back-stacked intent before release, when a
      // subclass provides one.
      val sessionActivity = backStackedActivity
      if (sessionActivity != null) {
        mediaLibrarySession.setSessionActivity(sessionActivity)
      }
      // The session is released before the player it wraps.
      mediaLibrarySession.release()
      mediaLibrarySession.player.release()
    }
    clearListener()
    // Stops the titration polling so no task touches the released session or player.
    timer.cancel()
    timer.purge()
    super.onDestroy()
  }

  private fun initializeSessionAndPlayer() {

    // Lets stream URLs redirect between http and https.
    val httpDataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)

    val mediaSourceFactory: MediaSource.Factory = ProgressiveMediaSource.Factory(httpDataSourceFactory)

    val player =
        ExoPlayer.Builder(this, mediaSourceFactory)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .build()
    // Logs player events to logcat.
    player.addAnalyticsListener(EventLogger())

    // Construire un MediaLibrarySession en utilisant le rappel du MediaLibrarySession
    val builder =
        MediaLibrarySession.Builder(this, player, createLibrarySessionCallback())

    // Configurer l'activité de la session (identique à ci-dessus)
    val sessionActivity = singleTopActivity
    if (sessionActivity != null) {
      builder.setSessionActivity(sessionActivity)
    }
    mediaLibrarySession = builder.build()
  }

  /**
   * Returns "" when nothing is stored or the field is JSON null. For example,
   * {"results":{"title":null}} gives "" for "title", because getString turns null into the text
   * "null".
   */
  fun titration(field: String) : String {
    var settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
    val json = JSONObject(settings.getString("AAtitration", "{}") ?: "{}")
    return if(json.toString() != "{}" && json.getJSONObject("results").getString(field) != "null") {
      json.getJSONObject("results").getString(field)
    } else {
      ""
    }
  }

  /**
   * "0" means no radio is selected; the polling loop skips its work in that case.
   */
  fun currentRadio() = PreferenceManager
      .getDefaultSharedPreferences(MainApplication.getContext())
      .getString("AAcurrentRadio", "0") ?: "0"

  fun cleanCover() {
    var settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
    val edit = settings.edit()
    edit.putString("AAcurrentCover", "")
    edit.apply()
  }

  fun cleanTitration() {
    var settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext())
    val edit = settings.edit()
    edit.putString("AAtitration", "{}")
    edit.apply()
  }

  fun defaultCover() = PreferenceManager
      .getDefaultSharedPreferences(MainApplication.getContext())
      .getString("AAdefaultCover", "") ?: ""

  fun alwaysDefaultCover() = PreferenceManager
      .getDefaultSharedPreferences(MainApplication.getContext())
      .getBoolean("AAalwaysDefaultCover", false)

  //
  // TITRATION
  // -------------------
  private fun initializeTitration() {

    // Création du controleur et timer...
    val sessionToken = mediaLibrarySession.token

    val controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()

    Futures.addCallback(controllerFuture,
        object : FutureCallback<MediaController> {
          override fun onSuccess(controller: MediaController) {
            try {
              // A cancelled Timer cannot be scheduled again, so a new one is created below instead
              // of reusing the old one.
              timer.cancel()
              timer.purge()
            } catch (e:Exception){
            }

            var radioIdDisplayed = ""//RadioId déjà affiché
            var titleDisplayed = ""//Titre déjà affiché
            var artistDisplayed = ""//Artiste déjà affiché

            timer = Timer()
            // The first poll runs after 1 s, then every 15 s at a fixed rate.
            timer.scheduleAtFixedRate(object : TimerTask() {
              // Opérations à effectuer lorsque le chronomètre se déclenche
              override fun run() {
                // The controller was built on the main thread, so it must be used there; the
                // titration request below runs off the main thread and calls back on it.
                UiThreadUtil.runOnUiThread(Runnable {
                  if (controller.currentMediaItem != null && currentRadio() != "0") {//on ne le fait que s'il y a un titre qui joue
                        // A radio change clears the remembered title and artist, so the first poll
                        // on the new radio always rebuilds the metadata, even if the title
                        // matches.
                        if (currentRadio() != radioIdDisplayed) {
                          radioIdDisplayed = currentRadio()
                          titleDisplayed = ""
                          artistDisplayed = ""
                          // Réinitialisation d'une éventuelle-tit' précédente
                          cleanTitration()          // supprime le titre mémorisé dans les préférences AA
                          cleanCover()              // RAZ la cover mémorisé dans les préférences AA
                        }
                        // appel API Titration
                        Api.getTitration(applicationContext, currentRadio()) {//synchronisation
                          // The session may have been released while the request ran.
                          if (controller.currentMediaItem == null) return@getTitration

                          // Si pas le même titre
                          if (titration("title") != titleDisplayed || titration("artist") != artistDisplayed) {
                            cleanCover()
                            titleDisplayed = titration("title")
                            artistDisplayed = titration("artist")
                            // Construit les métadonnées du titre
                            val metadata = MediaMetadata.Builder()
                                .setTitle(titleDisplayed)
                                .setArtist(artistDisplayed)
                                .setSubtitle(artistDisplayed)

                            // Si forçage cover...
                            if (alwaysDefaultCover()) {
                              if (defaultCover() != "") {
                                metadata
                                    .setArtworkUri(Uri.parse(defaultCover()))
                              } else {
                                val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_cover)
                                val stream = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                val byteArray:ByteArray = stream.toByteArray()
                                metadata
                                    .setArtworkData(byteArray)
                              }
                              // il faut remplacer le mediaItem par celui ayant les infos de la Cover par défaut
                              controller.replaceMediaItem(
                                  controller.currentMediaItemIndex,
                                  controller.currentMediaItem!!.buildUpon().setMediaMetadata(metadata.build()).build()
                              )
                            } else {
                              // Sinon, on traite la demande api manuellement...
                              if (titration("image") != "") {
                                // si pochette dans titration, on la prend...
                                metadata
                                    .setArtworkUri(Uri.parse(titration("image")))
                                // on remplace le mediaItem par celui ayant la pochette de la titration
                                controller.replaceMediaItem(
                                    controller.currentMediaItemIndex,
                                    controller.currentMediaItem!!.buildUpon().setMediaMetadata(metadata.build()).build()
                                )
                              } else {
                                // appel API Cover
                                Api.getCover(applicationContext, currentRadio(), titleDisplayed, artistDisplayed) { cover ->
                                  // The session may have been released while the request ran.
                                  if (controller.currentMediaItem == null) return@getCover
                                  if (cover != "") {
                                    metadata
                                        .setArtworkUri(Uri.parse(cover))
                                  } else {
                                    // on ajoute la cover par défaut si pas de pochette
                                    if (defaultCover() != "") {
                                      metadata
                                          .setArtworkUri(Uri.parse(defaultCover()))
                                    } else {
                                      val bitmap: Bitmap =
                                          BitmapFactory.decodeResource(resources, R.drawable.default_cover)
                                      val stream = ByteArrayOutputStream()
                                      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                      val byteArray: ByteArray = stream.toByteArray()
                                      metadata
                                          .setArtworkData(byteArray)
                                    }
                                  }
                                  // on remplace le mediaItem par celui ayant les infos de la pochette
                                  controller.replaceMediaItem(
                                      controller.currentMediaItemIndex,
                                      controller.currentMediaItem!!.buildUpon()
                                          .setMediaMetadata(metadata.build()).build()
                                  )
                                }
                              }
                            }
                          }
                        }
                      }
                })
              }
            }, 1000, 15000)//15 s entre les synchronisations de titre/pochette
          }

          // On failure no controller exists, so titles and covers are never updated.
          override fun onFailure(t: Throwable) {
          }
        }, this.mainExecutor
    )
  }

  /*
   * Crée un canal de notification s'il n'existe pas encore.
   */
  private fun ensureNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
    // The channel is created only once; an existing channel keeps its name and importance.
    if (notificationManagerCompat.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }

    val channel =
        NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
    notificationManagerCompat.createNotificationChannel(channel)
  }

  /**
   * Null by default; a subclass overrides it to give the session an activity to launch.
   */
  open val singleTopActivity: PendingIntent?
    get() = null

  open val backStackedActivity: PendingIntent?
    get() = null

  private inner class MediaSessionServiceListener : MediaSessionService.Listener {
    /**
     * Pour éviter que la notification ne s'affiche pas lorsque:
     *
     * - L'application cible Android 12+ (API level 31+). - l'app reçoit la commande de lecteur
     * `play()` de l'une des manières suivantes :
     * - Depuis l'extérieur de l'app alors que l'application se trouve en arrière-plan (la limite
     * s'applique également lorsque l'appelant est une application système).
     * - A partir d'un widget.
     *
     * Pour en savoir plus sur l'heure de début de l'application en arrière-plan, consultez la page
     * https://developer.android.com/guide/components/fgs#background-start-restrictions.
     *
     * Pour contourner cette limite, vous devrez peut-être demander à l'application de s'afficher
     * le premier plan dans certains scénarios. Demandez à l'application de se faire passer au
     * premier plan pour relancer l'activité sur l'écran :
     *
     * - À partir d'une intention en tant que premier plan du même groupe de tâches. - En tant que
     * notification d'intention.
     */
    override fun onForegroundServiceStartNotAllowedException() {
      // On Android 13 and above, without the notification permission, nothing is posted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          this@PlaybackService.checkSelfPermission(
              Manifest.permission.POST_NOTIFICATIONS
          ) !=
          PackageManager.PERMISSION_GRANTED
      ) {
        // Notification erreur fusionnée
        return
      }
      val notificationManagerCompat = NotificationManagerCompat.from(this@PlaybackService)
      ensureNotificationChannel(notificationManagerCompat)
      val builder =
          NotificationCompat.Builder(this@PlaybackService, CHANNEL_ID)
              .setSmallIcon(R.drawable.media3_notification_small_icon)
              .setContentTitle(getString(R.string.notification_content_title))
              .setStyle(
                  NotificationCompat.BigTextStyle()
                      .bigText(getString(R.string.notification_content_text))
              )
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setAutoCancel(true)
      // Tapping the notification opens the back-stacked activity when a subclass provides one.
      val pendingIntent: PendingIntent? = backStackedActivity
      if (pendingIntent != null) {
        builder.setContentIntent(pendingIntent)
      }
      // The fixed ID makes each new notification replace the previous one.
      notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())
    }
  }
}
