/*
 * Plays short sounds named by keys in the loyalty sound resources, through one shared SoundPool
 * that plays at most two streams at once. playSound maps a key either to an "R.raw." resource name
 * or to a URL path whose downloaded file sits in FileCache. The first play of each sound starts an
 * asynchronous load and plays it when loading completes, while later plays reuse the sample id
 * kept in loadedSoundIds.
 */
package com.syrira.syriraSDK.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.net.download.FileDownloader;
import com.syrira.syriraSDK.net.download.cache.FileCache;

import java.util.HashMap;

public final class SoundPlayer {

    public static SoundPlayer instance;
    public final  SoundPool   soundPool;
    private final HashMap<String, Integer> loadedSoundIds;
    // The key of each sound still loading, by its sample id.
    private final HashMap<Integer, String> loadingKeys = new HashMap<>();
    private       FileCache                 soundCache;

    public SoundPlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .build();

        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();

        loadedSoundIds = new HashMap<>();
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Does nothing when sound is off, when no resource map exists, or when the key maps to null or
     * "NONE".
     */
    public void playSound(Context context, String key) {
        if (!Syrira.getInstance().isSoundEnabled()) {
            return;
        }
        if (LoyaltyManager.getInstance().soundResources == null) {
            return;
        }
        String val = LoyaltyManager.getInstance().soundResources.get(key);

        if (val == null || val.equals("NONE")) {
            return;
        }
        if (val.startsWith("R.raw.")) {
            // Keeps the text after the last dot, so "R.raw.click" becomes "click"; getIdentifier
            // returns 0 for an unknown name, and playRawResource ignores that.
            val = val.substring(val.lastIndexOf('.') + 1);
            int id = context.getResources().getIdentifier(val, "raw", context.getPackageName());
            playRawResource(context, id);
        } else {
            loadSound(context, val);
        }
    }

    private void loadSound(Context context, String val) {
        String filename = SyriraUtils.getFileNameFromUrl(val);
        // Only mp3 and ogg files are loaded; a name without a dot is compared whole, so it is
        // normally rejected.
        String ext = filename.substring(filename.lastIndexOf('.') + 1);
        if (!ext.equals("mp3") && !ext.equals("ogg")) {
            return;
        }
        // The cache is created lazily on the first URL sound.
        if (soundCache == null) {
            soundCache = new FileCache(context);
        }
        if (loadedSoundIds == null) {
            return;
        }

        // The key FileDownloader cached the file under.
        String key = FileDownloader.Task.getFileName(BaseUrls.baseUrl + val);
        if (!loadedSoundIds.containsKey(key)) {
            // The single load listener is replaced on each new load, so each completed load finds
            // its own key by its sample id.
            soundPool.setOnLoadCompleteListener(
                    (soundPool, soundId, status) -> onUrlSoundLoaded(loadingKeys.remove(soundId), 0, soundPool, soundId, status));
            // SoundPool.load returns the sample id at once, before loading finishes, and that id
            // keys the pending entry.
            loadingKeys.put(soundPool.load(soundCache.getPath(key), 1), key);
        } else {
            playLoaded(loadedSoundIds.get(key), 0);
        }
    }

    private void playLoaded(int id, int loops) {
        // Plays at full volume on both channels with priority 0 and normal rate; loops 0 plays the
        // sound once.
        soundPool.play(id, 1, 1, 0, loops, 1);
    }

    private void onSoundLoaded(String id, int loops, SoundPool soundPool, int sampleId, int status) {
        // A status of 0 means SoundPool loaded the sample successfully.
        if (status == 0) {
            // Raw sounds are cached under their resource id as a string, and URL sounds under
            // their cache key; a failed load is not cached, so it is retried on the next play.
            loadedSoundIds.put(id, sampleId);
            playLoaded(sampleId, loops);
        }
    }

    private void playRawResource(Context context, int id) {
        if (loadedSoundIds == null) {
            return;
        }
        if (id == 0) {
            return;
        }
        // Raw resources are looked up by the decimal string of their resource id, e.g. id 42 under
        // "42".
        if (!loadedSoundIds.containsKey(String.valueOf(id))) {
            soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onSoundLoaded(loadingKeys.remove(sampleId), 0, soundPool, sampleId, status));
            loadingKeys.put(soundPool.load(context, id, 1), String.valueOf(id));
        } else {
            playLoaded(loadedSoundIds.get(String.valueOf(id)), 0);
        }
    }

    /**
     * Mirrors onSoundLoaded for URL sounds, storing the sample id under the cache key so the next
     * play skips loading.
     */
    private void onUrlSoundLoaded(String filename, int loops, SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            loadedSoundIds.put(filename, sampleId);
            playLoaded(sampleId, loops);
        }
    }
}
