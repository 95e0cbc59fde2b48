/*
 * Logs the Firebase instance ID token each time Firebase reports that it was refreshed.
 */
package com.mivitra.whatspromotion;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    public static final String Firebase_Tag = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {

        // Read inside the refresh callback, so the logged value is the newly issued token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(Firebase_Tag, "Refreshed token: " + refreshedToken);
    }

    private void sendRegistrationToServer(String s) {
    }

}
