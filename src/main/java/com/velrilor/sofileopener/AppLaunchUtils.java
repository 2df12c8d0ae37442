/*
 * Launches another installed app through its launcher intent or, failing that, opens its store
 * listing. Store links try the market: scheme first and fall back to the web page. The class also
 * checks installation by package name and opens a publisher search in the store.
 */
package com.velrilor.sofileopener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the publisher's other apps, or their Play Store pages when they are not installed.
 */
public final class AppLaunchUtils {
    private static final String PUBLISHER = "Velrilor";

    private AppLaunchUtils() {
    }

    /**
     * Any package the PackageManager knows counts as installed, whether or not it has a launcher
     * activity.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openAppOrPlayStore(Context context, String packageName) {
        // This is null both when the package is missing and when it has no launcher activity, so
        // either case goes to the store.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            context.startActivity(launch);
            return;
        }
        openStore(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void openDeveloperPage(Context context) {
        // The market link searches by publisher while the web fallback opens the developer page,
        // and both are keyed by PUBLISHER.
        openStore(context, "market://search?q=pub:" + PUBLISHER,
                "https://play.google.com/store/apps/developer?id=" + PUBLISHER);
    }

    /** The web address is the fallback when no store app takes the market link. */
    private static void openStore(Context context, String marketUri, String webUri) {
        try {
            // ACTION_VIEW on a market: URI resolves only when a store app claims that scheme.
            // Otherwise startActivity throws ActivityNotFoundException and the https address is
            // tried.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
