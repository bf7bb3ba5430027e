// Stand-in for the User Messaging Platform's consent form: a plain dialog whose answer is
// recorded as the consent.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    private final ConsentInformation mConsentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        mConsentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        new AlertDialog.Builder(activity)
                .setMessage("May ads be personalised?")
                .setCancelable(false)
                .setPositiveButton("Personalised ads", (dialog, which) -> {
                    mConsentInformation.record(ConsentInformation.ConsentType.PERSONALIZED);
                    dismissedListener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Non-personalised ads", (dialog, which) -> {
                    mConsentInformation.record(ConsentInformation.ConsentType.NON_PERSONALIZED);
                    dismissedListener.onConsentFormDismissed(null);
                })
                .show();
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
