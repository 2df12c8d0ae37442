// Stand-in for Google Mobile Ads' AdError: nothing fails here, so it carries nothing.
package com.google.android.gms.ads;

/**
 * This is empty here, but the library's AdError offers getCode, getMessage and getDomain.
 */
public class AdError {
}
