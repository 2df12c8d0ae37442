// Stand-in for Google Mobile Ads' LoadAdError: nothing fails here, so it carries nothing.
package com.google.android.gms.ads;

/**
 * This adds nothing here; the library's LoadAdError also offers getResponseInfo.
 */
public class LoadAdError extends AdError {
}
