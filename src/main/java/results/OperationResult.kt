package results

import java.io.Serializable
import java.util.HashMap

// Where a database operation's outcome goes.
interface OperationResult {
    /**
     * Both outcomes accept null: a success without a value, an error without details.
     */
    fun success(value: Serializable?)

    fun error(code: String?, details: HashMap<*, *>?)
}
