/*
 * Data record of a lease id, request elapsed milliseconds and optional boot count.
 */
package app.pulso.player

data class LeaseAnchor(val leaseId: String, val requestElapsedMs: Long, val bootCount: Int?)
