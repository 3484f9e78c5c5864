package com.velvovik.gradleplugin

/**
 * One ad-network artifact of group BuildConfig.GROUP; its id is the name in lower case with '_'
 * turned into '-'.
 */
enum class Artifact {
    GOOGLE_MOBILE_ADS,
    IRONSOURCE,
    UNITY_ADS,
    KIDOZ,
    INMOBI,
    SUPERAWESOME,
    DT_EXCHANGE,
    CHARTBOOST,
    LIFTOFF_MONETIZE,
    APPLOVIN,
    MINTEGRAL,
    YANDEX_MOBILE_ADS,
    PANGLE,
    BIGO_ADS,
    META_AUDIENCE_NETWORK,
    CAS_EXCHANGE;

    /** Dependency notation, e.g. "com.velvovik:google-mobile-ads:3.9.10". */
    fun getDependency(): String {
        // GOOGLE_MOBILE_ADS gives google-mobile-ads, so renaming a constant changes the artifact
        // it pulls in.
        val id = name.lowercase().replace('_', '-')
        return "${BuildConfig.GROUP}:$id:${BuildConfig.GLOBAL_VERSION}"
    }
}
