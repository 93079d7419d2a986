// Stand-in for Google Mobile Ads (not served here): no ad server exists, so every ad load fails as "no fill".
package com.google.android.gms.ads;

/**
 * Has no code or message here, unlike the library's AdError.
 */
public class AdError {
}
