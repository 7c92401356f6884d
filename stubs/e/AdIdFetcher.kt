// Stand-in for e.AdIdFetcher, a class of the app that is not in its sources: it hands the
// advertising-ID look-up on to Google Play services' AdvertisingIdClient.
package e

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdIdFetcher {
    fun getInfo(context: Context): AdvertisingIdClient.Info =
        AdvertisingIdClient.getAdvertisingIdInfo(context)
}
