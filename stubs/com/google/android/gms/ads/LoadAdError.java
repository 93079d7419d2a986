// Stand-in for Google Mobile Ads (not served here): no ad server exists, so every ad load fails as "no fill".
package com.google.android.gms.ads;

/** Here always "no fill": no ad server answers. */
public class LoadAdError extends AdError {
}
