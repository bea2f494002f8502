// Stand-in for media3-exoplayer-workmanager's WorkManagerScheduler, which no registry here serves.
// It hands every call on to media3's own PlatformScheduler (JobScheduler), whose job service the
// manifest declares; the work name becomes the job id.
package androidx.media3.exoplayer.workmanager

import android.content.Context
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.scheduler.Scheduler

class WorkManagerScheduler(context: Context, workName: String) : Scheduler {
    private val platform = PlatformScheduler(context, workName.hashCode())

    override fun schedule(requirements: Requirements, servicePackage: String, serviceAction: String): Boolean =
        platform.schedule(requirements, servicePackage, serviceAction)

    override fun cancel(): Boolean = platform.cancel()

    override fun getSupportedRequirements(requirements: Requirements): Requirements =
        platform.getSupportedRequirements(requirements)
}
