/*
 * Produces lowercase hex HMAC-SHA256 signatures, used by DataHelper.sendLocations, and derives a
 * 64-byte device-bound key by joining two SHA-256 digests. Checked crypto exceptions are caught
 * inside each method rather than propagated.
 */
package com.norlavio.lib;

import android.content.Context;
import android.provider.Settings;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtil {
    private static final String ALGORITHM = "HmacSHA256";
    private static final String FORMAT = "SHA-256";

    public static String hmacSha256(String key, String input){
        String hash = "";
        try {
            Mac sha256HMAC = Mac.getInstance(ALGORITHM);
            // String.getBytes uses the platform default charset for both the key and the message.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);

            sha256HMAC.init(secretKey);

            byte[] bytes = sha256HMAC.doFinal(input.getBytes());

            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // giving two zero-padded digits. Byte 0x0A becomes 266, then "10a", then "0a";
                // byte -1 becomes 0x1FF, then "ff". A 32-byte MAC yields 64 characters.
                hash += Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {}

        return hash;
    }

    // Derives a fixed, device-specific key from two SHA-256 digests: a reference date with the
    // context class name, and the Android ID with the app package name.
    public static byte[] generateRandomKey(Context context) {
        byte[] encryptedKey = new byte[64];
        Date referenceDate = new Date(7644373);

        try {
            MessageDigest messageDigest1 = MessageDigest.getInstance(FORMAT);
            MessageDigest messageDigest2 = MessageDigest.getInstance(FORMAT);
            // Date.toString formats in the default time zone, so this digest input follows the
            // device's zone setting.
            String dateStr = referenceDate.toString().concat(context.getClass().getCanonicalName());
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID
                ).concat(context.getPackageName());

            messageDigest1.update(dateStr.getBytes());
            messageDigest2.update(androidId.getBytes());

            // Two 32-byte SHA-256 digests fill the 64-byte result exactly, with the date digest
            // first.
            encryptedKey = concatByteArray(messageDigest1.digest(), messageDigest2.digest());
        } catch (NoSuchAlgorithmException e) {}

        return encryptedKey;
    }

    // Joins two byte arrays into one 64-byte array.
    private static byte[] concatByteArray(byte[] byteArray1, byte[] byteArray2) {
        // Combined input over 64 bytes throws ArrayIndexOutOfBoundsException; shorter input leaves
        // trailing zero bytes.
        byte[] newByteArray = new byte[64];

        System.arraycopy(byteArray1, 0, newByteArray, 0, byteArray1.length);
        System.arraycopy(byteArray2, 0, newByteArray, byteArray1.length, byteArray2.length);

        return newByteArray;
    }
}
