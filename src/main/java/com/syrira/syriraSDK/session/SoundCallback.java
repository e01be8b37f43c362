/*
 * Callback for the sound downloads started by SessionManager; it holds the manager that requested
 * them.
 */
package com.syrira.syriraSDK.session;

import com.syrira.syriraSDK.net.download.FileDownloader;

final class SoundCallback implements FileDownloader.Callback<String> {
    final SessionManager manager;

    SoundCallback(SessionManager manager) {
        this.manager = manager;
    }
}
