package bridge

import auth.TaskStep
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import messaging.BinaryMessenger
import messaging.MessageCodec
import webview.WebSettingsHandler
import java.nio.ByteBuffer

// Kind 25: a message channel on a messenger. Kind 18: the retry step after a reCAPTCHA-guarded call.
class BridgeChannel private constructor(
    @JvmField val kind: Int,
    @JvmField val name: String?,
    @JvmField val messenger: BinaryMessenger?,
    @JvmField val codec: MessageCodec?,
    @JvmField val key: String?,
    @JvmField val helper: FirebaseAuth?,
    @JvmField val action: RecaptchaAction?,
    @JvmField val step: TaskStep?,
) : Continuation<Any?, Task<Any?>> {

    // taskQueue: the channels here run on the messenger's own thread, so none is used.
    constructor(kind: Int, name: String, messenger: BinaryMessenger, codec: MessageCodec?, taskQueue: Any?) :
        this(kind, name, messenger, codec, null, null, null, null)

    /**
     * This is the retry form. Only key, helper, action and step are set, so setHandler cannot be
     * used with it.
     */
    constructor(key: String, helper: FirebaseAuth, action: RecaptchaAction, step: TaskStep, kind: Int) :
        this(kind, null, null, null, key, helper, action, step)

    fun setHandler(handler: WebSettingsHandler?) {
        // Needs the channel form. With the retry form, codec is null and this throws.
        val codec = codec!!
        // A null handler clears the channel. Otherwise each message is decoded and handled, and
        // the encoded answer is sent back as the reply.
        messenger!!.setMessageHandler(
            name!!,
            handler?.let { h ->
                { message: ByteBuffer?, reply: (ByteBuffer?) -> Unit ->
                    reply(codec.encodeMessage(h.handle(codec.decodeMessage(message))))
                }
            },
        )
    }

    // A failure is retried once, with a freshly fetched token.
    override fun then(task: Task<Any?>): Task<Any?> =
        if (task.isSuccessful) task else helper!!.recaptchaToken(key!!, true, action!!).continueWithTask(step!!)
}
