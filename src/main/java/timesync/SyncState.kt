/*
 * The two states of a time sync run: idle or syncing.
 */
package timesync

enum class SyncState { IDLE, SYNCING }
