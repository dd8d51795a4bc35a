/*
 * Checks that MediaPlaybackLauncher.startMediaPlayback starts MediaPlaybackService only when the
 * FOREGROUND_SERVICE permission is granted. The first test captures the started intent, then
 * builds and starts the service from it so that onStartCommand runs and its foreground
 * notification and machineInstanceId can be inspected. The second test expects a thrown error and
 * no started service.
 */
package norveren

import android.Manifest
import android.app.Activity
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.calindra.eitri.android.service.MediaPlaybackService

@RunWith(RobolectricTestRunner::class)
class MediaPlaybackLauncherTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `playback starts the service in the foreground with the track and the artist`() {
        // Without this grant the launcher is expected to throw, as the second test shows.
        shadowOf(activity.application).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)

        MediaPlaybackLauncher.startMediaPlayback(activity, "machine-1", "Song", "Singer")

        val intent = shadowOf(activity).nextStartedService
        assertEquals(MediaPlaybackService::class.java.name, intent.component?.className)
        // Robolectric only records the start request, so the service is built from the captured
        // intent and startCommand drives onStartCommand by hand.
        val service = Robolectric.buildService(MediaPlaybackService::class.java, intent).create().startCommand(0, 1).get()
        // The track and artist extras are expected to become the notification's title and text.
        val extras = shadowOf(service).lastForegroundNotification.extras
        assertEquals("Song", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals("Singer", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        assertEquals("machine-1", service.machineInstanceId)
    }

    @Test
    fun `without the foreground grant playback throws and starts nothing`() {
        val error = assertThrows(Exception::class.java) {
            MediaPlaybackLauncher.startMediaPlayback(activity, "machine-1", "Song", "Singer")
        }

        assertEquals("FOREGROUND_SERVICE.permission.required", error.message)
        // The error must come before any start request is recorded.
        assertNull(shadowOf(activity).nextStartedService)
    }
}
