// Stand-in for Google sign-in's GoogleSignInAccount: marks a locally signed-in account (its name is kept by GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    GoogleSignInAccount() {
    }
}
