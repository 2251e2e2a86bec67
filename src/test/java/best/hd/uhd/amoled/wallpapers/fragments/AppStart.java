/*
 * Starts MainActivity against a local backend and prints what its three tabs hold once they have
 * loaded. The backend is loaded from a resource and started on a free port. The http.proxyHost and
 * http.proxyPort system properties then send the app's plain http requests to it. A loop runs the
 * main looper until all three fragments exist and none is loading, or 30 seconds pass. The
 * printing that follows reads fields of all three fragments.
 */
package best.hd.uhd.amoled.wallpapers.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.activities.MainActivity;
import best.hd.uhd.amoled.wallpapers.models.Album;
import best.hd.uhd.amoled.wallpapers.models.Category;

import backend.BackendStandIn;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. It starts the backend stand-in, points the JVM's
 * http proxy at it, launches MainActivity under Robolectric, waits until the three tabs have
 * their lists and prints what the screen shows. Run by the README's start command; surefire's
 * test run leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.fromResource();
        // Port 0 asks for any free port; start returns the port it bound.
        int port = backend.start(0);
        // These two properties cover plain-http connections made through the JVM's proxy settings,
        // which now reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.out.println("Backend stand-in on 127.0.0.1:" + port);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CategoriesFragment categories = null;
        GalleryFragment gallery = null;
        TrendingFragment trending = null;
        // An upper bound of 30 s; the loop leaves early once all three lists have loaded.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs the main-thread work that is due, such as fragment creation and
            // list callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // The fragments are looked up again on every pass, because the pager may add them over
            // several passes.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CategoriesFragment) categories = (CategoriesFragment) fragment;
                if (fragment instanceof GalleryFragment) gallery = (GalleryFragment) fragment;
                if (fragment instanceof TrendingFragment) trending = (TrendingFragment) fragment;
            }
            if (categories != null && gallery != null && trending != null && !categories.loading && !gallery.loading && !trending.loading) {
                break;
            }
            // A short sleep gives the background requests time to finish between passes.
            Thread.sleep(50);
        }

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        SmartTabLayout tabs = (SmartTabLayout) activity.findViewById(R.id.viewpagertab);
        // The tab strip is the layout's first child, so its child count is the number of tabs.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        System.out.println("Tabs: " + strip.getChildCount() + " icon tabs (categories, gallery, trending), showing tab "
                + ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        StringBuilder names = new StringBuilder();
        for (Category category : categories.categories) {
            // An empty package name marks a plain category; any other is printed as an app entry.
            names.append(category.getTitle()).append(category.getPackageName().equals("") ? "" : " (app " + category.getPackageName() + ")").append(", ");
        }
        System.out.println("Categories tab: " + names);
        System.out.println("Gallery tab: " + ids(gallery.albums));
        System.out.println("Trending tab (" + trending.sortNameText.getText() + "): " + ids(trending.albums));
        // Stops the server once everything has been printed.
        backend.stop();
    }

    /**
     * Gives the count first, then each image name followed by a space, for example "2 wallpapers:
     * w101 w102 ".
     */
    private static String ids(ArrayList<Album> albums) {
        StringBuilder ids = new StringBuilder();
        for (Album album : albums) {
            ids.append(album.getImageName()).append(' ');
        }
        return albums.size() + " wallpapers: " + ids;
    }
}
