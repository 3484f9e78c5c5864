/*
 * Two fixed arrays of Artifact entries: Families has nine and Optimal fourteen.
 */
package com.velvovik.gradleplugin

object Solutions {

    /**
     * Shares seven entries with Optimal and adds KIDOZ and SUPERAWESOME, which Optimal lacks.
     */
    val Families = arrayOf(
        Artifact.GOOGLE_MOBILE_ADS,
        Artifact.IRONSOURCE,
        Artifact.UNITY_ADS,
        Artifact.KIDOZ,
        Artifact.INMOBI,
        Artifact.SUPERAWESOME,
        Artifact.DT_EXCHANGE,
        Artifact.CHARTBOOST,
        Artifact.LIFTOFF_MONETIZE
    )

    /**
     * Holds every Families entry except KIDOZ and SUPERAWESOME, and adds seven more.
     */
    val Optimal = arrayOf(
        Artifact.GOOGLE_MOBILE_ADS,
        Artifact.UNITY_ADS,
        Artifact.APPLOVIN,
        Artifact.MINTEGRAL,
        Artifact.YANDEX_MOBILE_ADS,
        Artifact.PANGLE,
        Artifact.INMOBI,
        Artifact.LIFTOFF_MONETIZE,
        Artifact.IRONSOURCE,
        Artifact.DT_EXCHANGE,
        Artifact.CHARTBOOST,
        Artifact.BIGO_ADS,
        Artifact.META_AUDIENCE_NETWORK,
        Artifact.CAS_EXCHANGE
    )
}
