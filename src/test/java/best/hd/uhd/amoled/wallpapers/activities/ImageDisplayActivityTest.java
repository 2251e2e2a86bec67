/*
 * Robolectric tests for ImageDisplayActivity and PinchZoomActivity. Each test opens the viewer
 * with an intent shaped like a grid tap, then checks the pages shown, the view, favourite and
 * download counts on the backend, files written to external storage, the chooser intents for share
 * and set-as, and the toasts and dialogs along the way. Every activity goes through start, which
 * records its controller so tearDown can take them all down. Downloads, counts and some activity
 * starts finish off the main thread, so those results are polled with TestBackend.waitUntil
 * instead of a single looper idle.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;
import best.hd.uhd.amoled.wallpapers.models.Album;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application, so files, preferences and granted permissions
 * set in one test do not reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDisplayActivityTest {

    /**
     * Read before and after an action; the tests assert a count went up by one from its earlier
     * value rather than an absolute number, so earlier tests' counts do not matter.
     */
    BackendStandIn backend;
    SharedPreferences prefs;
    /**
     * Holds every controller that start created, in start order, so tearDown can drive each one to
     * destroyed.
     */
    final ArrayList<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders it read in a static cache; Robolectric gives each test
        // new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible, and get(null) reads the
        // static value without an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Called again in tearDown, so every test begins after a fresh TestBackend.start.
        backend = TestBackend.start();
        // A user who has let the app at the storage: no permission request comes between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tests seed and read FAVORITES and INTERSTITIALAD in this file to observe what the
        // activities store there.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Reversing tears down the most recently started activity first, for example
        // PinchZoomActivity before the viewer that launched it.
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        TestBackend.start();
    }

    /** The intent AlbumAdapter builds for a tap: the grid position, the tapped id and a slice of the grid. */
    static Intent tapOn(int gridPosition, String id, String... gridIds) {
        // Each album gets the same category and the same "100" field; only the last field changes,
        // "yes" for ids in UHD and "no" otherwise, and that flag is what decides whether save
        // offers a 4K choice.
        ArrayList<Album> albums = new ArrayList<>();
        for (String gridId : gridIds) {
            albums.add(new Album(gridId, "Abstract", "100", UHD.contains(gridId) ? "yes" : "no"));
        }
        Bundle extras = new Bundle();
        // The first test passes 51 here with a slice of three ids and still expects page 1, the
        // index of w103 in the slice, so the pager page does not come from this number.
        extras.putInt("IMAGENUM", gridPosition);
        extras.putString("IMAGEID", id);
        extras.putSerializable("ARRAY", albums);
        return new Intent(RuntimeEnvironment.getApplication(), ImageDisplayActivity.class).putExtras(extras);
    }

    /** The ids used here that have a 4K version on the server (data.txt). */
    static final Set<String> UHD = new HashSet<>(Arrays.asList("w101", "w103", "w105"));

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the lifecycle up to resumed; the controller is recorded before anything can
        // fail so tearDown still destroys it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // Drains work the activity posted during setup so the test sees the first page already
        // bound.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * A one-item grid at position 0, enough for the tests that only need the buttons of a single
     * wallpaper.
     */
    ImageDisplayActivity view(String id) {
        return start(ImageDisplayActivity.class, tapOn(0, id, id));
    }

    static File savedFolder() {
        // Saved files are expected under this folder with names like w102_fhd.jpg for full HD and
        // w101_uhd.jpg for 4K.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/AMOLED Wallpapers");
    }

    /** A device has the Pictures folder; the app only makes its own folder inside it. */
    static void devicePicturesFolder() {
        // Only Pictures is created; the app's own subfolder is left for the save code to make.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();
    }

    static int widthOf(File image) {
        // inJustDecodeBounds makes decodeByteArray read only the header and fill outWidth without
        // building a bitmap; the tests use 1080 for the full HD image, 2160 for 4K and 30 for a
        // locally written one.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            byte[] bytes = Files.readAllBytes(image.toPath());
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException e) {
            // A missing file fails the test with its path instead of an IOException.
            throw new AssertionError("no image at " + image, e);
        }
        return options.outWidth;
    }

    /** The page of the pager that shows this id. */
    static View pageOf(ViewPager pager, String id) {
        // Only pages the pager currently has attached as children are searched; a page outside
        // that range is not found and null comes back.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView name = page.findViewById(R.id.imagename_txview);
            if (name != null && id.contentEquals(name.getText())) {
                return page;
            }
        }
        return null;
    }

    /** A finger held on the view past the long-press time (PhotoView sees long presses only so). */
    static void longPress(View view) {
        // Both events share this down time, so the up event belongs to the same gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the clock by a second goes past the long-press timeout, so the long-press
        // callback queued by the down event runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the screen starts (some are started from background threads). */
    static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the lambda hand out the intent it found; getNextStartedActivity
        // removes the intent it returns, so it must be kept from the call that succeeded.
        final Intent[] started = new Intent[1];
        TestBackend.waitUntil("an activity started", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    // Wallpaper viewer

    @Test
    public void aTapOpensTheViewerAtTheTappedWallpaperCountingEachPageShownAndTheNameCanBeCopied() throws Exception {
        // Both counts are taken before the viewer opens, because opening it already counts the
        // first page.
        int w103Views = backend.count("w103", "views");
        int w104Views = backend.count("w104", "views");

        ImageDisplayActivity activity = start(ImageDisplayActivity.class, tapOn(51, "w103", "w102", "w103", "w104"));
        ViewPager pager = activity.findViewById(R.id.image_viewpager);

        // All three ids of the slice become pages, and the viewer opens on w103, the second of
        // them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        TestBackend.waitUntil("the view of w103 counted", () -> backend.count("w103", "views") == w103Views + 1);

        // Moving to w104 adds a view for it; the next check shows w103 is not counted a second
        // time.
        pager.setCurrentItem(2);
        TestBackend.waitUntil("the view of w104 counted", () -> backend.count("w104", "views") == w104Views + 1);
        assertEquals(w103Views + 1, backend.count("w103", "views"));

        // Looked up by its name text because page children are not in adapter order.
        View page = pageOf(pager, "w104");
        TextView name = page.findViewById(R.id.imagename_txview);
        ImageView image = page.findViewById(R.id.view_pager_image_method2);
        // The name's visibility is checked only after the second and third presses; the state
        // after the first press is not asserted.
        longPress(image);
        longPress(image);
        assertEquals(View.GONE, name.getVisibility());
        longPress(image);
        assertEquals(View.VISIBLE, name.getVisibility());

        // Long-pressing the name puts its text on the clipboard.
        name.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("w104", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Favourites

    @Test
    public void theHeartAddsAndRemovesTheFavouriteAndCountsTheAdding() throws Exception {
        int favourites = backend.count("w102", "favourites");
        ImageDisplayActivity activity = view("w102");
        ImageView heart = activity.findViewById(R.id.iv_favorite);
        // getCreatedFromResId names the resource a drawable came from: the outline heart before
        // adding and the solid one after.
        assertEquals(R.drawable.ic_menu_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        assertEquals(Collections.singleton("w102"), prefs.getStringSet("FAVORITES", null));
        assertEquals(R.drawable.ic_menu_favorite_solid, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Only adding is counted on the backend; after the second click the test checks nothing
        // further there.
        TestBackend.waitUntil("the favourite counted", () -> backend.count("w102", "favourites") == favourites + 1);

        heart.performClick();
        // Removing the last favourite leaves an empty set stored, not a missing key.
        assertEquals(Collections.emptySet(), prefs.getStringSet("FAVORITES", null));
        assertEquals(R.drawable.ic_menu_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    // Save a wallpaper

    @Test
    public void saveWritesTheFullHdImageCountsTheDownloadAndRefusesASecondCopy() throws Exception {
        devicePicturesFolder();
        int downloads = backend.count("w102", "downloads");
        ImageDisplayActivity activity = view("w102");
        // A wallpaper outside UHD is saved straight away as its full HD file, with no size choice.
        final File saved = new File(savedFolder(), "w102_fhd.jpg");

        activity.findViewById(R.id.floating_download).performClick();
        // The progress dialog is shown through posted work, so the looper is idled before looking
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestBackend.texts(ShadowDialog.getLatestDialog()).contains("Downloading..."));

        // The toast carries the absolute path of the written file, so it is compared against the
        // File built above.
        TestBackend.waitUntil("the saved toast", () -> ("Image saved as: " + saved.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1080, widthOf(saved));
        TestBackend.waitUntil("the download counted", () -> backend.count("w102", "downloads") == downloads + 1);

        // The same file now exists, so the second click stops with a toast instead of downloading
        // again.
        activity.findViewById(R.id.floating_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Image Already Exists!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveOfA4kWallpaperOffersBothSizesWithTheirWeightAnd4kSavesTheUhdImage() throws Exception {
        devicePicturesFolder();
        ImageDisplayActivity activity = view("w101");

        // w101 is in UHD, so the click opens a choice dialog instead of starting a download.
        activity.findViewById(R.id.floating_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        // The expected labels are built from the backend's own answers to the two size scripts, so
        // the test does not hard-code image weights; the sizes fill in asynchronously, hence the
        // wait below.
        final String uhd = "4K Image \n(" + TestBackend.post("http://media.example/script/ImageSize/UHD_imagesize.php", "imagename=w101") + ")";
        final String fhd = "Full HD Image \n(" + TestBackend.post("http://media.example/script/ImageSize/fullHD_imagesize.php", "imagename=w101") + ")";
        TestBackend.waitUntil("both sizes", () -> TestBackend.texts(choice).contains(uhd) && TestBackend.texts(choice).contains(fhd));

        choice.findViewById(R.id.option_uhd_image).performClick();
        final File saved = new File(savedFolder(), "w101_uhd.jpg");
        TestBackend.waitUntil("the 4K image saved", () -> ("Image saved as: " + saved.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(choice.isShowing());
        // 2160 wide shows the 4K file was written, not the 1080 full HD one.
        assertEquals(2160, widthOf(saved));
    }

    /** The content URI of cacheDir/images/w102.jpg (res/xml/file_paths.xml names that folder "images"). */
    static final String CACHED_W102 = "content://best.hd.uhd.amoled.wallpapers.fileprovider/images/w102.jpg";

    // Share

    @Test
    public void shareOffersTheImageThroughTheFileProvider() throws Exception {
        ImageDisplayActivity activity = view("w102");

        activity.findViewById(R.id.floating_share).performClick();
        // The chooser may be started from a background thread once the image is cached, so it is
        // polled for.
        Intent chooser = nextStarted(activity);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is the FileProvider URI of the copy placed in the cache folder, never the
        // external file.
        assertEquals(Uri.parse(CACHED_W102), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1080, widthOf(new File(activity.getCacheDir(), "images/w102.jpg")));
    }

    @Test
    public void shareOfAWallpaperSavedBeforeSendsTheSavedCopyWithoutDownloading() throws Exception {
        devicePicturesFolder();
        savedFolder().mkdirs();
        // A 30x40 image stands in the saved slot so a copy taken from it can be told apart from a
        // downloaded one, which is 1080 wide.
        try (FileOutputStream out = new FileOutputStream(new File(savedFolder(), "w102_fhd.jpg"))) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ImageDisplayActivity activity = view("w102");

        activity.findViewById(R.id.floating_share).performClick();
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Uri.parse(CACHED_W102), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A width of 30 shows the cached copy was made from the saved file rather than fetched
        // from the server.
        assertEquals(30, widthOf(new File(activity.getCacheDir(), "images/w102.jpg")));
    }

    // Set as

    @Test
    public void setAsOffersTheImageToAttachAsAContentUri() throws Exception {
        ImageDisplayActivity activity = view("w102");

        activity.findViewById(R.id.floating_setas).performClick();
        Intent chooser = nextStarted(activity);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Set-as sends ACTION_ATTACH_DATA with the content URI as data and a wildcard image type,
        // wrapped in a chooser like share.
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertEquals(Uri.parse(CACHED_W102), attach.getData());
        assertEquals(1080, widthOf(new File(activity.getCacheDir(), "images/w102.jpg")));
    }

    // Pinch zoom

    @Test
    public void zoomOpensTheFullHdImageInTheZoomableView() throws Exception {
        ImageDisplayActivity activity = view("w102");

        activity.findViewById(R.id.floating_pinch_n_zoom).performClick();
        // The zoom screen is only recorded as started here; it is launched by hand below with the
        // same intent.
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinchZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("http://media.example/images/Full_HD/w102.jpg", zoom.getStringExtra("PATH"));

        PinchZoomActivity zoomed = start(PinchZoomActivity.class, zoom);
        // PinchZoomActivity shows the same progress text while it loads the path it was given.
        assertTrue(TestBackend.texts(ShadowDialog.getLatestDialog()).contains("Downloading..."));
        final ImageView photo = zoomed.findViewById(R.id.image_view);
        assertTrue(photo instanceof uk.co.senab.photoview.PhotoView);
        // The bitmap arrives asynchronously; until then the view's drawable is not a
        // BitmapDrawable.
        TestBackend.waitUntil("the image shown", () -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(1080, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void zoomOnAnImageTheServerDoesNotHaveToastsTheError() throws Exception {
        // The zoom screen is opened directly with an id the server does not serve, skipping the
        // viewer.
        Intent zoom = new Intent(RuntimeEnvironment.getApplication(), PinchZoomActivity.class)
                .putExtra("PATH", "http://media.example/images/Full_HD/w999.jpg");
        start(PinchZoomActivity.class, zoom);

        // Only the end of the toast text is checked.
        TestBackend.waitUntil("the error toast", () -> ShadowToast.getTextOfLatestToast().endsWith("(error 4)"));
    }

    // Branches the jobs rest on

    @Test
    public void aDownloadThatIsNoImageAsksToTryFullHd() throws Exception {
        // Every request now gets a 200 with a text body, so the downloaded bytes cannot be decoded
        // as an image.
        TestBackend.proxyTo(TestBackend.answering(200, "not an image"));
        ImageDisplayActivity activity = view("w102");

        activity.findViewById(R.id.floating_download).performClick();

        TestBackend.waitUntil("the error toast", () -> "Error! Try Full-HD Image!".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is dismissed on this failure path as well as on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backLeavesTheViewerCountingTheInterstitialScheduleWhichWrapsAt200() {
        // Seeded one below 200: back adds one, giving 200, which wraps to 0 instead of being
        // stored.
        prefs.edit().putInt("INTERSTITIALAD", 199).apply();
        ImageDisplayActivity activity = view("w102");

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(0, prefs.getInt("INTERSTITIALAD", -1));
    }
}
