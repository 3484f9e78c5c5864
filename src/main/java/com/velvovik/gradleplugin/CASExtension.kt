package com.velvovik.gradleplugin

/**
 * The `cas { }` block of the module's build script.
 */
open class CASExtension {
    /**
     * Both flags are read in afterEvaluate, so the cas block can set them anywhere.
     */
    var includeOptimal = false
    var includeFamilies = false

    /** Null leaves the AD_ID permission of the merged manifest as it is. */
    var useAdvertisingId: Boolean? = null
}
