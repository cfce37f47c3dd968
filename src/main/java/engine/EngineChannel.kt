package engine

/** The app bundle as the engine gets it: [payload] is the app library path. */
class EngineChannel(@JvmField val payload: String)
