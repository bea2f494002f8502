/*
 * Runs the Media3 foreground download service for offline music. Downloads come from the shared
 * manager in OfflineStore, WorkManager restarts them once their requirements are met, and a
 * progress notification on the pulso-downloads channel shows while they run.
 */
package app.pulso.player

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler
import androidx.media3.exoplayer.workmanager.WorkManagerScheduler

/**
 * Notification id 42 is refreshed every 1000 ms, and the final 0 passes no channel description
 * resource.
 */
class PulsoDownloadService : DownloadService(
    42,
    1000L,
    "pulso-downloads",
    R.string.downloads_channel,
    0,
) {
    override fun getDownloadManager(): DownloadManager = OfflineStore.manager(this)

    override fun getScheduler(): Scheduler = WorkManagerScheduler(this, "pulso-offline")

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
        DownloadNotificationHelper(this, "pulso-downloads").buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            null,
            "Guardando música para escuchar offline",
            downloads,
            notMetRequirements,
        )
}
