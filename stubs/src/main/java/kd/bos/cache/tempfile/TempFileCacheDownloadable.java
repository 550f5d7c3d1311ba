// Stand-in for the Cosmic platform's kd.bos.cache.tempfile.TempFileCacheDownloadable: a temp file cache whose files are
// fetched by the configKey and id parameters of their URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {

    Content get(String configKey, String id);

    /** A temp file's content. */
    class Content {
        private final InputStream inputStream;

        public Content(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
