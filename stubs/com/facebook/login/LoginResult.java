// Stand-in for the Facebook SDK, whose login and Graph API need Facebook's servers; see LoginManager.
package com.facebook.login;

/**
 * Holds nothing here; the SDK's LoginResult carries the access token and granted permissions.
 */
public class LoginResult {
}
