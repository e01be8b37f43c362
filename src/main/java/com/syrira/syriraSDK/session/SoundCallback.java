package com.syrira.syriraSDK.session;

import com.syrira.syriraSDK.data.network.request.download.DataDownloader;

/**
 * This only keeps the manager. Sound download results are not acted on here.
 */
final class SoundCallback implements DataDownloader.Callback<String> {
    final SessionManager manager;

    SoundCallback(SessionManager manager) {
        this.manager = manager;
    }
}
