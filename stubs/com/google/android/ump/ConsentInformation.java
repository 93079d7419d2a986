// Stand-in for the consent SDK, User Messaging Platform (not served here): no consent is required, so ads may be requested.
package com.google.android.ump;

import android.app.Activity;

/**
 * Declares only two of the real interface's methods; getConsentStatus, reset and others are
 * absent.
 */
public interface ConsentInformation {
    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    boolean canRequestAds();
}
