/*
 * Exercises MainActivity's three tabs (categories, gallery and trending) under Robolectric against
 * the test backend. tab starts one MainActivity per test on first use and returns the fragment of
 * the requested type once the pager has created it. row scrolls a RecyclerView until a position is
 * bound, and snackbar finds shown text in the window. Tests then wait through
 * TestBackend.waitUntil on each fragment's loading flag, its list and its retryCount. Some point
 * the backend at fixed answers to cover empty, malformed, failing and partial data.
 */
package best.hd.uhd.amoled.wallpapers.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.TestBackend;
import best.hd.uhd.amoled.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.amoled.wallpapers.activities.MainActivity;
import best.hd.uhd.amoled.wallpapers.models.Category;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    /**
     * Shared by every tab call within one test, so all tabs come from the same activity; JUnit
     * creates a new test instance per test, so each test starts with null.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestBackend.start();
    }

    <T extends Fragment> T tab(Class<T> type) throws Exception {
        // Only the first call in a test builds the activity; later calls reuse it.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
        }
        // The pager can create fragments after setup returns, so this waits until one of the type
        // is present and then fetches it; null comes back only if the second search finds none.
        TestBackend.waitUntil("the tab " + type.getSimpleName(), () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) return true;
            }
            return false;
        });
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    static View row(final RecyclerView list, final int position) throws Exception {
        // Scrolling only requests a layout; idling the main looper for 20 ms on each check lets
        // the layout run and bind the row.
        list.scrollToPosition(position);
        TestBackend.waitUntil("row " + position, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // The bound holder's view, ready to take clicks.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The snackbar's text view showing this text, if one shows. */
    TextView snackbar(String text) {
        return TestBackend.withText(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void categoriesAreListedAndOpenTheirGridOrTheApp() throws Exception {
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        // Waits both for loading to end and for the six entries the default backend lists.
        TestBackend.waitUntil("the categories", () -> !categories.loading && categories.categories.size() == 6);
        assertEquals("Abstract", categories.categories.get(0).getTitle());

        row(categories.recyclerView, 0).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatGridViewActivity.class.getName(), grid.getComponent().getClassName());
        // Row 0 must open the grid with category id 1 under CAT and its title under TITLE.
        assertEquals("1", grid.getStringExtra("CAT"));
        assertEquals("Abstract", grid.getStringExtra("TITLE"));

        // Row 5 carries a package name, so tapping it opens that app's store page instead of a
        // grid.
        row(categories.recyclerView, 5).performClick();
        assertEquals("market://details?id=com.example.otherapp", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void swipeAndReloadFetchTheCategoriesAgain() throws Exception {
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        TestBackend.waitUntil("the categories", () -> !categories.loading && categories.categories.size() == 6);

        // A swipe must empty the list at once, before the new fetch fills it again; the reload
        // menu item below must do the same.
        TestBackend.swipeDown((SwipeRefreshLayout) categories.rootView.findViewById(R.id.view_refresh));
        assertEquals(0, categories.categories.size());
        TestBackend.waitUntil("the categories again", () -> !categories.loading && categories.categories.size() == 6);

        categories.onOptionsItemSelected(new RoboMenuItem(R.id.options_reload));
        assertEquals(0, categories.categories.size());
        TestBackend.waitUntil("the categories again", () -> !categories.loading && categories.categories.size() == 6);
    }

    @Test
    public void aRecreatedTabViewListsEachEntryOnce() throws Exception {
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        final GalleryFragment gallery = tab(GalleryFragment.class);
        final TrendingFragment trending = tab(TrendingFragment.class);
        TestBackend.waitUntil("the three lists", () -> !categories.loading && !gallery.loading && !trending.loading);

        for (Fragment fragment : Arrays.asList(categories, gallery, trending)) {
            // Detach and then attach rebuild each fragment's view while keeping the same fragment
            // object; commitNow applies each step at once, so the pairs run in order.
            activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
        TestBackend.waitUntil("the three lists again", () -> !categories.loading && !gallery.loading && !trending.loading);
        // Counts equal to the first load (6 categories, 30 gallery entries) show the rebuild added
        // nothing twice; for trending, a set of ids as large as the list shows no id repeats.
        assertEquals(6, categories.categories.size());
        assertEquals(30, gallery.albums.size());
        // The trending order may be drawn again; every order lists w101 and w102.
        assertEquals(new HashSet<>(TestBackend.ids(trending.albums)).size(), trending.albums.size());
    }

    @Test
    public void anEmptyAnswerEndsTheLoadOfEachTab() throws Exception {
        // Every request gets an empty JSON array with status 200.
        TestBackend.proxyTo(TestBackend.answering(200, "[]"));
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        final GalleryFragment gallery = tab(GalleryFragment.class);
        final TrendingFragment trending = tab(TrendingFragment.class);
        TestBackend.waitUntil("the ends of the loads", () -> !categories.loading && !gallery.loading && !trending.loading);
        // An empty list must count as a finished load, not a failure, so none of the three tabs
        // retries.
        assertEquals(0, categories.retryCount + gallery.retryCount + trending.retryCount);
    }

    @Test
    public void categoryErrorsAreRetriedThenOfferRetry() throws Exception {
        // A 200 whose body is not JSON must be treated as an error.
        TestBackend.proxyTo(TestBackend.answering(200, "not json"));
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        TestBackend.waitUntil("the snackbar", () -> snackbar("Something went wrong. Please Try Again!") != null);
        // The snackbar appears only after 10 retries, and the list stays empty.
        assertEquals(10, categories.retryCount);
        assertEquals(0, categories.categories.size());

        // Restores the normal backend before the Retry tap, so the retried request succeeds.
        TestBackend.start();
        snackbar("Retry!").performClick();
        TestBackend.waitUntil("the categories", () -> categories.categories.size() == 6);
    }

    @Test
    public void serverErrorsOfTheGalleryAndTrendingAreRetriedThenReported() throws Exception {
        // Every request gets status 500.
        TestBackend.proxyTo(TestBackend.answering(500, "down"));
        final GalleryFragment gallery = tab(GalleryFragment.class);
        final TrendingFragment trending = tab(TrendingFragment.class);
        // Both tabs must retry ten times before the server-down message shows.
        TestBackend.waitUntil("ten retries", () -> gallery.retryCount == 10 && trending.retryCount == 10);
        TestBackend.waitUntil("the snackbar", () -> snackbar("Server might be down. Please Try Again after few minutes!") != null);
    }

    @Test
    public void entriesWithoutIdAreSkippedAndMissingFieldsFallBack() throws Exception {
        // Three entries: a full one, one without an id, and one with only an id.
        TestBackend.proxyTo(TestBackend.answering(200, "[{\"id\":\"c1\",\"name\":\"Space\",\"package_name\":\"com.example.app\",\"catname\":\"Space\",\"viewcount\":\"7\",\"uhd\":\"yes\"},"
                + "{\"name\":\"no id\",\"catname\":\"no id\"},{\"id\":\"c2\"}]"));
        final CategoriesFragment categories = tab(CategoriesFragment.class);
        final GalleryFragment gallery = tab(GalleryFragment.class);
        TestBackend.waitUntil("both lists", () -> categories.categories.size() == 2 && gallery.albums.size() == 2);

        Category full = categories.categories.get(0);
        Category bare = categories.categories.get(1);
        assertEquals(Arrays.asList("c1", "Space", "com.example.app"), Arrays.asList(full.getId(), full.getTitle(), full.getPackageName()));
        // The id-only entry falls back: its title takes the id, and its package name is empty.
        assertEquals(Arrays.asList("c2", "c2", ""), Arrays.asList(bare.getId(), bare.getTitle(), bare.getPackageName()));
        // The gallery reads the same answer and likewise skips the entry without an id.
        assertEquals(Arrays.asList("c1", "c2"), TestBackend.ids(gallery.albums));
        assertEquals("yes", gallery.albums.get(0).getUhdAvailable());
        // A missing uhd field becomes an empty string.
        assertEquals("", gallery.albums.get(1).getUhdAvailable());
    }

    @Test
    public void galleryShowsTwoColumnsOfSmallServerImagesAndReloads() throws Exception {
        final GalleryFragment gallery = tab(GalleryFragment.class);
        TestBackend.waitUntil("the gallery", () -> !gallery.loading && gallery.albums.size() == 30);
        // The gallery uses two columns and keeps its sort label hidden.
        assertEquals(2, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, gallery.sortLabel.getVisibility());

        final ImageView first = (ImageView) row(gallery.recyclerView, 0).findViewById(R.id.grid_image_small);
        // Waits until Glide has set a bitmap drawable, which shows the small image was fetched.
        TestBackend.waitUntil("the small image", () -> first.getDrawable() instanceof GlideBitmapDrawable);

        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.options_reload));
        assertEquals(0, gallery.albums.size());
        TestBackend.waitUntil("the gallery again", () -> !gallery.loading && gallery.albums.size() == 30);
    }

    @Test
    public void eachTrendingSortSendsItsOrderAndShowsItsLabel() throws Exception {
        final TrendingFragment trending = tab(TrendingFragment.class);
        int[] items = {R.id.todays_hit, R.id.weekly_hit, R.id.monthly_hit, R.id.sixmonths_hit, R.id.yearly_hit,
                R.id.most_viewed, R.id.most_favorite, R.id.latest_old, R.id.old_latest, R.id.most_download};
        // Parallel to items: index i holds the sort parameter sent to the server and the label the
        // tab must show.
        String[] orders = {"todays", "weekly", "monthly", "6months", "yearly", "views", "favorites", "latest", "old", "downloads"};
        String[] labels = {"Todays Hit", "Weekly Hit", "Monthly Hit", "Six Months Hit", "Yearly Hit",
                "Most Viewed", "Most Favorited", "RECENT", "OLDEST", "Most Downloaded"};
        for (int i = 0; i < items.length; i++) {
            // Waits for the previous load to end before choosing the next sort, so one request's
            // answer cannot land in the next.
            TestBackend.waitUntil("the last list", () -> !trending.loading);
            trending.onOptionsItemSelected(new RoboMenuItem(items[i]));
            TestBackend.waitUntil("the list sorted by " + orders[i], () -> !trending.loading && trending.albums.size() > 0);
            assertEquals(labels[i], trending.sortNameText.getText().toString());
            // Compares with the ids the backend itself gives for get_trending_order.php with that
            // sort parameter, so the order is checked as well as the content.
            assertEquals(orders[i], TestBackend.ids("get_trending_order.php", "sort=" + orders[i]), TestBackend.ids(trending.albums));
        }
    }
}
