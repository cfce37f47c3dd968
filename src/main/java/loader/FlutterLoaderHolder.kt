package loader

import engine.EngineChannel

/** What the Flutter loader found: the app bundle. */
class FlutterLoaderHolder(@JvmField val bundleInfo: EngineChannel)
