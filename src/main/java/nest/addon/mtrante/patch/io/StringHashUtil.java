package nest.addon.mtrante.patch.io;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 (lower-case hex) of a text's UTF-8 bytes, equal to FileHashCollector's hash of a file
 * holding that text.
 */
public class StringHashUtil {
    public static String hashString(String text) throws NoSuchAlgorithmException {
        return hashBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    static String hashBytes(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
