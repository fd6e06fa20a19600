// Stand-in for the platform's temporary file store: files kept in memory by the address it gives them.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.google.common.io.ByteStreams;

public final class TempFileCache {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    TempFileCache() {
    }

    /** Empties the store, for a new run. */
    public static void reset() {
        FILES.clear();
    }

    /** Keeps the stream's content as a file of that name (it does not expire here); its address. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "/tempfile/" + (FILES.size() + 1) + "/" + name;
        try {
            FILES.put(url, ByteStreams.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The file at an address; null when the store holds none there. */
    public InputStream getInputStream(String url) {
        byte[] content = FILES.get(url);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
