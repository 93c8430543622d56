/*
 * Hashes text or bytes with MD5 and returns the 16-byte digest as 32 hex characters through okio's
 * ByteString.
 */
package club.cynotor.base.util;

import okio.ByteString;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils {
    /**
     * 生成MD5字串
     *
     * @param input 输入串
     * @return 转换后的MD5串
     */
    public static String md5(String input) {
        String result = null;
        // Null, empty or all-whitespace input returns null without hashing. Other text is hashed
        // untrimmed, as UTF-8 bytes.
        if (null != input && 1 <= input.trim().length()) {
            try {
                result = md5Bytes(input.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * 生成MD5字串
     */
    public static String md5Bytes(byte[] input) {
        String result = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] md5bytes = md.digest(input);

            result = ByteString.of(md5bytes).hex();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return result;
    }
}
