/*
 * Stand-in for Google Sign-In (a sign-in service that cannot run here): only the members that
 * MainActivity calls. The sign-in intent goes to Google's account chooser; whoever plays the system's
 * part answers it with a result intent: extra "idToken" for a signed-in account, or extra "statusCode"
 * for a failure. A result with no data is a cancel (12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /**
     * The activity is ignored in this stub, whereas the library's client is built around it.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        if (data.hasExtra("statusCode")) {
            return Tasks.forException(new ApiException(new Status(data.getIntExtra("statusCode", CommonStatusCodes.INTERNAL_ERROR))));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("idToken")));
    }
}
