package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A store over another SharedPreferences whose keys and values never appear as plain text in its
 * file. Each key is kept as a keyed digest, and each value as the digest of its key and value, so a
 * read compares digests and nothing stored can be decoded back.
 */

public class ObscuredSharedPreferences {

    public static final String TAG = ObscuredSharedPreferences.class.getSimpleName();

    /** The per-install secret the digests are keyed with, made once and kept in the same file */
    private static final String SALT_KEY = "salt";

// ---------------------------------------------------------------------------------------------------------------------

    private final SharedPreferences delegate;
    private final byte[] salt;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;

        String storedSalt = delegate.getString(SALT_KEY, null);
        if (storedSalt == null) {
            byte[] newSalt = new byte[32];
            new SecureRandom().nextBytes(newSalt);
            storedSalt = Base64.encodeToString(newSalt, Base64.NO_WRAP);
            delegate.edit().putString(SALT_KEY, storedSalt).commit();
        }
        salt = Base64.decode(storedSalt, Base64.NO_WRAP);
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Returns the value stored under key, or defValue when none is stored or it matches neither value */
    public boolean getBoolean(String key, boolean defValue) {
        String stored = delegate.getString(digest(key), null);

        if (digest(key + "=" + true).equals(stored)) return true;
        if (digest(key + "=" + false).equals(stored)) return false;
        return defValue;
    }

    public Editor edit() {
        return new Editor(delegate.edit());
    }

    private String digest(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // HmacSHA256 and UTF-8 are on every Android device
            throw new IllegalStateException(e);
        }
    }

// ---------------------------------------------------------------------------------------------------------------------

    public class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putString(digest(key), digest(key + "=" + value));
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
