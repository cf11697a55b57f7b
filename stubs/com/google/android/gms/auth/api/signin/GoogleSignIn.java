// Stand-in for Google sign-in: signs in a local account (no Google servers) and remembers it in SharedPreferences "gms_signin" until sign-out.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String KEY_ACCOUNT = "account";
    static final String LOCAL_USER = "local user";
    private static Context appContext;

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount();
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    // The result Intent of getSignInIntent(): null means cancelled; otherwise its account name, or a local user.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Any non-null Intent succeeds here; the real call fails unless the Intent carries a
        // sign-in result.
        if (data == null) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            name = LOCAL_USER;
        }
        if (appContext != null) {
            prefs(appContext).edit().putString(KEY_ACCOUNT, name).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount());
    }
}
