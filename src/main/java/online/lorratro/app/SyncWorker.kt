/*
 * Runs one repository sync under WorkManager and calls reportDiagnostic once sync returns,
 * whatever the result. A false result makes WorkManager retry.
 */
package online.lorratro.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val repository = (applicationContext as LorraTroApplication).repository
    val success = repository.sync()
    repository.reportDiagnostic()
    return if (success) Result.success() else Result.retry()
  }
}
