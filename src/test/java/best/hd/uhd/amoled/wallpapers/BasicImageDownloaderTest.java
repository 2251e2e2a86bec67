/*
 * Checks the error codes of BasicImageDownloader under Robolectric. Downloads reach TestBackend's
 * servers through the JVM-wide http proxy, and downloadError runs the main looper until the posted
 * onError arrives; writes go into the app's cache folder. The first test reroutes the proxy to a
 * fixed-answer server, which tearDown undoes.
 */
package best.hd.uhd.amoled.wallpapers;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The error codes the screens tell apart: -1 not an image, 2 the file exists, 3 the file cannot be
 * written, and an HTTP error with a code of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicImageDownloaderTest {

    /**
     * The proxy is a system property shared by the whole JVM, so a test that pointed it elsewhere
     * must point it back for later tests.
     */
    @After
    public void tearDown() {
        TestBackend.start();
    }

    /**
     * Only onError sets the reference, so a download that succeeds makes waitUntil fail after its
     * 30-second limit.
     */
    static BasicImageDownloader.ImageError downloadError(String url) throws Exception {
        final AtomicReference<BasicImageDownloader.ImageError> error = new AtomicReference<>();
        new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {
            public void onProgress(int percent) {
            }

            public void onComplete(Bitmap result) {
            }

            public void onError(BasicImageDownloader.ImageError e) {
                error.set(e);
            }
        }).download(url, true);
        // The callback is posted to the main looper, which runs under Robolectric only when
        // waitUntil idles it.
        TestBackend.waitUntil("the error", () -> error.get() != null);
        return error.get();
    }

    static int saveError(File file, boolean overwrite) {
        // 0 is no error code, so it stays to mean the save succeeded; writeToFile calls back
        // before returning, so the value is final by the return.
        final AtomicReference<Integer> code = new AtomicReference<>(0);
        BasicImageDownloader.writeToFile(file, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new BasicImageDownloader.SaveCallback() {
            public void onSaved() {
            }

            public void onSaveError(BasicImageDownloader.ImageError e) {
                code.set(e.getErrorCode());
            }
        }, Bitmap.CompressFormat.JPEG, overwrite);
        return code.get();
    }

    @Test
    public void downloadErrorsTellNotAnImageFromAnHttpError() throws Exception {
        TestBackend.start();
        BasicImageDownloader.ImageError missing = downloadError("http://media.example/images/Full_HD/nothing.jpg");
        assertEquals(BasicImageDownloader.ERROR_HTTP, missing.getErrorCode());
        // The message carries the status, and toString includes the message.
        assertTrue(missing.toString().contains("404"));

        // Status 200 passes the status check, and the text body then fails to decode, giving -1.
        TestBackend.proxyTo(TestBackend.answering(200, "this is text"));
        assertEquals(-1, downloadError("http://media.example/images/Full_HD/w101.jpg").getErrorCode());
    }

    @Test
    public void savingTellsAnExistingFileFromOneThatCannotBeWritten() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(folder, "w101_fhd.jpg");
        // The first save creates the file; saving again without overwrite gives 2, and with
        // overwrite succeeds.
        assertEquals("saved", 0, saveError(file, false));
        assertTrue(file.length() > 0);
        assertEquals(2, saveError(file, false));
        assertEquals("overwritten", 0, saveError(file, true));
        // The parent folder does not exist, so the folder check answers 3 before anything is
        // written.
        assertEquals(3, saveError(new File(new File(folder, "no folder"), "w101_fhd.jpg"), false));
    }
}
