// Stand-in for the Facebook SDK, whose login dialog and Graph API need Facebook's servers,
// which these machines can't reach. The login dialog is an activity started for a result with
// LOGIN_ACTION; its result comes back through the activity's onActivityResult and the
// CallbackManager. Here no dialog can show, so whoever runs the activity answers it:
// cancelled, unless a test's own call returns a login (RESULT_OK with the user's token and
// Graph profile as EXTRA_ACCESS_TOKEN and EXTRA_PROFILE).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private static final String TAG = "Facebook";
    public static final int REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_PROFILE = "profile";
    private static final long TOKEN_LIFETIME_DAYS = 60;

    private static final LoginManager instance = new LoginManager();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Callbacks) callbackManager).register(REQUEST_CODE,
                (requestCode, resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "login dialog " + loginBehavior + " " + permissions);
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * Only the access token is cleared here; the SDK also clears the current Profile.
     */
    public void logOut() {
        Log.i(TAG, "logged out");
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        try {
            JSONObject profile = new JSONObject(data.getStringExtra(EXTRA_PROFILE));
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TOKEN_LIFETIME_DAYS)));
            GraphRequest.addUser(token.getToken(), profile);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult());
        } catch (JSONException | NullPointerException e) {
            callback.onError(new FacebookException("login failed: " + e.getMessage()));
        }
        return true;
    }
}
