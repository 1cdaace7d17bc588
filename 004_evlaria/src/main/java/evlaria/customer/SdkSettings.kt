package evlaria.customer

/**
 * Settings the host hands to ActiveCustomerSdkFactory.init. With both URLs set, the SDK talks to
 * that server (the "local" environment) instead of the region's endpoints.
 */
class SdkSettings private constructor(val bringgApiUrl: String?, val bringgRealtimeUtl: String?) {

    class Builder {
        private var bringgApiUrl: String? = null
        private var bringgRealtimeUrl: String? = null

        fun bringgApiUrl(url: String?) = apply { bringgApiUrl = url }

        fun bringgRealtimeUrl(url: String?) = apply { bringgRealtimeUrl = url }

        fun build() = SdkSettings(bringgApiUrl, bringgRealtimeUrl)
    }
}
