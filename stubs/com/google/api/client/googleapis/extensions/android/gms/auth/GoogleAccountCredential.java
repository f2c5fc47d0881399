// Stand-in for google-api-client-android's GoogleAccountCredential (which needs Google Play
// services): the account is picked with the framework's account chooser and only its name is
// kept. No OAuth token is fetched; initialize leaves requests unauthenticated. An account named in
// CONSENT_NEEDED has not yet granted access: its requests throw UserRecoverableAuthIOException.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private static final String ACCOUNT_TYPE = "com.google";

    /** The action of the consent screen's intent that UserRecoverableAuthIOException carries. */
    public static final String ACTION_CONSENT = "com.google.api.client.googleapis.extensions.android.gms.auth.CONSENT";

    /** Names of the accounts that have not granted access yet; remove one once it has. */
    public static final Set<String> CONSENT_NEEDED = Collections.synchronizedSet(new HashSet<String>());

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    /**
     * The context and scopes are not used: no token is requested.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    /**
     * The framework's chooser for Google accounts; its result carries
     * AccountManager.KEY_ACCOUNT_NAME. The eight-argument form is the one present from API 14
     * (minSdk is 21); the seven-argument one needs API 26.
     */
    @SuppressWarnings("deprecation")
    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(selectedAccount, null,
                new String[]{ACCOUNT_TYPE}, true, null, null, null, null);
    }

    /**
     * A null or empty name clears the selection.
     */
    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        selectedAccount = TextUtils.isEmpty(accountName) ? null : new Account(accountName, ACCOUNT_TYPE);
        return this;
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    @Override
    public void initialize(HttpRequest request) {
        // No token: requests go out without an Authorization header.
        request.setInterceptor(r -> {
            if (selectedAccount != null && CONSENT_NEEDED.contains(selectedAccount.name))
                throw new UserRecoverableAuthIOException(new Intent(ACTION_CONSENT));
        });
    }
}
