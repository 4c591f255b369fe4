/*
 * Serves a PNG from a local HttpServer on a free port and loads it through OkHttpBitmapRequest
 * with a new OkHttpClient. The request writes the downloaded bytes to the cache file it is given
 * and decodes the bitmap; when a width and height are passed, the result is subsampled. Each test
 * gets its own server and temporary files, set up in servePng and shut down in stop.
 */
package com.octo.android.robospice.request.okhttp.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpBitmapRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private byte[] png;
    private String url;

    @Before
    public void servePng() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 400 x 300 bitmap compressed to PNG; the bytes are kept so the cache file can be
        // compared byte for byte.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/card.png", exchange -> {
            // The exact body length is sent, so the client receives a fixed-length response.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/card.png";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Bitmap load(OkHttpBitmapRequest request) throws Exception {
        // Gives the request a new client, then calls loadDataFromNetwork directly on the test
        // thread.
        request.setOkHttpClient(new OkHttpClient());
        return request.loadDataFromNetwork();
    }

    @Test
    public void downloadsToTheCacheFileAndDecodesFullSize() throws Exception {
        File cache = tmp.newFile();
        Bitmap bitmap = load(new OkHttpBitmapRequest(url, cache));
        assertArrayEquals(png, Files.readAllBytes(cache.toPath()));
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
    }

    @Test
    public void sizesAskedForGiveASmallerSample() throws Exception {
        // Landscape: the factor is the height ratio, 300 / 150 = 2.
        Bitmap bitmap = load(new OkHttpBitmapRequest(url, 150, 150, tmp.newFile()));
        // A sample factor of 2 halves both sides, so 400 x 300 becomes 200 x 150.
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }
}
