/*
 * Connects a native game layer to the Facebook Android SDK. The native side sends messages through
 * AndroidNDKHelper to the public methods named with triple underscores, and results go back as
 * named messages such as "onLoginResult" or "onLoginStatusResult", mostly posted on the GL thread.
 * initialize() must run first: it creates the single handler, registers it as an NDK receiver,
 * builds the shared static AppEventsLogger and registers the login callback on the static
 * CallbackManager, which onActivityResult then feeds. Login and session resume both end in
 * requestUserData, which fetches the profile with a Graph "me" request and reports it, or an
 * error, under "onLoginResult". The log methods turn their JSON parameters into app events, mostly
 * on a new background thread.
 */
package com.obvara.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFacebook {

    private static String TAG = ModuleFacebook.class.getSimpleName();
    /**
     * Created in init; onActivityResult dereferences it, so a call before initialize throws
     * NullPointerException.
     */
    private static CallbackManager callbackManager;

	/**
	 * Set in init from ModuleCommon._context; used for the key hash and as the host of the login
	 * UI.
	 */
	Activity activity = null;

	/**
	 * Digests the first signing certificate of the app package with SHA and returns it as Base64
	 * text, which with Base64.DEFAULT ends in a line break. An empty signature array or any
	 * exception yields the fixed fallback string instead.
	 */
	private String getKeyHash(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
	        if (packageInfo.signatures.length > 0) {
	        	Signature signature = packageInfo.signatures[0];
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            return Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        }
		} catch (Exception e) {
		}

		return "FAILED_TO_GET. USE OTHER METHOD!";
	}

	/**
	 * A token that exists but has expired counts as logged out.
	 */
	private boolean isLoggedIn(){
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.isExpired();
	}

    /**
     * Builds the failure payload {"error": errMsg, "code": errCode} sent under "onLoginResult"; if
     * a put fails, the partly filled object is still returned.
     */
    private JSONObject dumpError(String errMsg, int errCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", errMsg);
            obj.put("code", errCode);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return obj;
    }

    /**
     * Always replies with "onLoginStatusResult". The payload holds "accessToken" only when logged
     * in and is an empty object otherwise, so the receiver must test whether the key is present.
     * _params is not read.
     */
    public void ___checkLoginStatus___(JSONObject _params) {
		final JSONObject loginData = new JSONObject();

		if (isLoggedIn()) {
	        AccessToken accessToken = AccessToken.getCurrentAccessToken();
			try {
				loginData.put("accessToken", accessToken.getToken());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		((ModuleCommon) ModuleCommon._context).runOnGLThread(new Runnable() {
			@Override
			public void run() {
		        AndroidNDKHelper.SendMessageWithParameters("onLoginStatusResult", loginData);
			}
		});
	}

	/**
	 * Reports whether the package "com.facebook.orca" is installed, with NameNotFoundException as
	 * the false signal. A reply is sent either way, on the GL thread.
	 */
	public void ___FBMessengerInstallStatus___(JSONObject _params) {
		final JSONObject fbMessengerInstallData = new JSONObject();

		PackageManager manager = ModuleCommon._context.getPackageManager();
		try {
			// throws when Messenger is not installed
			manager.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
			
			try {
				fbMessengerInstallData.put("FBMessengerInstallStatus", true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	
		} catch (PackageManager.NameNotFoundException e) {
			try {
			    fbMessengerInstallData.put("FBMessengerInstallStatus", false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		((ModuleCommon) ModuleCommon._context).runOnGLThread(new Runnable() {
			@Override
			public void run() {
		        AndroidNDKHelper.SendMessageWithParameters("onFBMessengerInstallStatusResult", fbMessengerInstallData);
			}
		});
	}

    /**
     * Receives Graph request failures; each caller decides whether to report the error, clear the
     * token or retry.
     */
    private interface IFBRequestErrorListner {
        public void onError(FacebookRequestError error);
    }

    /**
     * Starts an asynchronous Graph "me" request with the current token. On success it copies the
     * profile into a payload and sends "onLoginResult". On failure it only calls the listener, so
     * with a null listener nothing is sent at all.
     */
    private void requestUserData(final IFBRequestErrorListner listner) {
	    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    
	    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				final JSONObject jsonUserData = new JSONObject();

				FacebookRequestError error = response.getError();
				if(error == null) {
					LogWrapper.d(TAG, "FB_USERDATA request COMPLETED");
				} else {
					if (listner != null) {
						LogWrapper.e(TAG, "FB_USERDATA request FAILED!");
						listner.onError(response.getError());
					}
					return;
				}
				
				try {
					jsonUserData.put("accessToken", accessToken.getToken());
					// get throws JSONException when a field is absent. The catch below then stops
					// filling, yet the partial object is still sent. For example, if "first_name"
					// is missing, the payload holds only accessToken, userID and userName, with no
					// friends or email.
					jsonUserData.put("userID", object.get("id"));
					jsonUserData.put("userName", object.get("name"));
					jsonUserData.put("userFirstName", object.get("first_name"));
					jsonUserData.put("userLastName", object.get("last_name"));

					if(object.has("friends")) {
						JSONObject friendlist;
						JSONArray friendData;
						JSONArray fbUserFriendsList;

						// The friends value has the form {"data":[{"id":...},...]} and is
						// flattened to an array of id strings, e.g. [{"id":"1"},{"id":"2"}]
						// becomes ["1","2"].
						friendlist = object.getJSONObject("friends");
						friendData = friendlist.getJSONArray("data");
						fbUserFriendsList = new JSONArray();
						for(int index=0; index < friendData.length(); ++index) {
							fbUserFriendsList.put(friendData.getJSONObject(index).getString("id"));
						}

						jsonUserData.put("userFriendsList", fbUserFriendsList);
					}

					// Email may not be in the response, so it is added only when present.
					if(object.has("email")) {
						jsonUserData.put("userEmail", object.get("email"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", jsonUserData);
			}
		});
		
	    // The fields list limits what the response carries. It is set before executeAsync, because
	    // the parameters must be in place when the request is sent.
	    Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,email,friends");
        request.setParameters(parameters);
        request.executeAsync();
    }
	
    /**
     * Returns false without a network call when not logged in. Otherwise it starts the user data
     * request and returns true at once, so true means a request is under way, not that it
     * succeeded. The wrapper lets a null listener be passed.
     */
    private boolean resumeSession(IFBRequestErrorListner listener) {
		if(!isLoggedIn())
			return false;
				
		requestUserData(new IFBRequestErrorListner() {
			@Override
			public void onError(FacebookRequestError e) {
				if (listener != null) {
					listener.onError(e);
				}
			}
		});
		return true;
	}

    public ModuleFacebook() {
    }
    
	/**
	 * The single instance, created by initialize. The static resumeSession uses it without a null
	 * check, so initialize must come first.
	 */
	public static ModuleFacebook handler;

	/**
	 * Repeated calls do nothing once handler exists, so init and the callback registration run
	 * only once.
	 */
	public static void initialize() {
		if(handler == null) {
			handler = new ModuleFacebook();
			handler.init();
		}
	}

	/**
	 * Stays null if the context was null during init; every log method then returns early without
	 * logging.
	 */
	public static AppEventsLogger logger;

	/**
	 * Order matters here: callbackManager must exist before registerCallback uses it. Debug mode
	 * and APP_EVENTS logging are switched on for the whole SDK.
	 */
	public void init() {
        activity = ModuleCommon._context;

		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-module-Facebook");

		if(ModuleCommon._context != null) {
			logger = AppEventsLogger.newLogger(ModuleCommon._context);
		}

        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // The hash is logged so it can be entered in the app's Facebook settings; on failure the
        // fallback text appears instead.
        LogWrapper.d(TAG, "KEYHASH (ADD TO FB ANDROID APPLICATION): " + getKeyHash(activity));

        callbackManager = CallbackManager.Factory.create();

        // Results of logInWithReadPermissions arrive here through onActivityResult. Cancel reports
        // code 0, an error reports the exception's message, and success chains to requestUserData,
        // whose failures are also reported as "onLoginResult" errors.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {

                @Override
                public void onCancel() {
                    LogWrapper.i(TAG, "login CANCELLED!");
                    CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError("Cancelled by user", 0));
                }

                @Override
                public void onError(FacebookException e) {
                    LogWrapper.e(TAG, "login ERROR " + e.getLocalizedMessage());
                    // The code field carries the exception's hash code.
                    CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(e.getLocalizedMessage(), e.hashCode()));
                }

                @Override
                public void onSuccess(LoginResult loginResult) {
                    LogWrapper.d(TAG, "login SUCCESS!. Requesting user data...");
                    requestUserData(new IFBRequestErrorListner() {
                		@Override
						public void onError(FacebookRequestError e) {
							CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", dumpError(e.getErrorMessage(), e.getErrorCode()));
						}
                    });
                }
            });
	}

    /**
     * Does nothing when offline or not logged in. On a Graph failure it clears the current token,
     * so isLoggedIn becomes false, and sends the error under "onLoginResult".
     */
    public static void resumeSession() {
    	if(CommonModuleUtils.isConnectedToInternet()) {
			handler.resumeSession(new IFBRequestErrorListner() {
				@Override
				public void onError(FacebookRequestError e) {
					LogWrapper.e(TAG, "failed to restore session with current AccessToken. Need re login");
					AccessToken.setCurrentAccessToken(null);
					CommonModuleUtils.SendMessageWithParametersInGLThread("onLoginResult", handler.dumpError(e.getErrorMessage(), e.getErrorCode()));
				}
			});
    	}
	}

	/**
	 * A missing "forced" leaves it false. When not forced, it tries a resume first, and a started
	 * resume suppresses the login dialog. If the resume request fails, the token is cleared and
	 * this method calls itself again. isLoggedIn is now false, so resumeSession returns false and
	 * the dialog opens, which means the retry happens at most once per failure.
	 */
	public void ___login___(final JSONObject _params) {
	    try {
			boolean forced = false;

			try {
				forced = _params.getBoolean("forced");
			} catch (JSONException e) {
	            e.printStackTrace();
	        }
		    
			// When forced is true, the short-circuit skips resumeSession entirely.
			if((forced ||
				!resumeSession(new IFBRequestErrorListner() {
					@Override
					public void onError(FacebookRequestError e) {
						AccessToken.setCurrentAccessToken(null);
						___login___(_params);
					}
				}))) {

				try {
					// "behaviour" is required, its value is not used
					_params.getInt("behaviour");
					// A missing "behaviour" makes getInt throw before this line. The rethrow
					// carries that exception to the outer catch, so no login starts.
					LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
	            } catch (Exception e) {
					e.printStackTrace();
					throw e;
	            }

				// The result arrives through callbackManager and is handled by the callback
				// registered in init.
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
			}

		} catch (Exception ex) {
			// Any exception here, including a missing "behaviour", sends this warning directly
			// rather than through the GL thread.
			AndroidNDKHelper.SendMessageWithParameters("sendGameAnalyticsWarningForFacebook", new JSONObject());
		}
	}

	/**
	 * Replies with "onLogoutResult" and null parameters only when a session was active; otherwise
	 * nothing is sent.
	 */
	public void ___logout___(JSONObject _params) {
		if(isLoggedIn()) {
			LoginManager.getInstance().logOut();
			AccessToken.setCurrentAccessToken(null);
			CommonModuleUtils.SendMessageWithParametersInGLThread("onLogoutResult", null);
		}
	}

	/**
	 * "event_name" is required. "event_value" is an optional string parsed as a double: a missing
	 * value counts as "0", "12.5" gives 12.5, and "abc" gives 0. Each key in "event_params" is
	 * read with getString into a string Bundle entry.
	 */
	public void ___logCustomEvent___(final JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}

			final String eventName = _params.getString("event_name");
			
			final String valueStr = _params.has("event_value")
										? _params.getString("event_value")
										: "0";
			double tmpValue;
			try {
				tmpValue = Double.parseDouble(valueStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				tmpValue = 0;
			}
			final double eventValue = tmpValue;
			final JSONObject jsonEventParams = _params.has("event_params") ? _params.getJSONObject("event_params") : null;
			
			final Bundle eventParams = new Bundle();

			if(jsonEventParams != null) {
				
				Iterator<String> keys = jsonEventParams.keys();
	    
				while(keys.hasNext()) {
			        String key = keys.next();
					eventParams.putString(key, jsonEventParams.getString(key));
				}
			}

			// All parsing finishes before the thread starts, so JSON errors are caught by the
			// outer handler on the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					logger.logEvent(eventName, eventValue, eventParams);
				}
			}).start();
	    } catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Logs an unlocked-achievement event with value 1 and the given description.
	 */
	public void ___logAchievementUnlocked___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String description = _params.getString("description");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
					logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, 1, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * "amount" is read with getInt and becomes the event's value. "product" is the fixed content
	 * type.
	 */
	public void ___logAddToCart___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String currency = _params.getString("currency");
			final double price = _params.getInt("amount");
			final String content_id = _params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Logs a completed-registration event with value 1, the method and the currency.
	 */
	public void ___logCompleteRegistration___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String registration_method = _params.getString("registration_method");
			final String currency = _params.getString("currency");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registration_method);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, 1, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
			ex.printStackTrace();	
		}
	}


	/**
	 * Same parameters as add-to-cart, logged as a viewed-content event.
	 */
	public void ___logContentView___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String currency = _params.getString("currency");
			final double price = _params.getInt("amount");
			final String content_id = _params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, price, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * "amount" must be present, or getInt throws and nothing is logged. The event value is fixed
	 * at 1, with one item and payment info marked available.
	 */
	public void ___logInitiatedCheckout___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String currency = _params.getString("currency");
			_params.getInt("amount");
			final String content_id = _params.getString("content_id");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "true");
					logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, 1, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	}

	/**
	 * The level is appended to the event name, so level 3 logs EVENT_NAME_ACHIEVED_LEVEL + "_3",
	 * and the level is also put in the params.
	 */
	public void ___logLevelAchieved___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final int level = _params.getInt("level");
			final String levelNameString = AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL + "_" + level;

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, level);
					logger.logEvent(levelNameString, 1, facebookParameters);
				}
			}).start();

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the other log methods, this one logs synchronously on the calling thread.
	 * Currency.getInstance throws IllegalArgumentException for an unknown code, which the catch
	 * swallows, and then nothing is logged.
	 */
	public void ___logPurchase___(JSONObject _params){
	    try {
			if (logger == null) {
				return;
			}

			String currency = _params.getString("currency");
			double amount = _params.getDouble("amount");
			String content_id = _params.getString("content_id");

			Bundle purchaseBundle = new Bundle();
			purchaseBundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
			purchaseBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
			purchaseBundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
			logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), purchaseBundle);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Logs a rated event with value 1; max_rating_value is passed through as a string.
	 */
	public void ___logRate___(JSONObject _params) {
	    try {
			if (logger == null) {
				return;
			}
			
			final String content_id = _params.getString("content_id");
			final String max_rating_value = _params.getString("max_rating_value");

			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle facebookParameters = new Bundle();
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
					facebookParameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, content_id);
			        facebookParameters.putString(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, max_rating_value);

					logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, 1, facebookParameters);
				}
			}).start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Must be called from the activity's own onActivityResult so the login callback registered in
	 * init fires.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static void onPause() {

	}

	public static void onResume() {

	}
}
