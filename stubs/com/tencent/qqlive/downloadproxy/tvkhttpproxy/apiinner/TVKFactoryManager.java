/*
 * Stand-in for the download proxy's factory: the play manager (TVKPlayManagerImpl, once the SDK's
 * init has handed the proxy its context) and the reader of the proxy's offline files, which are
 * kept as plain files here.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;

import java.io.IOException;
import java.io.RandomAccessFile;

public class TVKFactoryManager {
    private static ITVKPlayManager playManager;
    private static final EncryptFileIO ENCRYPT_FILE_IO = new EncryptFileIO();

    /** Null until the SDK's init has given the proxy its context. */
    public static synchronized ITVKPlayManager getPlayManager() {
        if (playManager == null && TVKTencentDownloadProxy.getApplicationContext() != null) {
            playManager = new TVKPlayManagerImpl();
        }
        return playManager;
    }

    public static EncryptFileIO getEncryptFileIO() {
        return ENCRYPT_FILE_IO;
    }

    /** Reads an offline file for the player: open gives its length, read the bytes read. */
    public static class EncryptFileIO {

        public long decryptIOOpen(String path) throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                return file.length();
            }
        }

        public long decryptIORead(String path, byte[] buffer, int bufferLen, long offset) throws IOException {
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                file.seek(offset);
                return Math.max(0, file.read(buffer, 0, bufferLen));
            }
        }

        public long decryptIOClose(String path) {
            return 0;
        }
    }
}
