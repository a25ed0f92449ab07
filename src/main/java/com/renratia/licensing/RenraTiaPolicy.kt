package com.renratia.licensing

import android.content.Context
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.Policy

/** Allows access only while the licence server's last answer was LICENSED. */
class RenraTiaPolicy(context: Context?, obfuscator: AESObfuscator) : Policy {
    private var lastResponse = Policy.RETRY

    override fun processServerResponse(response: Int) {
        lastResponse = response
    }

    override fun allowAccess() = lastResponse == Policy.LICENSED
}
