package callbacks

/** Marks the kind-20 dispatcher that starts an UploadController once its config is known. */
class ConfigCallback
