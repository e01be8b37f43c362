package com.syrira.syriraSDK.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.core.net.media.loader.cache.DiskCache;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.net.download.Downloader2;
import com.syrira.syriraSDK.net.download.UrlListSource;
import com.syrira.syriraSDK.utils.BaseUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) { if (found) png.writeTo(out); }
        });
        server.start();
        BaseUrls.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        BaseUrls.baseUrl = "";
    }

    @Test
    public void imagesAreFetchedIntoBothCachesAndHandedToTheCallback() throws Exception {
        BitmapDownloader downloader = new BitmapDownloader(context);
        String url = BaseUrls.baseUrl + "img/star.png";
        List<Bitmap> first = load(downloader, "img/star.png");
        assertEquals(1, first.size());
        assertSame(first.get(0), downloader.memoryCache.get(url));
        File onDisk = new File(downloader.diskCache.directory + DiskCache.getFileName(url));
        waitUntil(onDisk::exists);

        server.stop(0);
        assertSame(first.get(0), load(downloader, "img/star.png").get(0));
        // a new downloader has an empty memory cache: the image comes from disk
        assertNotNull(load(new BitmapDownloader(context), "img/star.png").get(0));
    }

    @Test
    public void aMissingImageFailsTheWholeBatch() throws Exception {
        assertEquals(null, load(new BitmapDownloader(context), "img/star.png", "img/missing.png"));
    }

    @Test
    public void downloadedFilesGoIntoTheFileCache() throws Exception {
        Downloader2 downloader = new Downloader2(context);
        downloader.executor.execute(downloader.new Task2<>(new UrlListSource<String>(
                Collections.singletonList("sounds/click.ogg?v=2")), new Downloader2.Callback<String>() {}));
        File file = new File(context.getCacheDir(), "syriraSdk_cache/sounds/click.ogg");
        waitUntil(() -> file.length() > 0);
    }

    @Test
    public void aViewShowsItsLatestRequestsImageOrThePlaceholder() throws Exception {
        ImageLoader loader = new ImageLoader(context);
        ImageView image = new ImageView(context);
        WPImageView failed = new WPImageView(context);
        loader.display(Collections.singletonList("img/missing.png"), image);
        loader.display(Collections.singletonList("img/star.png"), image);
        loader.display(Collections.singletonList("img/missing.png"), failed);
        waitUntil(loader.views::isEmpty);
        Thread.sleep(200); // lets the replaced request end too
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_temp_placeholder, shadowOf(failed.getBackground()).getCreatedFromResId());
    }

    /** Loads the paths and returns the bitmaps handed to onSuccess, or null after onError. */
    private static List<Bitmap> load(BitmapDownloader downloader, String... paths) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        downloader.load(new ImageRequest<>(Arrays.asList(paths)), new BitmapDownloader.Callback<Bitmap>() {
            @Override
            public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(list);
            }

            @Override
            public void onError(Loader<Bitmap> loader) {
                result.set("error");
            }
        });
        waitUntil(() -> result.get() != null);
        return result.get() instanceof List ? (List<Bitmap>) result.get() : null;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
