package com.mivorio.dev752692.app851250;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** Downloads a URL over HTTP into a file. */
public final class Downloader {
    interface ProgressCallback {
        int getUpdateThreshold();

        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    static File download(String fromUri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        throw new IOException("not yet");
    }
}
