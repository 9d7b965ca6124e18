package com.obvifen.base_lib.log.logcat.helpers;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Runs an outside command (the crash handler's logcat dump) and cleans up after it.
 */
public class RuntimeHelper {

    /**
     * Starts the command, the first element being the program. Throws when it cannot be started,
     * for example when the program does not exist.
     */
    public static Process exec(List<String> commandLine) throws IOException {
        return Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
    }

    /**
     * Closes the process's streams and ends it.
     */
    public static void destroy(Process process) {
        close(process.getOutputStream());
        close(process.getInputStream());
        close(process.getErrorStream());
        process.destroy();
    }

    private static void close(Closeable stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
