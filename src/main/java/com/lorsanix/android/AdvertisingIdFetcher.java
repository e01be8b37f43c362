/*
 * Looks up the advertising ID off the main thread and hands the result to a caller-supplied
 * callback. The callback is kept in a field and read when the task posts its result.
 */
package com.lorsanix.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class AdvertisingIdFetcher {

    public void requestAdvertisingId(AdvertisingIdCallback cb) {

        // A null callback returns at once, so no lookup starts.
        if (cb == null) {
            return;
        }

        Activity unityActivity = UnityPlayer.currentActivity;

        Context context = unityActivity.getApplicationContext();
        // A second request made before the first finishes overwrites this field, so both results
        // go to the newest callback.
        callback = cb;

        GetAdIdTask task = new GetAdIdTask(context);
        task.execute();
    }

    private AdvertisingIdCallback callback;

    private class GetAdIdTask extends AsyncTask<Void, Void, AdvertisingIdResult> {

        private Context context;

        public GetAdIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected AdvertisingIdResult doInBackground(Void... params) {

            // These defaults survive any failure: the result then has an empty ID, tracking true
            // and the exception text.
            String adId = "";
            Boolean trackEnabled = true;

            String errorMsg = null;

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                adId = adInfo.getId();
                trackEnabled = !adInfo.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                errorMsg = e.toString();
            }

            return new AdvertisingIdResult(adId, trackEnabled, errorMsg);
        }

        @Override
        protected void onPostExecute(AdvertisingIdResult result) {

            // Runs on the main thread after the background work.
            result.execute(callback);
        }
    }
}
