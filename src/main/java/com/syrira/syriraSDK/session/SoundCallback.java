package com.syrira.syriraSDK.session;

import com.syrira.syriraSDK.net.download.Downloader2;

/**
 * This only keeps the manager. Sound download results are not acted on here.
 */
final class SoundCallback implements Downloader2.Callback<String> {
    final SessionManager manager;

    SoundCallback(SessionManager manager) {
        this.manager = manager;
    }
}
