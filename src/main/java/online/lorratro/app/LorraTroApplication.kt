/*
 * Creates the app-wide Repository lazily and, at each process start, enqueues a periodic
 * SyncWorker every 15 minutes under one unique name. The work runs only with a connected network.
 * KEEP leaves an already scheduled request in place, so restarts do not reset its timing.
 */
package online.lorratro.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class LorraTroApplication : Application(), Configuration.Provider {
    /**
     * Built on first access and then shared by every caller through this Application.
     */
    val repository: Repository by lazy { Repository(this) }

    // WorkManager starts with this on demand when no start-up provider has initialised it first.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "lorratro-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
}
