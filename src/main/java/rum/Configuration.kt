/*
 * Sampling rates of a RUM event; the session replay rate may be null.
 */
package rum

data class Configuration(val sessionSampleRate: Number, val sessionReplaySampleRate: Number?)
