/*
 * Due value, stop flag (default false) and optional action id.
 */
package online.lorratro.app

data class SharedAlarmState(
    val due: Long,
    val stopped: Boolean = false,
    val actionId: String? = null
)
