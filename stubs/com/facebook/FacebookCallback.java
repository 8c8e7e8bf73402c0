// Stand-in for the Facebook SDK, whose login and Graph API need Facebook's servers; see LoginManager.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
