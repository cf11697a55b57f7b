// Stand-in for Google sign-in's GoogleSignInClient: signs in through the framework account chooser and signs out locally.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        // Opens the framework account chooser, not the real Google sign-in activity.
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                false, null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove(GoogleSignIn.KEY_ACCOUNT).apply();
        return Tasks.forResult(null);
    }
}
