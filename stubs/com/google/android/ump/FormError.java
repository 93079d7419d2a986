// Stand-in for the consent SDK, User Messaging Platform (not served here): no consent is required, so ads may be requested.
package com.google.android.ump;

/**
 * Carries no error code, unlike the real class.
 */
public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
