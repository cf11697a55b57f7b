// Stand-in for the Google API client's GoogleAccountCredential: keeps the chosen account name locally and adds no OAuth token.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private String accountName;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    // null or "" clears the selection.
    public GoogleAccountCredential setSelectedAccountName(String name) {
        // Any name is kept here; the client library keeps it only if a Google account of that name
        // is on the device, and clears it otherwise.
        accountName = name == null || name.isEmpty() ? null : name;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Context getContext() {
        return context;
    }

    public Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : new Account(accountName, "com.google");
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {"com.google"},
                true, null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
