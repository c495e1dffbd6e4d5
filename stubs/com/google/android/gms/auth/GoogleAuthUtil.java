// Stand-in for Google's sign-in token service, which can't be had here: the token is made from the
// account name, and nothing is contacted.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public final class GoogleAuthUtil
{
    private GoogleAuthUtil()
    {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        return "google-" + Base64.encodeToString(accountName.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
