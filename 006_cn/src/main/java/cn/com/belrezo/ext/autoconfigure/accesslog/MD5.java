/*
 * Hashes a string's UTF-8 bytes with Spring's DigestUtils and returns the MD5 as 32 lower-case hex
 * characters.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.springframework.util.DigestUtils;

/**
 * MD5 digests as lower-case hex.
 */
public final class MD5 {

    private MD5() {
    }

    public static String md5(String value) throws NoSuchAlgorithmException {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
