/*
 * Hashes every regular file directly inside a folder, giving one lower-case hex SHA-256 string per
 * file, in the same form as StringHashUtil.hashString.
 */
package nest.addon.mtrante.patch.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * SHA-256 hashes of the regular files directly in one folder.
 */
public class FileHashCollector {
    /**
     * A missing folder gives an empty list.
     */
    public static ArrayList<String> collectHashes(Path folder) throws IOException {
        ArrayList<String> hashes = new ArrayList<>();
        if (!Files.isDirectory(folder)) return hashes;
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            // Subfolders are skipped, and the list is collected before the stream closes. Its
            // order is whatever Files.list gives.
            files = list.filter(Files::isRegularFile).toList();
        }
        try {
            for (Path file : files) hashes.add(StringHashUtil.hashBytes(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return hashes;
    }
}
