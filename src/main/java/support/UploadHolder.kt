package support

/** Holds a controller for a later run: the UploadController (kind 16) or a SessionController (kind 19). */
class UploadHolder(@JvmField val controller: Any)
