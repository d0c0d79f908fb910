package com.fr.general;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Finds the native libraries shipped in the main resources for this OS and CPU.
 */
public class CommonArchUtils {

    /**
     * Copies the native library of the given name for this OS and CPU out of the main resources,
     * from {@code /native/<os>-<arch>/<dir>/<mapped name>} such as
     * {@code /native/linux-amd64/record/librecordThread.so} for "record/recordThread", to a file
     * of the same relative path under the temporary directory.
     *
     * @param libName the library name, optionally under a directory, e.g. "FineAssist"
     * @return the absolute path of the copied file
     * @throws IOException when there is no such library for this platform or the copy fails
     */
    public static String findAgentPath(String libName) throws IOException {
        String platform = platform();
        int slash = libName.lastIndexOf('/');
        String relative = platform + "/" + libName.substring(0, slash + 1)
                + System.mapLibraryName(libName.substring(slash + 1));
        try (InputStream in = CommonArchUtils.class.getResourceAsStream("/native/" + relative)) {
            if (in == null) {
                throw new FileNotFoundException("No native library " + libName + " for " + platform);
            }
            File file = new File(System.getProperty("java.io.tmpdir"), "fine-native/" + relative);
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        }
    }

    private static String platform() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (os.startsWith("windows")) {
            os = "windows";
        } else if (os.startsWith("mac")) {
            os = "mac";
        }
        return os.replace(' ', '_') + "-" + System.getProperty("os.arch");
    }
}
