/*
 * One queued change: an operation id, the entity it targets, and its body.
 */
package online.lorratro.app

data class Pending(val operationId: String, val entityId: String, val body: String)
