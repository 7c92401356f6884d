/*
 * Fetches the advertising ID once on an IO coroutine and keeps it in aid only when it is not all
 * zeros and dashes. When the attempt ends it sets syncAIDDone, and syncAIDFinish lets callers
 * suspend until then.
 */
package com.tallanex.webgame.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object IdController {
    var aid = ""
    var syncAIDDone = false

    /**
     * Checks the flag every 500 ms by recursing after each delay and returns true once it is set;
     * it has no timeout and never returns false.
     */
    suspend fun syncAIDFinish(): Boolean {
        if (syncAIDDone) {
            return true
        }
        delay(500)
        return syncAIDFinish()
    }

    // An id made only of zeros and dashes means the user opted out
    private fun isGaIdAvailable(gaId: String): Boolean {
        if (gaId.isNotEmpty()) {
            for (element in gaId) {
                if (element != '0' && element != '-') {
                    return true
                }
            }
        }
        return false
    }


    fun syncGoogleAID(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            // Any of the caught failures, a null id or an opted-out id leaves aid empty, and the
            // flag is still set afterwards so that waiters resume.
            aid = try {
                val gaId = AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
                if (isGaIdAvailable(gaId)) gaId else ""
            } catch (e: IOException) {
                ""
            } catch (e: GooglePlayServicesNotAvailableException) {
                ""
            } catch (e: GooglePlayServicesRepairableException) {
                ""
            } catch (e: NoSuchMethodError) {
                ""
            }
            syncAIDDone = true
        }
    }

}
