// Stand-in for the platform's file service: files kept in memory by their stored path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public final class FileService {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    FileService() {
    }

    /** Empties the store, for a new run. */
    public static void reset() {
        FILES.clear();
    }

    /** Keeps a file at its stored path (the scenario's files). */
    public static void put(String path, byte[] content) {
        FILES.put(path, content);
    }

    /** The file stored at a path; a path that holds none is refused. */
    public InputStream getInputStream(String path) {
        byte[] content = FILES.get(path);
        if (content == null) {
            throw new KDBizException("file not found: " + path);
        }
        return new ByteArrayInputStream(content);
    }
}
