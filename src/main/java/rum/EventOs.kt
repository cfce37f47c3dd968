/*
 * Operating system details: name, version and major version are required, and build may be null.
 */
package rum

data class EventOs(val name: String, val version: String, val build: String?, val versionMajor: String)
