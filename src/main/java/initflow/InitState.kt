/*
 * The states of an initialization; InitializationController treats any state but Initial as
 * needing a reset.
 */
package initflow

enum class InitState { Initial, Started }
