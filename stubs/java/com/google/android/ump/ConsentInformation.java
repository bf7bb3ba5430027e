// Stand-in for the User Messaging Platform's consent state: consent is required until the
// consent form has been answered once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String PREFS = "stand_in_consent";
    private final SharedPreferences mPreferences;

    ConsentInformation(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return mPreferences.getInt("status", ConsentStatus.REQUIRED);
    }

    public int getConsentType() {
        return mPreferences.getInt("type", ConsentType.UNKNOWN);
    }

    void record(int consentType) {
        mPreferences.edit().putInt("status", ConsentStatus.OBTAINED).putInt("type", consentType).apply();
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public static final class ConsentType {
        public static final int UNKNOWN = 0;
        public static final int PERSONALIZED = 1;
        public static final int NON_PERSONALIZED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
