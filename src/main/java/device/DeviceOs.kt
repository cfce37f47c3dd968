/*
 * Holds a device operating system's build, name and version, each of which may be null.
 */
package device

data class DeviceOs(val build: String?, val name: String?, val version: String?)
