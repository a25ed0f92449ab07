package com.renratia.activity.tasks

/** Told by a task fragment when its task is done; result says which task. */
interface OnFragmentResultListener {
    fun onFragmentComplete(result: Any)
}

class LicenseComplete

class PermissionsComplete
