/*
 * Starts MediaPlaybackService with a fixed start action and extras for track, artist and
 * machine-instance id. On API 28 and above, startMediaPlayback first checks that the app's
 * manifest requests the foreground-service permissions, but a failed check is only logged.
 * startServiceCompat then checks the runtime grant and throws if it is missing, before it starts
 * the service.
 */
package norveren

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import tech.calindra.eitri.android.service.MediaPlaybackService

object MediaPlaybackLauncher {
    fun startMediaPlayback(context: Activity, eitriMachineInstanceId: String, track: String, artist: String) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val foregroundPermission: String = Manifest.permission.FOREGROUND_SERVICE
                val mediaPlaybackPermission: String = Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK

                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                )
                // If the package requests no permissions, this array can be null, and the contains
                // call then throws; the catch below logs that too.
                val permissions = packageInfo.requestedPermissions
                if (!permissions.contains(foregroundPermission)) {
                    throw SecurityException("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE permission")
                }
                // The media-playback permission is required from API 34.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !permissions.contains(mediaPlaybackPermission)) {
                    throw SecurityException("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE_MEDIA_PLAYBACK permission")
                }
            }catch (error: Exception) {
                // Failures are only logged, and the service start below goes ahead anyway.
                Log.e("MediaPlaybackService", "MediaSessionService.testForPermissions.error", error)
            }
        }


        val startServiceIntent = Intent(context, MediaPlaybackService::class.java).apply {
            action = "tech.calindra.eitri.android.action.START"
            putExtra("extra_track", track)
            putExtra("extra_artist", artist)
            putExtra("extra_machine_instance_id", eitriMachineInstanceId)
        }

        // Inicia o serviço com segurança (Background start check)
        startServiceCompat(context, startServiceIntent)
    }

    // Helper para iniciar Serviço (com verificação de Foreground)
    fun startServiceCompat(activity: Activity, intent: Intent) {
        // Unlike the manifest check above, this check throws, and nothing here catches it, so the
        // exception reaches the caller of startMediaPlayback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val hasPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.FOREGROUND_SERVICE
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                throw Exception("FOREGROUND_SERVICE.permission.required")
            }
        }

        // From API 26, startForegroundService is used for this start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }

}
