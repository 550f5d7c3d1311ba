// Stand-in for the Cosmic platform's kd.bos.cache.TempFileCache: temporary files (uploads, exports) reachable by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Saves the stream as a temp file named fileName, kept timeoutSeconds, and returns its download URL. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    /** The content of the temp file behind a URL returned by saveAsUrl. */
    InputStream getInputStream(String url);
}
