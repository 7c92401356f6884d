/*
 * Opens URLs in a Custom Tab when an installed browser offers the Custom Tabs service, and
 * otherwise hands them to any app that accepts ACTION_VIEW. init must run first. It scans
 * browsable http and https handlers and keeps the first one that also exposes the service in
 * customTabAvailablePackageName. It then binds to that package so a session can be stored
 * asynchronously. openUrl reads this shared state and launches a tab with or without a session,
 * falling back to openOuterWebView, whose failure ends in the caller's error callback.
 */
package com.tallanex.webgame.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.tallanex.webgame.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CustomTabHelper {
    /**
     * Empty until foundSupportCustomTabApp finds a service-capable browser, and openUrl treats
     * empty as no Custom Tab support; a later scan that finds nothing leaves an earlier value in
     * place.
     */
    private var customTabAvailablePackageName: String = ""
    /**
     * Set on the main dispatcher after the service connects and cleared on disconnect, so openUrl
     * may read null and then builds the tab without a session.
     */
    private var customTabsSession: CustomTabsSession? = null
    /**
     * Appends, in query order and without duplicates, the package of each resolved activity for
     * which an intent with the Custom Tabs service action resolves to a service in that same
     * package.
     */
    private fun checkAndAddSupportingCustomTabResolverInfo(
        packageManager: PackageManager,
        supportingCustomTabPackageNames: ArrayList<String>,
        checkBrowsableResolverInfo: List<ResolveInfo>
    ) {

        for (resolverInfo in checkBrowsableResolverInfo) {

            val serviceIntent = Intent()
            serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
            serviceIntent.setPackage(resolverInfo.activityInfo.packageName)

            // API 33 added the ResolveInfoFlags overload, and older versions use the int flags
            // form; flags 0 adds no extra matching options.
            val resolveServiceInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                packageManager.resolveService(serviceIntent, 0)
            }
            if (resolveServiceInfo != null) {
                if (!supportingCustomTabPackageNames.contains(resolverInfo.activityInfo.packageName))
                    supportingCustomTabPackageNames.add(resolverInfo.activityInfo.packageName)
            }
        }
    }

    /**
     * Runs the service check over handlers of a browsable http view and then an https view,
     * sharing one list so that order decides the pick. For example, http handlers [A, B] and https
     * handlers [B, C], where only A and C offer the service, give [A, C], so A is stored and true
     * is returned.
     */
    private fun foundSupportCustomTabApp(context: Context): Boolean {
        try {
            val packageManager = context.packageManager
            var activityIntent = Intent()
            activityIntent.action = Intent.ACTION_VIEW
            activityIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            // An http URI with an empty host stands for any web link, so the query lists every
            // browser rather than the handlers of one site.
            activityIntent.data = Uri.fromParts("http", "", null)

            var checkBrowsableResolverInfo: List<ResolveInfo>
            val supportingCustomTabPackageNames = ArrayList<String>()
            checkBrowsableResolverInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.queryIntentActivities(
                        activityIntent,
                        PackageManager.ResolveInfoFlags.of(0L)
                    )
                } else {
                    packageManager.queryIntentActivities(activityIntent, 0)
                }
            checkAndAddSupportingCustomTabResolverInfo(
                packageManager,
                supportingCustomTabPackageNames,
                checkBrowsableResolverInfo
            )

            activityIntent = Intent()
            activityIntent.action = Intent.ACTION_VIEW
            activityIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            activityIntent.data = Uri.fromParts("https", "", null)
            checkBrowsableResolverInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.queryIntentActivities(
                        activityIntent,
                        PackageManager.ResolveInfoFlags.of(0L)
                    )
                } else {
                    packageManager.queryIntentActivities(activityIntent, 0)
                }
            checkAndAddSupportingCustomTabResolverInfo(
                packageManager,
                supportingCustomTabPackageNames,
                checkBrowsableResolverInfo
            )
            if (supportingCustomTabPackageNames.isNotEmpty()) {
                customTabAvailablePackageName = supportingCustomTabPackageNames[0]
            }
            return supportingCustomTabPackageNames.isNotEmpty()

        } catch (e: SecurityException) {
            // A SecurityException from the package manager counts as finding no browser, so false
            // is returned and the stored package is left unchanged.
            e.printStackTrace()
        }
        return false
    }

    /**
     * Binds only when a capable browser was found; otherwise nothing is bound and openUrl always
     * takes the external-intent path.
     */
    fun init(context: Context, scope: CoroutineScope) {
        if (foundSupportCustomTabApp(context)) {
            CustomTabsClient.bindCustomTabsService(
                context,
                customTabAvailablePackageName,
                object : CustomTabsServiceConnection() {
                    override fun onCustomTabsServiceConnected(
                        name: ComponentName,
                        client: CustomTabsClient
                    ) {
                        // newSession runs on the main dispatcher of the caller's scope, and if it
                        // throws IllegalStateException the session keeps its previous value.
                        scope.launch(Dispatchers.Main) {
                            try {
                                customTabsSession = client.newSession(null)
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // The package name is not cleared here, so openUrl still builds Custom Tabs
                    // after a disconnect, just without a session.
                    override fun onServiceDisconnected(name: ComponentName) {
                        customTabsSession = null
                    }
                })
        }
    }

    fun openUrl(
        context: Context,
        url: String,
        backIcon: Bitmap? = null,
        openErrorCallback: () -> Unit
    ) {
        when {
            customTabAvailablePackageName.isNotEmpty() && !customTabAvailablePackageName.isBlank() -> {
                val intentBuilder = CustomTabsIntent.Builder(customTabsSession)
                intentBuilder.setStartAnimations(
                    context,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                intentBuilder.setExitAnimations(
                    context,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                // The title is hidden, the toolbar stays visible while scrolling and the close
                // button sits on the leading side; backIcon replaces the default close icon only
                // when supplied.
                intentBuilder.setShowTitle(false)
                intentBuilder.setUrlBarHidingEnabled(false)
                intentBuilder.setCloseButtonPosition(CustomTabsIntent.CLOSE_BUTTON_POSITION_START)
                if (null != backIcon) {
                    intentBuilder.setCloseButtonIcon(backIcon)
                }
                // Any runtime failure while launching, including no activity for the intent,
                // retries the URL through openOuterWebView, so the error callback runs only if
                // that also fails.
                try {
                    intentBuilder.build().launchUrl(context, Uri.parse(url))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    openOuterWebView(context, url, openErrorCallback)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                    openOuterWebView(context, url, openErrorCallback)
                }
            }
            else -> openOuterWebView(context, url, openErrorCallback)
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun openOuterWebView(context: Context, url: String, openErrorCallback: () -> Unit) {
        try {
            val externalOpenIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // the application context.
            externalOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            externalOpenIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            context.startActivity(externalOpenIntent)

        } catch (e: Exception) {
            // Any exception from building or starting the intent is reported only through
            // openErrorCallback, and nothing is rethrown.
            e.printStackTrace()
            openErrorCallback()
        }
    }
}
