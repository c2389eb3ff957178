/*
 * Reads the device's active network through ConnectivityManager and reduces it to a connected flag
 * or a string code. getNetworkQualityCode picks the code from the screen size on Wi-Fi and from
 * the radio subtype on mobile data. It falls back to "264" when there is no connection, on any
 * other network type, and for unlisted subtypes.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtils {
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so callers must
        // handle null.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = NetworkUtils.getNetworkInfo(context);
        // A null NetworkInfo counts as not connected.
        return (info != null && info.isConnected());
    }

    public static String getNetworkQualityCode(Context context, Resources resources){
        // Masks screenLayout down to its size bits. This call and getNetworkInfo run before the
        // try, so exceptions from them reach the caller.
        int screenSize = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        // Starts at "264", which is also what the catch leaves in place if a call inside the try
        // throws before a branch assigns.
        String networkCode = "264";
        NetworkInfo info = getNetworkInfo(context);
        try {
            if (info == null || !info.isConnected()) {
                networkCode = "264";
            } else {
                int networkType = info.getType();
                int networkSubType = info.getSubtype();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    // Wi-Fi connection: pick the code from the screen size.
                    switch (screenSize) {
                        // Example: a device reporting SCREENLAYOUT_SIZE_XLARGE on Wi-Fi returns
                        // "864". A size value outside the listed ones falls to the default and
                        // returns "664", not "264".
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            networkCode = "264";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                            networkCode = "464";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            networkCode = "664";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            networkCode = "864";
                            break;
                        default:
                            networkCode = "664";
                            break;
                    }
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile data: pick the code from the network subtype.
                    switch (networkSubType) {
                        // Only HSUPA maps to "464". GPRS, EDGE, CDMA and 1xRTT give "164", and any
                        // unlisted subtype, such as LTE, gives "264" through the default.
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networkCode = "164";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            networkCode = "164";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            networkCode = "264";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networkCode = "164";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            networkCode = "264";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            networkCode = "264";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            networkCode = "164";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            networkCode = "264";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            networkCode = "464";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networkCode = "264";
                            break;
                        default:
                            networkCode = "264";
                            break;
                    }
                } else {
                    // Networks that are neither Wi-Fi nor mobile, such as Ethernet, get "264".
                    networkCode = "264";
                }
            }
        }
        catch (Exception ex){
            // Failures are logged at debug level and swallowed, and whatever code networkCode
            // already holds is returned.
            Log.d("Connectivity", ex.getMessage(), ex);
        }
        return networkCode;
    }
}
