/*
 * Fetches one image URL on a worker thread, reads the whole body into memory and decodes it, then
 * posts progress, the bitmap or an ImageError through mainHandler to the listener given to the
 * constructor. The listener is set once, so every download started on an instance reports to it,
 * and concurrent calls each run on their own thread. Every failure of download goes through
 * deliverError. writeToFile is static and separate from downloading; it answers through its
 * SaveCallback on the calling thread, and the ImageError codes tell the failure kinds apart.
 */
package best.hd.uhd.amoled.wallpapers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image over HTTP off the main thread and decodes it. Progress, the bitmap and
 * errors are all delivered on the main thread. writeToFile stores a bitmap in a file.
 */
public class BasicImageDownloader {

    /** The downloaded bytes are not an image. */
    public static final int ERROR_DECODE_FAILED = -1;
    /** An I/O failure while downloading or writing. */
    public static final int ERROR_GENERAL_EXCEPTION = 1;
    /** The target file exists and is not to be overwritten. */
    public static final int ERROR_FILE_EXISTS = 2;
    /** The target file cannot be written: no permission, or no folder for it. */
    public static final int ERROR_PERMISSION_DENIED = 3;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = 4;

    /**
     * Shared by every download started on this instance; it is only invoked from runnables posted
     * to the main looper.
     */
    private DownloadListener listener;
    /**
     * Bound to the main looper when the instance is built, whatever thread builds it; posting here
     * is what moves each callback off the worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public BasicImageDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onProgress(int percent);

        void onComplete(Bitmap result);

        void onError(ImageError error);
    }

    public interface SaveCallback {
        void onSaved();

        void onSaveError(ImageError error);
    }

    /**
     * Passed to callbacks as a value and never thrown here; the code, not the message, is what
     * callers compare.
     */
    public static class ImageError extends Throwable {

        private int errorCode;

        public ImageError(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            // For example, a 404 answer gives "Server answered HTTP 404 (error 4)".
            return getMessage() + " (error " + errorCode + ")";
        }
    }

    /**
     * Progress is reported only when displayProgress is set and the server gives the length.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        // Each call starts a new thread and returns at once, so results arrive after download
        // returns; nothing here cancels a running thread.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    int responseCode = connection.getResponseCode();
                    // getResponseCode performs the request; any status but 200 becomes ERROR_HTTP
                    // without reading the body, e.g. 404 gives code 4.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        deliverError(new ImageError("Server answered HTTP " + responseCode, ERROR_HTTP));
                        // The return still runs the finally block, so the connection is
                        // disconnected.
                        return;
                    }
                    // -1 when the server sends no length, which turns progress off for this
                    // download.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    // Starts below any real percent so that the first computed value, even 0, is
                    // posted.
                    int lastPercent = -1;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                        if (displayProgress && length > 0) {
                            // The long multiply keeps large bodies from overflowing int:
                            // 30,000,000 bytes times 100 is past Integer.MAX_VALUE. A 65,536-byte
                            // image read in full 8 KB chunks gives 12, 25, 37, 50, 62, 75, 87 and
                            // 100.
                            final int percent = (int) (bytes.size() * 100L / length);
                            // Posting only on a change of the integer percent keeps many small
                            // reads from flooding the main thread.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                    in.close();
                    byte[] data = bytes.toByteArray();
                    // Returns null when the bytes are not a decodable image, as for a text body
                    // with status 200.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        deliverError(new ImageError("Downloaded data is not an image", ERROR_DECODE_FAILED));
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (IOException e) {
                    deliverError(new ImageError("Download failed: " + e.getMessage(), ERROR_GENERAL_EXCEPTION));
                } finally {
                    // Null only when building the URL or opening the connection threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Posts to the main looper so that onError runs on the same thread as onProgress and
     * onComplete.
     */
    private void deliverError(final ImageError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Writes on the calling thread and answers through callback before it returns. The folder of
     * imageFile must exist already.
     */
    public static void writeToFile(File imageFile, Bitmap image, SaveCallback callback, Bitmap.CompressFormat format, boolean shouldOverwrite) {
        // Checked first, so an existing file without overwrite gives code 2 before the folder is
        // looked at.
        if (imageFile.exists() && !shouldOverwrite) {
            callback.onSaveError(new ImageError("File already exists: " + imageFile, ERROR_FILE_EXISTS));
            return;
        }
        File folder = imageFile.getParentFile();
        // getParentFile is null for a bare relative name; a missing folder, or a target that is
        // itself a folder, gives code 3 without opening anything.
        if (folder == null || !folder.isDirectory() || imageFile.isDirectory()) {
            callback.onSaveError(new ImageError("Cannot write to " + imageFile, ERROR_PERMISSION_DENIED));
            return;
        }
        try {
            // Opening an existing file truncates it, which is how overwriting works.
            FileOutputStream out = new FileOutputStream(imageFile);
            // Quality 100 is the highest; lossless formats such as PNG ignore it.
            boolean written = image.compress(format, 100, out);
            out.close();
            if (!written) {
                callback.onSaveError(new ImageError("Image could not be encoded", ERROR_GENERAL_EXCEPTION));
                return;
            }
        } catch (FileNotFoundException | SecurityException e) {
            callback.onSaveError(new ImageError("Cannot write to " + imageFile, ERROR_PERMISSION_DENIED));
            return;
        } catch (IOException e) {
            callback.onSaveError(new ImageError("Writing failed: " + e.getMessage(), ERROR_GENERAL_EXCEPTION));
            return;
        }
        // Reached only when compress succeeded and close did not throw.
        callback.onSaved();
    }
}
