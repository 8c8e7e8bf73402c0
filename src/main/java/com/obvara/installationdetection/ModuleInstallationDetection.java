/*
 * Answers package queries that arrive as JSON parameters. Each public ___name___ method except
 * ___launchApp___ reads package names, checks them with the PackageManager, and hands a JSON
 * result under a fixed message name to CommonModuleUtils.SendMessageWithParametersInGLThread.
 * ___launchApp___ starts the package's launch activity and sends nothing back. initialize must run
 * first: it stores ModuleCommon._context as the activity that every check uses, and registers this
 * object with AndroidNDKHelper under a receiver name. isPackageInstalled is the shared check, and
 * ___checkAllGamesInstalled___ also compares each name with this app's own package.
 */
package com.obvara.installationdetection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.CommonModuleUtils;
import com.obvara.common.LogWrapper;
import com.obvara.common.ModuleCommon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInstallationDetection {

	private static final String TAG = ModuleInstallationDetection.class.getSimpleName();
	private Activity activity = null;

	public ModuleInstallationDetection() {

	}

	public void initialize() {

		LogWrapper.d(TAG, "initialize");

		// Every method below dereferences activity, so calling one before initialize throws a
		// NullPointerException.
		activity = ModuleCommon._context;

		AndroidNDKHelper.AddNDKReceiver(this, "ndk-receiver-installationdetection-module");

	}

	private boolean isCurrentGame(String packagename) {
		// The match ignores case, so "Com.A.B" counts as the current package "com.a.b".
		return activity.getPackageName().equalsIgnoreCase(packagename);
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = activity.getPackageManager();
		try {
			// Only existence matters: the returned info is discarded, and a NameNotFoundException
			// is the only sign that the package is absent.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public void ___isGameInstalled___(JSONObject parameters) throws JSONException {

		// getString throws JSONException when packageName is absent; it propagates to the caller
		// and no message is sent.
		String kPackageName = parameters.getString("packageName");

		boolean kIsInstalled = isPackageInstalled(kPackageName);

		JSONObject json = new JSONObject();
		json.put("isInstalled", kIsInstalled);
		json.put("packageName", kPackageName);

		CommonModuleUtils.SendMessageWithParametersInGLThread("isGameInstalledStatus", json);
	}

	public void ___checkNumerOfGameInstalled___(JSONObject parameters) throws JSONException {

		JSONArray packagesArray = parameters.getJSONArray("packageNames");
		int numberOfGamesInstalled = 0;
		// Duplicates are counted each time: ["a","a"] with a installed gives 2. An empty array
		// still sends a count of 0.
		for (int index = 0; index < packagesArray.length(); index++) {
			if (isPackageInstalled(packagesArray.getString(index))) {
				numberOfGamesInstalled = numberOfGamesInstalled + 1;
			}
		}

		JSONObject json = new JSONObject();
		json.put("numberOfGamesInstalled", numberOfGamesInstalled);

		CommonModuleUtils.SendMessageWithParametersInGLThread("numberOfGameInstalledStatus", json);
	}

	public void ___checkListOfGameInstalled___(JSONObject parameters) throws JSONException {

		JSONArray kPackageArray = parameters.getJSONArray("packageNames");

		JSONObject json = new JSONObject();
		for (int index = 0; index < kPackageArray.length(); index++) {
			String packageName = kPackageArray.getString(index);
			boolean kIsInstalled = isPackageInstalled(packageName);
			// A repeated name overwrites its earlier key, so the reply has one entry per distinct
			// name. An empty array sends an empty object.
			json.put(packageName, kIsInstalled);
		}
		CommonModuleUtils.SendMessageWithParametersInGLThread("checkListOfGameInstalledStatus", json);
	}

	public void ___checkAllGamesInstalled___(JSONObject parameters) throws JSONException {

		JSONArray packagesArray = parameters.getJSONArray("packageNames");

		JSONObject json = new JSONObject();
		for (int i = 0; i < packagesArray.length(); i++) {
			String packageName = packagesArray.getString(i);

			boolean kIsInstalled = isPackageInstalled(packageName);
			boolean kIsCurrentGame = isCurrentGame(packageName);

			JSONObject subJson = new JSONObject();
			// The keys keep the k prefix literally, so the receiving side must read "kIsInstalled"
			// and "kIsCurrentGame".
			subJson.put("kIsInstalled", kIsInstalled);
			subJson.put("kIsCurrentGame", kIsCurrentGame);

			json.put(packageName, subJson);
		}
		CommonModuleUtils.SendMessageWithParametersInGLThread("checkAllGamesInstalledStatus", json);
	}

	public void ___launchApp___(JSONObject parameters) throws JSONException {

		String packageName = parameters.getString("packageName");
		// Returns null when the package has no launcher activity or is not installed; nothing is
		// launched then.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			activity.startActivity(intent);
		}

	}
}
