package com.renratia.licensing

import android.app.Activity

/** A partner store's licence check, named by the manifest meta-data com.renratia.licensing.classname. */
interface PartnerLicenseManager {
    fun onDestroy(activity: Activity?)
}
