/*
 * A started service that can't be bound. On the START action it reads the machine instance id,
 * track and artist from the intent extras and moves itself to the foreground with a low-importance
 * media notification. Any other action leaves it in the background, and it always returns
 * START_NOT_STICKY.
 */
package tech.calindra.eitri.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Keeps media playback in the foreground, with a notification that shows the track and the artist. */
class MediaPlaybackService : Service() {

    /** The player that owns the playback. */
    var machineInstanceId: String? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Other intents, including a null one, skip the foreground step entirely.
        if (intent?.action == "tech.calindra.eitri.android.action.START") {
            machineInstanceId = intent.getStringExtra("extra_machine_instance_id")
            // Notification channels exist only from API 26, where the builder needs a channel id;
            // creating an existing channel again has no effect, so repeated starts are harmless.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW)
                )
                Notification.Builder(this, CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
            val notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(intent.getStringExtra("extra_track"))
                .setContentText(intent.getStringExtra("extra_artist"))
                .setStyle(Notification.MediaStyle())
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground service type is passed as well, declaring media
                // playback.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }
        // After the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY
    }

    private companion object {
        const val CHANNEL_ID = "media_playback"
        const val NOTIFICATION_ID = 1
    }
}
