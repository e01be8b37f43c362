/*
 * Tests image and file downloading against a local HttpServer on a free port that BaseUrls.baseUrl
 * points at during each test. BitmapDownloader resolves relative paths against that base URL and
 * fills a memory cache and a disk cache. FileDownloader saves into FileCache, and ImageLoader
 * binds results to views. Callbacks are delivered on the main looper, so the local waitUntil idles
 * that looper while polling. The server answers from the path alone: any path containing "missing"
 * gets a 404 with no body, a ".png" path gets a 4x3 PNG, and any other path gets its own path
 * text, sent without a length when it contains "chunked".
 */
package com.syrira.syriraSDK.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.syrira.syriraSDK.net.download.FileDownloader;
import com.syrira.syriraSDK.net.download.UrlListSource;
import com.syrira.syriraSDK.net.download.cache.FileCache;
import com.syrira.syriraSDK.utils.BaseUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloaderTest {
    /**
     * Robolectric's application context, shared by the downloaders and caches built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 4x3 RGB image as PNG bytes once per test; every ".png" path returns
        // these bytes.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.contains("missing");
            // a .png path gets the image, any other its own path as the body; "chunked" has no length
            byte[] body = path.endsWith(".png") ? png.toByteArray() : path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // In sendResponseHeaders a length of -1 means no body and 0 means chunked encoding. So
            // "/img/missing.png" gets 404 with no body, "/sounds/chunked.ogg" gets 200 chunked,
            // and "/img/star.png" gets 200 with the PNG length.
            exchange.sendResponseHeaders(found ? 200 : 404, !found ? -1 : path.contains("chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (found) out.write(body); }
        });
        server.start();
        // The trailing slash lets relative paths such as "img/star.png" be appended directly.
        BaseUrls.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the base URL so later tests do not point at the stopped server.
        BaseUrls.baseUrl = "";
    }

    @Test
    public void imagesAreFetchedIntoBothCachesAndHandedToTheCallback() throws Exception {
        BitmapDownloader downloader = new BitmapDownloader(context);
        // Both caches are keyed by the full URL, not the relative path.
        String url = BaseUrls.baseUrl + "img/star.png";
        List<Bitmap> first = load(downloader, "img/star.png");
        assertEquals(1, first.size());
        // The memory cache holds the same Bitmap instance that was handed to onSuccess.
        assertSame(first.get(0), downloader.memoryCache.get(url));
        File onDisk = new File(downloader.diskCache.directory + DiskCache.getFileName(url));
        // The disk copy may be written after the callback, hence the wait.
        waitUntil(onDisk::exists);

        server.stop(0);
        // With the server stopped, assertSame proves the second load came from the memory cache.
        assertSame(first.get(0), load(downloader, "img/star.png").get(0));
        // an image that isn't cached fails when the server can't be reached
        assertEquals(null, load(downloader, "img/moon.png"));
        // a new downloader has an empty memory cache: the image comes from disk
        assertNotNull(load(new BitmapDownloader(context), "img/star.png").get(0));
    }

    @Test
    public void aMissingOrUndecodableImageFailsTheWholeBatch() throws Exception {
        // One 404 in the batch makes the whole load call onError, even though the star alone would
        // succeed.
        assertEquals(null, load(new BitmapDownloader(context), "img/star.png", "img/missing.png"));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device does
        // The body of "img/notes.txt" is its path text, which does not decode as a bitmap once
        // invalid data is no longer allowed.
        assertEquals(null, load(new BitmapDownloader(context), "img/notes.txt"));
    }

    @Test
    public void downloadedFilesGoIntoTheFileCache() throws Exception {
        FileDownloader downloader = new FileDownloader(context);
        downloader.executor.execute(downloader.new Task<>(new UrlListSource<String>(
                Collections.singletonList("sounds/click.ogg?v=2")), new FileDownloader.Callback<String>() {}));
        // The server's body is the request path without the query, so the content
        // "/sounds/click.ogg" shows the file was fetched and stored under the name derived from
        // the full URL with "?v=2".
        waitUntil(() -> cached("sounds/click.ogg?v=2").equals("/sounds/click.ogg"));
        // a file of unknown length doesn't end the batch; a file of the same name elsewhere has its own entry
        downloader.executor.execute(downloader.new Task<>(new UrlListSource<String>(
                Arrays.asList("sounds/chunked.ogg", "other/click.ogg")), new FileDownloader.Callback<String>() {}));
        // Both click.ogg URLs yield different cache names, since "/other/click.ogg" appears as its
        // own content.
        waitUntil(() -> cached("other/click.ogg").equals("/other/click.ogg"));
    }

    @Test
    public void aSaveThatFailsMidwayLeavesNoFileAndClosesTheStream() throws Exception {
        FileCache cache = new FileCache(context);
        AtomicBoolean closed = new AtomicBoolean();
        cache.save("cut.ogg", new InputStream() {
            int sent;

            @Override
            public int read() throws IOException {
                // Returns 1 for the first 100 reads and throws on the 101st, so the save fails
                // after writing part of the file.
                if (sent++ < 100) return 1;
                throw new IOException("connection reset");
            }

            @Override
            public void close() {
                closed.set(true);
            }
        });
        cache.save("whole.ogg", new ByteArrayInputStream(new byte[10]));
        // Since saves run in order, once whole.ogg exists the failed cut.ogg save has already
        // ended.
        waitUntil(() -> new File(cache.getPath("whole.ogg")).exists()); // writes run one after another
        assertFalse(new File(cache.getPath("cut.ogg")).exists());
        assertTrue(closed.get());
    }

    /** What the file cache holds for a path under the base url, or "" when nothing. */
    private String cached(String path) {
        try {
            // Reads the cached file whose name FileDownloader.Task derives from the full URL.
            return new String(Files.readAllBytes(Paths.get(new FileCache(context)
                    .getPath(FileDownloader.Task.getFileName(BaseUrls.baseUrl + path)))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file reads as "", so a polling waitUntil keeps waiting instead of failing.
            return "";
        }
    }

    @Test
    public void aViewShowsItsLatestRequestsImageOrThePlaceholder() throws Exception {
        ImageLoader loader = new ImageLoader(context);
        ImageView image = new ImageView(context);
        WPImageView failed = new WPImageView(context);
        loader.display(Collections.singletonList("img/missing.png"), image);
        // A second request on the same view replaces the first; the view must end with the star,
        // not the placeholder from the failed request.
        loader.display(Collections.singletonList("img/star.png"), image);
        loader.display(Collections.singletonList("img/missing.png"), failed);
        // views empties once the loader has no view waiting on a request.
        waitUntil(loader.views::isEmpty);
        Thread.sleep(200); // lets the replaced request end too
        shadowOf(Looper.getMainLooper()).idle();
        // -1 means the drawable was not created from a resource, so the view shows the downloaded
        // bitmap rather than the placeholder.
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // A WPImageView whose request fails gets the placeholder as its background.
        assertEquals(R.drawable.ic_temp_placeholder, shadowOf(failed.getBackground()).getCreatedFromResId());
    }

    /** Loads the paths and returns the bitmaps handed to onSuccess, or null after onError. */
    private static List<Bitmap> load(BitmapDownloader downloader, String... paths) throws InterruptedException {
        // Holds null while waiting, the list after onSuccess or "error" after onError, so the
        // caller can tell the cases apart.
        AtomicReference<Object> result = new AtomicReference<>();
        downloader.load(new ImageRequest<>(Arrays.asList(paths)), new BitmapDownloader.Callback<Bitmap>() {
            @Override
            public void onSuccess(Loader<Bitmap> loader, List<Bitmap> list) {
                // onSuccess must run on the main looper; a failure here surfaces while the looper
                // is idled in waitUntil.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(list);
            }

            @Override
            public void onError(Loader<Bitmap> loader) {
                result.set("error");
            }
        });
        waitUntil(() -> result.get() != null);
        // Any non-list result came from onError and is returned as null.
        return result.get() instanceof List ? (List<Bitmap>) result.get() : null;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 s; unlike SdkHost.waitUntil it asserts the condition at the end, so a
        // timeout fails the test directly.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idles the main looper each round so callbacks posted to it can run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
