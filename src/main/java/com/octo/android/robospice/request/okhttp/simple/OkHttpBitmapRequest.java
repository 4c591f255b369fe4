/*
 * Downloads an image over HTTP into a caller-supplied cache file, then decodes that file into a
 * Bitmap. loadDataFromNetwork opens the connection and hands the body to processStream, which
 * writes it to cacheFile through readBytes; decoding always reads back from that file, never from
 * the network stream. When a target width and height were given, the file is decoded twice: once
 * for its bounds only, then with a sample size from calculateInSampleSize. Otherwise the stored
 * options are used as they are.
 */
package com.octo.android.robospice.request.okhttp.simple;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.octo.android.robospice.request.ProgressByteProcessor;
import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.octo.android.robospice.request.simple.IBitmapRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import roboguice.util.temp.Ln;

public class OkHttpBitmapRequest extends OkHttpSpiceRequest<Bitmap> implements
        IBitmapRequest {

    private static final int BUF_SIZE = 4096;
    private String url;

    private File cacheFile;
    private BitmapFactory.Options options;
    /**
     * -1 in either dimension means no target size; loadDataFromNetwork downscales only when both
     * width and height differ from -1.
     */
    private int width = -1;
    private int height = -1;

    public OkHttpBitmapRequest(String url, int width, int height, File cacheFile) {
        super(Bitmap.class);
        this.url = url;
        this.width = width;
        this.height = height;
        this.cacheFile = cacheFile;
    }

    public OkHttpBitmapRequest(String url, BitmapFactory.Options options, File cacheFile) {
        super(Bitmap.class);
        this.url = url;
        this.options = options;
        this.cacheFile = cacheFile;
    }

    public OkHttpBitmapRequest(String url, File cacheFile) {
        this(url, new BitmapFactory.Options(), cacheFile);
    }

    @Override
    public Bitmap loadDataFromNetwork() throws Exception {
        try {
            HttpURLConnection connection = getOkHttpClient().open(new URL(this.url));
            // The whole body must be written to cacheFile before any decode below, because both
            // decode paths read from that file.
            processStream(connection.getContentLength(), connection.getInputStream());
            
            if (width != -1 && height != -1) {
                options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so
                // this first pass reads the image size without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                // For a 2000x1000 file and a 500x250 target, calculateInSampleSize returns 4, so
                // the second pass decodes a bitmap of about 500x250.
                options.inSampleSize =  calculateInSampleSize(options, width, height);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            }
            else {
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            }
            
        } catch (MalformedURLException e) {
            Ln.e(e, "Unable to create URL");
            throw e;
        } catch (IOException e) {
            Ln.e(e, "Unable to download binary");
            throw e;
        }
    }

    protected final String getUrl() {
        return url;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public void processStream(int contentLength, InputStream inputStream) throws IOException {
        FileOutputStream fos = null;
        try {
            // If the timestamp cannot be changed, for example because the file does not exist yet,
            // only a debug message is logged and the download still goes ahead.
            if (!cacheFile.setLastModified(System.currentTimeMillis())) {
                Ln.d("Modification time of file %s could not be changed normally ", cacheFile.getAbsolutePath());
            }
            fos = new FileOutputStream(cacheFile);
            readBytes(inputStream, new ProgressByteProcessor(this, fos, contentLength));
        } finally {
            // closeQuietly runs whether or not the copy succeeded, so a failed write never leaves
            // the output stream open.
            IOUtils.closeQuietly(fos);
        }
    }

    protected void readBytes(InputStream inputStream, ProgressByteProcessor progressByteProcessor) throws IOException {
        byte[] b = new byte[BUF_SIZE];
        int n = 0;
        try {
            while ((n = inputStream.read(b)) != -1) {
                // Reading stops early when the processor returns false; the input stream is still
                // closed in the finally block.
                if (!progressByteProcessor.processBytes(b, 0, n)) {
                    break;
                }
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size stays 1 unless the image is larger than the target in at least one
        // dimension. Math.round can also return 1, for example when height is 300 and reqHeight is
        // 250.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }
    
}
