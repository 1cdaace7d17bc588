package evlaria.models

/**
 * A value being loaded: loading, loaded (with its data) or failed.
 */
data class Resource<out T>(val status: Status, val data: T?) {

    enum class Status {
        LOADING,
        SUCCESS,
        ERROR
    }

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data)
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null)
        fun <T> error(): Resource<T> = Resource(Status.ERROR, null)
    }
}
