// Stand-in for the consent SDK, User Messaging Platform (not served here): no consent is required, so ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static boolean consentInfoUpdated = false;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                // consent is not required here: the update succeeds at once
                consentInfoUpdated = true;
                // Runs synchronously, never calls onFailure and never reads params, while the real
                // update reports its result later.
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                return consentInfoUpdated;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // no form is required, so none is shown
        listener.onConsentFormDismissed(null);
    }
}
