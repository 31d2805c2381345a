/*
 * Callback for an SDK download's success, or its error code, cause and file.
 */
package com.ixtazo.lib.ersdk;

import java.io.File;

public interface DownloadListener {
    void onSuccess();

    void onError(int code, Exception error, File file);
}
