/*
 * Hashes a string's bytes with MD5 into hex text, returning an empty string if hashing throws;
 * also holds a file-category enum.
 */
package app.filepicker;

import java.security.MessageDigest;

public class FileHashUtil {
    public static String md5(String source) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aHash : hash) {
                // Masking with 0xFF widens the signed byte to 0..255, so byte -1 prints as ff, not
                // ffffffff.
                hexString.append(Integer.toHexString(0xFF & aHash));
            }
            return hexString.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public enum FileType {
        application, image, video, audio, file
    }
}
