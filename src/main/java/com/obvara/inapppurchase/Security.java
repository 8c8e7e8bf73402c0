package com.obvara.inapppurchase;

import android.text.TextUtils;
import android.util.Base64;

import com.obvara.common.LogWrapper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by the store's key.
 */
public class Security {

    private static final String TAG = "IABUtil/Security";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the Base64
     * X.509 public key; false for anything empty or malformed.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails here, before any key parsing or crypto is tried.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LogWrapper.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Bad Base64 throws IllegalArgumentException, and a key that is not X.509 RSA throws a
            // GeneralSecurityException. Both are caught below and give false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // These bytes must match exactly what was signed. AppTestCase.sign uses the same
            // getBytes() call.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            LogWrapper.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
