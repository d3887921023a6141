package com.dalbevik.libs.utils;

import java.io.Closeable;
import java.io.IOException;

class StreamUtils {

    /**
     * Closes quietly: null is skipped and a failure to close is only printed.
     */
    static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
