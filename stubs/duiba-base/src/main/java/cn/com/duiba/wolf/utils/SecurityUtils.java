// Stand-in for the maker's base library (cn.com.duiba): Base64 decoding (standard or URL-safe alphabet).
package cn.com.duiba.wolf.utils;

import java.util.Base64;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static byte[] decodeBase64(String value) {
        String s = value.trim().replace('-', '+').replace('_', '/');
        return Base64.getMimeDecoder().decode(s);
    }
}
