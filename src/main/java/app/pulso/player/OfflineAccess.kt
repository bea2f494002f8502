/*
 * Lists the three outcomes of checking whether offline use is permitted.
 */
package app.pulso.player

enum class OfflineAccess { ALLOWED, EXPIRED, ONLINE_REQUIRED }
