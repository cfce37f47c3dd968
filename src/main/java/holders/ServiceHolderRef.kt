package holders

import measurement.MeasurementCore

/** Gives kind 22 the core whose batch upload it schedules. */
class ServiceHolderRef(@JvmField val core: MeasurementCore)
