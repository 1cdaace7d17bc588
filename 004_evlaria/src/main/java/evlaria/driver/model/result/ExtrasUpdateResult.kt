package evlaria.driver.model.result

import org.json.JSONObject

/**
 * Private constructor: only Success and Error can extend this, so callers can branch on exactly
 * these two.
 */
abstract class ExtrasUpdateResult private constructor(){
    enum class ErrorCode{
        /** the SDK is not authenticated with the servers */
        NOT_LOGGED_IN,

        /** the SDK is not online on the dispatcher */
        NOT_ONLINE,

        /** there isn't any ongoing task */
        TASK_NOT_FOUND,
    }
    /**
     * The extras are held as the JSONObject passed in, with no copy made here.
     */
    data class Success(val extras: JSONObject) : ExtrasUpdateResult()
    data class Error(val error: ErrorCode) : ExtrasUpdateResult()
}
