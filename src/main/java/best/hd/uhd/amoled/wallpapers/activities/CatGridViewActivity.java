/*
 * Shows one category's wallpaper grid, or a local favorites, disclaimer or settings panel chosen
 * by the CAT extra, inside a navigation drawer with a banner slot, interstitials offered on
 * leaving and a rewarded video that buys ad-free minutes. onCreate runs initViews first, because
 * it reads the extras and the AMOLEDWALLPAPERS preferences that everything else uses, then starts
 * banner polling and the interstitials, and finally fills the chosen panel. Server-backed albums
 * come from a POST whose JSON array is parsed into the shared albums list and bound to a
 * two-column grid; the sort menu sets sortOrder and goes through refreshAlbums, which clears that
 * list and reloads. Ad decisions rest on timestamps and an exit counter kept in preferences, and
 * the resumed flag gates every dialog and banner show, while onPause and onDestroy remove the
 * banner and stop the polling handler.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.adapters.AlbumAdapter;
import best.hd.uhd.amoled.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.amoled.wallpapers.application.AdLoader;
import best.hd.uhd.amoled.wallpapers.network.VolleySingleton;
import best.hd.uhd.amoled.wallpapers.models.Album;
import best.hd.uhd.amoled.wallpapers.models.Category;

import com.Pinkamena;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatGridViewActivity extends AppCompatActivity {
     RecyclerView recyclerView;
     AlbumAdapter albumAdapter;
     /**
      * Backs the grid and is handed to each new AlbumAdapter; loadAlbums only appends to it and
      * refreshAlbums clears it before a reload, so the list and the adapter must be changed
      * together to keep the grid consistent.
      */
     ArrayList<Album> albums = new ArrayList<>();
     /**
      * Per-activity queue created in onCreate; the album and feedback posts go here tagged with
      * TAG so cancelRequests can drop them. The more-apps list goes through VolleySingleton
      * instead and carries no tag.
      */
     RequestQueue requestQueue;
     /**
      * Last queued album request, kept so refreshAlbums can cancel it when a different sort order
      * is picked while it is still in flight.
      */
     StringRequest albumsRequest;
     private SwipeRefreshLayout refreshLayout;
     /**
      * True while an album request is in flight; refreshAlbums skips new loads of the same order
      * while it is set.
      */
     boolean loading = false;
     /**
      * Shared retry budget: loadAlbums retries while it is below 5 and loadMoreApps while it is
      * below 10, and nothing in this class resets it, so failures of one request reduce the
      * retries left for the other.
      */
     int retryCount = 0;
     Intent intent;
     Bundle extras;
     Toolbar toolbar;
     TextView sortNameTextView;
     /**
      * Filled from the TITLE extra. The favorite and disclaimer intents built in
      * setupClickListeners carry no TITLE, so it can be null, and the toolbar then keeps the fixed
      * title.
      */
     String title = "";
     /**
      * Sent as the sort parameter of the album request and turned into a label by updateSortLabel;
      * the default random is shown as RECOMMENDED.
      */
     private String sortOrder = "random";
     /** The sortOrder of the last album request queued. */
     private String requestedOrder;
     /**
      * Value of the CAT extra. disclaimer, favorite and settings select panels built from local
      * data; any other value is sent to the server as the album category.
      */
     String category;

     // Navigation Drawer
     SharedPreferences preferences;
     DrawerLayout drawerLayout;
     RelativeLayout settingsContainer;
     LinearLayout homeLayout;
     LinearLayout favoritesLayout;
     LinearLayout suggestionLayout;
     LinearLayout shareAppLayout;
     LinearLayout rateAppLayout;
     LinearLayout disclaimerLayout;
     LinearLayout settingsLayout;
     LinearLayout cacheLayout;
     LinearLayout rewardedAdsLayout;

     // more Apps
     ArrayList<Category> categories;
     RecyclerView moreAppsRecyclerView;
     CategoryAdapter moreAppsAdapter;

     // ratings
     com.a.a.b ratingDialog;
     StringRequest feedbackRequest;

     // Rewarded Ad
    private RewardedVideoAd rewardedVideoAd;

    //  Ads
    String interstitialCount = "";
    /**
     * Set when the stored exit counter matches an entry of R.array.adtoshow; onBackPressed and the
     * up button show an interstitial only while it is set and the user is not ad-free.
     * interstitialCount above holds the same counter as a string for that comparison.
     */
    boolean showInterstitial =false;
    /**
     * On exit these are tried in this order, the two AdMob ones and then the Facebook one; the
     * first that reports loaded gets the listener that finishes the activity when the ad closes.
     */
    InterstitialAd interstitialAd,backupInterstitialAd;
    com.facebook.ads.InterstitialAd facebookInterstitialAd;

    // ad loader
    AdLoader adLoader;
    RelativeLayout adContainer;
    /**
     * True between onResume and onPause. Dialog and banner shows check it, because ad and network
     * callbacks can arrive while the activity is paused or being destroyed.
     */
    private boolean resumed = false;
    /**
     * Counts one-second polls in scheduleAdRefresh; when it reaches 16 the banner is reloaded and
     * the count returns to 1. It is a field, so polling restarted by onResume continues from the
     * count where the previous run stopped.
     */
    int adPollCount = 1;
    /**
     * updateAdTimers fills it from secondsBetween, so the "> 45" checks compare against 45
     * seconds since SAVEDDATENTIME.
     */
    int secondsSinceSave = 0;
    /**
     * Taken from ADRELOADEDDATENTIME, so a reload needs more than 15 seconds since that time.
     */
    int secondsSinceAdReload = 0;
    /**
     * Replaced by each scheduleAdRefresh call; onPause and onDestroy clear its callbacks, which is
     * what ends the polling loop.
     */
    Handler handler;
    Runnable adRefreshTask;

    /**
     * Tag set on the album and feedback requests; cancelRequests cancels by it.
     */
    private static String TAG = "CatGridViewActivity";

    /**
     * Formats now with the same pattern updateAdTimers parses, so the current time can be parsed
     * back and compared at whole-second resolution with the stored timestamps.
     */
    private String currentDateTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return df.format(c.getTime());
    }

    /**
     * Counts the network as available whenever an active NetworkInfo exists, without asking
     * whether it is connected; a null manager, no active network or any exception gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = false;
        try {
            if (connectivityManager != null
                    && connectivityManager.getActiveNetworkInfo() != null) {
                networkAvailable = true;
            }
        } catch (Exception e) {
            // treated as no network
        }
        return networkAvailable;
    }

    /**
     * Picks the request form from the stored consent status: unknown consent is handled like
     * non-personalized and gets the npa extras from createAdExtras, while personalized consent
     * uses plain requests. Each branch builds two requests.
     */
    private void requestInterstitialAds() {
        ConsentInformation consentInformation;
        ConsentStatus consentStatus;

        consentInformation = ConsentInformation.getInstance(this);
        consentStatus = consentInformation.getConsentStatus();

        if (consentStatus == ConsentStatus.NON_PERSONALIZED||consentStatus==ConsentStatus.UNKNOWN) {
            // Non Personalized Ads
            new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build();
            Pinkamena.DianePie();
            new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build();
            Pinkamena.DianePie();
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            // Personalized Ads
            new AdRequest.Builder().build();
            Pinkamena.DianePie();
            new AdRequest.Builder().build();
            Pinkamena.DianePie();
        }

        Pinkamena.DianePie();
    }

    /**
     * Adds the internal and external cache trees and writes the formatted total to the cache
     * label. Any exception, such as a directory that cannot be listed, is caught and the label
     * keeps its previous text.
     */
    private void updateCacheSize() {
        long size = 0;

        try {
            size += directorySize(getCacheDir());
            size += directorySize(getExternalCacheDir());
            ((TextView) findViewById(R.id.cachesize_tx)).setText(formatSize(size));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // seconds from startDate to endDate, 0 if endDate is not later
    private int secondsBetween(Date endDate, Date startDate){
        // Example: endDate 90.5 s after startDate gives 90500 ms and 90 seconds, the fraction
        // dropped by integer division.
        long milliseconds = endDate.getTime() - startDate.getTime();
        return (milliseconds > 0)?(int) (milliseconds / 1000):0;
    }

    /**
     * Chooses the unit from how many whole powers of 1024 fit in size, using a base-1024
     * logarithm. Example: 1536 gives a ratio of about 1.06, so one group, 1536/1024 = 1.5 and the
     * text 1.5 kB; 500 gives group 0 and 500 Bytes. Zero and negative sizes return early because
     * the logarithm is undefined there.
     */
    public static String formatSize(long size) {
        if(size <= 0) return "0 Bytes";
        final String[] units = new String[] { "Bytes", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Deletes children depth-first and then the directory itself, so the directory is empty when
     * its own delete runs. It stops at the first child that fails and returns false; null, or a
     * path that is neither a file nor a directory, such as one that does not exist, also gives
     * false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory == null) return false;
        else if (fileOrDirectory.isDirectory()){
            for(String fileName : fileOrDirectory.list()){
                if(!deleteRecursive(new File(fileOrDirectory, fileName)))
                    return false;
            }
            return fileOrDirectory.delete();
        }
        else if(fileOrDirectory.isFile()) return fileOrDirectory.delete();
        return false;
    }

    /**
     * An npa value of 1 is the AdMob network extra that asks for non-personalized ads;
     * requestInterstitialAds attaches it for non-personalized and unknown consent.
     */
    public Bundle createAdExtras(){
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Looks one step ahead: the flag is set when counter plus one appears in R.array.adtoshow, the
     * value incrementInterstitialCount will reach on the next exit. Example: stored 4 with a list
     * containing 5 sets it. This method only ever sets the flag; it never clears it.
     */
    public void updateInterstitialFlag(){
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        for(int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i ++){
            if(getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCount) + 1))){
                showInterstitial = true;
                break;
            }
        }
    }

    /**
     * Bumps the stored exit counter, then recomputes showInterstitial from the new value: true
     * when it equals an entry of R.array.adtoshow, false otherwise, and an empty array leaves the
     * flag as it was.
     */
    public void incrementInterstitialCount(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("INTERSTITIALAD", preferences.getInt("INTERSTITIALAD", 0) + 1);
        editor.apply();
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        // From 200 upward the stored value is written back as 0, but interstitialCount keeps the
        // string read before that, so this call still compares 200. Example: stored 199 becomes
        // 200, is reset to 0, and 200 is matched against the list.
        if(Integer.valueOf(interstitialCount) >= 200){editor.putInt("INTERSTITIALAD", 0);editor.apply();}
        for(int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i ++){
            if(getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCount)){
                showInterstitial = true;
                break;
            }
            else showInterstitial = false;
        }
    }

    /**
     * Fetches the entries for the drawer's more-apps section, turns each usable object into a
     * Category and, when at least one was built, binds them to a vertical list and reveals the
     * section header. The list is recreated on every call, so a retry starts empty.
     */
    public void loadMoreApps() {
        categories = new ArrayList<>();
        moreAppsRecyclerView = findViewById(R.id.more_apps_recyclerview);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                "http://api.example/script/more_apps.php", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);

                        // Objects without id are skipped. A missing name falls back to the id and
                        // a missing package_name to an empty string; a JSONException on one entry
                        // drops only that entry.
                        if (jsonObject.has("id")) {
                            if (jsonObject.has("name")) {
                                if (jsonObject.has("package_name")) {
                                    categories.add(new Category(
                                            jsonObject.getString("id"),
                                            jsonObject.getString("name"),
                                            jsonObject.getString("package_name")));
                                } else {
                                    categories.add(new Category(
                                            jsonObject.getString("id"),
                                            jsonObject.getString("name"), ""));
                                }
                            } else {
                                if (jsonObject.has("package_name")) {
                                    categories.add(new Category(
                                            jsonObject.getString("id"),
                                            jsonObject.getString("id"),
                                            jsonObject.getString("package_name")));
                                } else {
                                    categories.add(new Category(
                                            jsonObject.getString("id"),
                                            jsonObject.getString("id"), ""));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With no usable entries the section stays hidden, since its header is only made
                // visible here.
                if(categories.size() != 0) {
                    try {
                        moreAppsRecyclerView.setLayoutManager(new LinearLayoutManager(CatGridViewActivity.this));
                        moreAppsAdapter = new CategoryAdapter(CatGridViewActivity.this, categories, "more_apps");
                        moreAppsRecyclerView.setAdapter(moreAppsAdapter);
                        moreAppsRecyclerView.setNestedScrollingEnabled(false);
                        ((LinearLayout)findViewById(R.id.more_apps_text)).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retries at once from the error callback, with no delay, drawing on the shared
                // retryCount.
                if(retryCount <10){
                    retryCount++;
                    try {
                        loadMoreApps();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Caching is off so each call reaches the server. The request goes to the VolleySingleton
        // queue without TAG, so cancelRequests does not stop it.
        jsonArrayRequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    public void dismissRatingDialog(){
        if(ratingDialog !=null) if(ratingDialog.isShowing())ratingDialog.dismiss();
    }

    /**
     * Only requests on requestQueue tagged with TAG are affected, which are the album and feedback
     * posts.
     */
    public void cancelRequests(){
        if (requestQueue != null) requestQueue.cancelAll(TAG);
    }

    /**
     * Sums file lengths recursively; entries that are neither a file nor a directory add nothing.
     * dir must be listable: listFiles returns null for a missing directory, and iterating that
     * throws, which updateCacheSize catches.
     */
    public long directorySize(File dir) {
        long size = 0;

        for (File file : dir.listFiles()) {
            if (file != null && file.isDirectory()) size += directorySize(file);
            else if (file != null && file.isFile()) size += file.length();
        }
        return size;
    }

    /**
     * Removes only the internal cache tree, the directory itself included, then recomputes the
     * label, so files in the external cache still count toward the shown size.
     */
    public void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        updateCacheSize();

    }

    public void licenses(View view){
        Notices notices = new Notices();
        notices.addNotice(new Notice("PhotoView","https://github.com/alexrowan/PhotoView",
                "Copyright 2017 Alex Rowan",new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("android-volley", "https://github.com/samlee/android-volley",
                "Copyright (C) 2014,2015,2016 Sam Lee\n\nCopyright (C) 2011 The Android Open Source Project",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("SmartTabLayout", "https://github.com/tabmaker/SmartTabLayout",
                "Copyright (C) 2015 tabmaker\n\nCopyright (C) 2013 The Android Open Source Project",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Open Source Project",
                "https://developer.android.com/topic/libraries/support-library/index.html",
                "Copyright (C) 2013 The Android Open Source Project",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("AppRater-Dialog",
                "https://github.com/jpike/AppRater-Dialog",
                "Copyright 2017 Jordan Pike",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("glide",
                "https://github.com/bumptech/glide",
                "License for everything not in third_party and not otherwise marked:\n" +
                        "\n" +
                        "Copyright 2014 Google, Inc. All rights reserved.\n" +
                        "\n" +
                        "Redistribution and use in source and binary forms, with or without modification, are\n" +
                        "permitted provided that the following conditions are met:\n" +
                        "\n" +
                        "   1. Redistributions of source code must retain the above copyright notice, this list of\n" +
                        "         conditions and the following disclaimer.\n" +
                        "\n" +
                        "   2. Redistributions in binary form must reproduce the above copyright notice, this list\n" +
                        "         of conditions and the following disclaimer in the documentation and/or other materials\n" +
                        "         provided with the distribution.\n" +
                        "\n" +
                        "THIS SOFTWARE IS PROVIDED BY GOOGLE, INC. ``AS IS'' AND ANY EXPRESS OR IMPLIED\n" +
                        "WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\n" +
                        "FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL GOOGLE, INC. OR\n" +
                        "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\n" +
                        "CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n" +
                        "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON\n" +
                        "ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\n" +
                        "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF\n" +
                        "ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n" +
                        "\n" +
                        "The views and conclusions contained in the software and documentation are those of the\n" +
                        "authors and should not be interpreted as representing official policies, either expressed\n" +
                        "or implied, of Google, Inc.\n" +
                        "---------------------------------------------------------------------------------------------\n" +
                        "License for third_party/disklrucache:\n" +
                        "\n" +
                        "Copyright 2012 Robin Hale\n" +
                        "Copyright 2011 The Android Open Source Project\n" +
                        "\n" +
                        "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                        "you may not use this file except in compliance with the License.\n" +
                        "You may obtain a copy of the License at\n" +
                        "\n" +
                        "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                        "\n" +
                        "Unless required by applicable law or agreed to in writing, software\n" +
                        "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                        "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                        "See the License for the specific language governing permissions and\n" +
                        "limitations under the License.\n" +
                        "---------------------------------------------------------------------------------------------\n" +
                        "License for third_party/gif_decoder:\n" +
                        "\n" +
                        "Copyright (c) 2013 Xcellent Creations, Inc.\n" +
                        "\n" +
                        "Permission is hereby granted, free of charge, to any person obtaining\n" +
                        "a copy of this software and associated documentation files (the\n" +
                        "\"Software\"), to deal in the Software without restriction, including\n" +
                        "without limitation the rights to use, copy, modify, merge, publish,\n" +
                        "distribute, sublicense, and/or sell copies of the Software, and to\n" +
                        "permit persons to whom the Software is furnished to do so, subject to\n" +
                        "the following conditions:\n" +
                        "\n" +
                        "The above copyright notice and this permission notice shall be\n" +
                        "included in all copies or substantial portions of the Software.\n" +
                        "\n" +
                        "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\n" +
                        "EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\n" +
                        "MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\n" +
                        "NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE\n" +
                        "LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION\n" +
                        "OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION\n" +
                        "WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n" +
                        "---------------------------------------------------------------------------------------------\n" +
                        "License for third_party/gif_encoder/AnimatedGifEncoder.java and\n" +
                        "third_party/gif_encoder/LZWEncoder.java:\n" +
                        "\n" +
                        "No copyright asserted on the source code of this class. May be used for any\n" +
                        "purpose, however, refer to the Unisys LZW patent for restrictions on use of\n" +
                        "the associated LZWEncoder class. Please forward any corrections to\n" +
                        "gifencoder@mail.example.\n" +
                        "\n" +
                        "-----------------------------------------------------------------------------\n" +
                        "License for third_party/gif_encoder/NeuQuant.java\n" +
                        "\n" +
                        "Copyright (c) 1994 Morgan Reed\n" +
                        "\n" +
                        "NEUQUANT Neural-Net quantization algorithm by Morgan Reed, 1994. See\n" +
                        "\"Kohonen neural networks for optimal colour quantization\" in \"Network:\n" +
                        "Computation in Neural Systems\" Vol. 5 (1994) pp 351-367. for a discussion of\n" +
                        "the algorithm.\n" +
                        "\n" +
                        "Any party obtaining a copy of these files from the author, directly or\n" +
                        "indirectly, is granted, free of charge, a full and unrestricted irrevocable,\n" +
                        "world-wide, paid up, royalty-free, nonexclusive right and license to deal in\n" +
                        "this software and documentation files (the \"Software\"), including without\n" +
                        "limitation the rights to use, copy, modify, merge, publish, distribute,\n" +
                        "sublicense, and/or sell copies of the Software, and to permit persons who\n" +
                        "receive copies from any such party to do so, with the only requirement being\n" +
                        "that this copyright notice remain intact.",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Support Libraries",
                "https://developer.android.com/topic/libraries/support-library/index.html",
                "Copyright (C) 2013 The Android Open Source Project",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("FloatingActionButton",
                "https://github.com/cfenn/FloatingActionButton",
                "Copyright 2015 Casey Fenn\n" +
                        "\n" +
                        "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                        "you may not use this file except in compliance with the License.\n" +
                        "You may obtain a copy of the License at\n" +
                        "\n" +
                        "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                        "\n" +
                        "Unless required by applicable law or agreed to in writing, software\n" +
                        "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                        "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                        "See the License for the specific language governing permissions and\n" +
                        "limitations under the License.",
                new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Joda-Time",
                "https://github.com/datedev/joda-time-android",
                "Copyright datedev\n" +
                        "\n" +
                        "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                        "you may not use this file except in compliance with the License.\n" +
                        "You may obtain a copy of the License at\n" +
                        "\n" +
                        "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                        "\n" +
                        "Unless required by applicable law or agreed to in writing, software\n" +
                        "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                        "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                        "See the License for the specific language governing permissions and\n" +
                        "limitations under the License.",
                new ApacheSoftwareLicense20()));

        LicensesDialog.Builder licensesDialogBuilder = new LicensesDialog.Builder(this);
        licensesDialogBuilder.setNotices(notices);
        licensesDialogBuilder.setIncludeOwnLicense(true);
        licensesDialogBuilder.build().show();
    }

    /**
     * Reads the ad timestamps first, then asks AdLoader for a banner only when none is loaded,
     * more than 45 s have passed since SAVEDDATENTIME and more than 15 s since
     * ADRELOADEDDATENTIME. Example: 50 s and 20 s pass both checks; 50 s and 10 s skip the load.
     * Polling starts either way, so an already loaded banner still gets shown.
     */
    public void setupAdLoader(){
        updateAdTimers();
        adContainer = findViewById(R.id.adViewContainer);
        // The application object is cast to AdLoader, so the app must run with AdLoader or a
        // subclass as its application class or this throws.
        adLoader = (AdLoader) getApplication();
        if(!adLoader.isAdLoaded())
            if(secondsSinceSave > 45)
                if(secondsSinceAdReload > 15) adLoader.loadBannerAd(adContainer);
        scheduleAdRefresh();
    }

    // polls every second until the banner is shown, reloading it after 16 polls
    public void scheduleAdRefresh(){
        // A new Handler on the calling thread, which is the main thread when called from onCreate
        // or onResume.
        handler = new Handler();
        adRefreshTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Once a banner is loaded, the show is posted to the main looper and checks
                    // resumed when it runs; the timers are then re-read and a reload may be
                    // requested under the same 45 s and 15 s rules as setupAdLoader, and the task
                    // ends without reposting itself.
                    if (adLoader.isAdLoaded()) {
                        // showBannerAd runs on the main thread and only while resumed. Clearing all
                        // callbacks here ends the polling once the banner is up.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(resumed) adLoader.showBannerAd(adContainer);
                                handler.removeCallbacksAndMessages(null);
                            }
                        });
                        updateAdTimers();
                        if(secondsSinceSave > 45)
                            if(secondsSinceAdReload > 15){
                                adLoader.loadBannerAd(adContainer);
                            }
                        return;
                    }
                    else if(adPollCount < 16){
                        adPollCount ++;
                        handler.postDelayed(adRefreshTask, 1000);
                        return;
                    }
                    // After 16 polls without a banner one is requested directly, the count resets
                    // and the next poll waits 3 s, so while no banner arrives a reload happens
                    // about every 18 s (3 s plus 15 one-second waits).
                    adLoader.loadBannerAd(adContainer);
                    adPollCount = 1;
                    handler.postDelayed(adRefreshTask, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first check runs straight away on the caller's thread rather than after a delay.
        adRefreshTask.run();
    }

    /**
     * Recomputes secondsSinceSave and secondsSinceAdReload from the saved timestamps. A missing or
     * unparseable timestamp leaves the matching field at its previous value. Both stored strings
     * are parsed in one try block, so if SAVEDDATENTIME fails, ADRELOADEDDATENTIME is not parsed
     * either.
     */
    public void updateAdTimers(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        String savedTime = preferences.getString("SAVEDDATENTIME", "");
        String reloadedTime = preferences.getString("ADRELOADEDDATENTIME", "");
        Date savedDate = null; Date reloadedDate; Date currentDate = null;
        // Both stored values and the current time use dd MMM yyyy HH:mm:ss in the default locale;
        // a value written under a different locale fails to parse and the matching field keeps its
        // old value.
        try { savedDate = dateFormat.parse(savedTime); reloadedDate = dateFormat.parse(reloadedTime); } catch(ParseException e) { e.printStackTrace(); reloadedDate = null; }
        try { currentDate = dateFormat.parse(currentDateTime()); } catch(ParseException e) { e.printStackTrace(); }
        // Example: saved at 10:00:00 and now 10:00:50 gives 50 seconds, which passes the
        // more-than-45 check.
        if(currentDate != null && savedDate != null) { try {secondsSinceSave = secondsBetween(currentDate, savedDate);}catch (Exception e) {secondsSinceSave = 0;} }
        if(currentDate != null && reloadedDate != null) { try {secondsSinceAdReload = secondsBetween(currentDate,reloadedDate);}catch (Exception e) {secondsSinceAdReload = 0;} }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; the exit counter is not touched.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) this.drawerLayout.closeDrawer(GravityCompat.START);
        else{
            // The counter is bumped first so showInterstitial reflects this exit. The first loaded
            // interstitial, when the flag is set and the user is not ad-free, gets a listener that
            // finishes on close; if none qualifies the activity finishes at once.
            incrementInterstitialCount();
            if(interstitialAd.isLoaded()&&showInterstitial&&!isAdFree()){
                Pinkamena.DianePie(); interstitialAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            }
            else if(backupInterstitialAd.isLoaded()&&showInterstitial&&!isAdFree()){
                Pinkamena.DianePie(); backupInterstitialAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            }
            else if(facebookInterstitialAd.isAdLoaded()&&showInterstitial&&!isAdFree()){
                Pinkamena.DianePieNull(); facebookInterstitialAd.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        finish();
                    }
                });
            }
            else finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_grid_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Per-activity queue; onDestroy cancels its tagged requests through cancelRequests.
        requestQueue = Volley.newRequestQueue(this);
        resumed = true;

        // initViews must come first: it reads the extras into category and loads preferences,
        // which setupAdLoader, initInterstitialAds and the branches below all use.
        initViews();
        setupAdLoader();
        initInterstitialAds();

        // disclaimer, favorite and settings are built from local data; only other categories reach
        // the server through loadAlbums.
        if(category.equals("disclaimer")){
            ((RelativeLayout)findViewById(R.id.disclaimer)).setVisibility(View.VISIBLE);
        }else if(category.equals("favorite")){
            Set<String> favorites;
            // Favorites are stored as a set of ids; each becomes an Album with only the id filled,
            // in the set's iteration order. A null or empty set shows the empty-favorites view
            // instead of the grid.
            favorites = preferences.getStringSet("FAVORITES", null);

            if(favorites!=null&&favorites.size()!=0){
                ArrayList<String> actualFavorites = new ArrayList<>();
                actualFavorites.addAll(favorites);
                for (int i = 0; i < actualFavorites.size(); i++) {
                    albums.add(new Album(actualFavorites.get(i), "", "", ""));
                }

                try {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    albumAdapter = new AlbumAdapter(CatGridViewActivity.this, albums);
                    recyclerView.setAdapter(albumAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                findViewById(R.id.no_favorite_section).setVisibility(View.VISIBLE);
            }
        }else if(category.equals("settings")){
            settingsContainer.setVisibility(View.VISIBLE);
            setupCacheSection();
        }
        else{
            loadAlbums();
        }

        // Runs last because adContainer is looked up in setupAdLoader; it collapses the banner
        // slot while ad-free time remains.
        updateAdLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sort menu is inflated only for server-backed categories; the three local panels show
        // no sort options.
        if(category.equals("disclaimer")||category.equals("favorite")||category.equals("settings")){}
        else{
            getMenuInflater().inflate(R.menu.grid_activity_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so callbacks still pending for ads or dialogs stop showing UI.
        resumed = false;
        dismissRatingDialog();
        cancelRequests();
        if(facebookInterstitialAd!=null)facebookInterstitialAd.destroy();
        // adLoader and handler are set by setupAdLoader during onCreate, which this relies on.
        adLoader.removeBannerAd(adContainer); handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button takes the same interstitial-then-finish path as onBackPressed, without
            // the drawer check.
            case android.R.id.home:
                incrementInterstitialCount();
                if(interstitialAd.isLoaded()&&showInterstitial&&!isAdFree()){
                    Pinkamena.DianePie(); interstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            finish();
                        }
                    });
                }
                else if(backupInterstitialAd.isLoaded()&&showInterstitial&&!isAdFree()){
                    Pinkamena.DianePie(); backupInterstitialAd.setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            finish();
                        }
                    });
                }
                else if(facebookInterstitialAd.isAdLoaded()&&showInterstitial&&!isAdFree()){
                    Pinkamena.DianePieNull(); facebookInterstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            finish();
                        }
                    });
                }
                else finish();
                break;
            // Each sort entry stores its server key in sortOrder and reloads; refreshAlbums
            // compares that key with the order already in flight.
            case R.id.latest_old:
                sortOrder = "latest";
                refreshAlbums();
                break;
            case R.id.old_latest:
                sortOrder = "old";
                refreshAlbums();
                break;
            case R.id.sixmonths_hit:
                sortOrder = "6months";
                refreshAlbums();
                break;
            case R.id.most_download:
                sortOrder = "downloads";
                refreshAlbums();
                break;
            case R.id.yearly_hit:
                sortOrder = "yearly";
                refreshAlbums();
                break;
            case R.id.monthly_hit:
                sortOrder = "monthly";
                refreshAlbums();
                break;
            case R.id.most_viewed:
                sortOrder = "views";
                refreshAlbums();
                break;
            case R.id.weekly_hit:
                sortOrder = "weekly";
                refreshAlbums();
                break;
            case R.id.todays_hit:
                sortOrder = "todays";
                refreshAlbums();
                break;
            case R.id.most_favorite:
                sortOrder = "favorites";
                refreshAlbums();
                break;
            // Reload keeps the current order, so while that order is still loading it only stops
            // the spinner.
            case R.id.options_reload:
                refreshAlbums();
                break;
            case R.id.options_shuffle:
                sortOrder = "shuffle";
                refreshAlbums();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        resumed = false;
        dismissRatingDialog();
        // Removes the banner and stops polling; onResume restarts both through scheduleAdRefresh.
        adLoader.removeBannerAd(adContainer); handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Polling restarts here, and updateAdLayout re-checks ad-free time, which may have run out
        // while paused.
        scheduleAdRefresh();
        updateAdLayout();
    }

    public void openpolicies(View view){
        // Opens the privacy policy page in whichever app handles ACTION_VIEW for it.
        Intent browserIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://policy.example/privacypolicy.html"));
        startActivity(browserIntent);
    }

    public void setupCacheSection(){
        cacheLayout = findViewById(R.id.cachecontainer);
        // Tapping the cache row clears the internal cache and refreshes the label; the label is
        // also filled once when the section is set up.
        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearCache(CatGridViewActivity.this);
            }
        });
        updateCacheSize();
    }

    public void initViews(){

        resumed = true;
        intent = getIntent();
        extras = intent.getExtras();

        recyclerView = findViewById(R.id.recycler_view);

        sortNameTextView = findViewById(R.id.trend_sortname_cat_name);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("AMOLED WALLPAPERS");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Ad timestamps, the exit counter, favorites, ad-free end time and the rating flag all
        // live in this one preferences file.
        preferences = getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);


        drawerLayout = findViewById(R.id.activity_drawer);
        settingsContainer = findViewById(R.id.settings_container);
        homeLayout = findViewById(R.id.options_home);
        favoritesLayout = findViewById(R.id.options_favorites);
        suggestionLayout = findViewById(R.id.options_suggestion);
        shareAppLayout = findViewById(R.id.options_share_app);
        rateAppLayout = findViewById(R.id.options_rate_app);
        disclaimerLayout = findViewById(R.id.options_disclaimer);
        settingsLayout = findViewById(R.id.options_settings);

        // extras must be non-null and carry CAT; setupClickListeners below reads category, so this
        // assignment has to come before it.
        category = extras.getString("CAT");
        title = extras.getString("TITLE");

        // A missing or empty TITLE keeps the fixed action bar title set above.
        if (getSupportActionBar() != null&&title!=null) {
            if(!title.equals(""))
            toolbar.setTitle(title);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The disclaimer and favorites panels have nothing to reload, so the pull only
                // stops the spinner; other categories reload through refreshAlbums.
                if(category.equals("disclaimer")||category.equals("favorite"))refreshLayout.setRefreshing(false);
                else refreshAlbums();
            }
        });

        // Click listeners use category and preferences, both set above; setupRewardedAds then
        // wires the drawer row and starts loading the rewarded video.
        setupClickListeners();
        setupRewardedAds();
    }

    /**
     * Ad-free while at least one whole minute remains before TOBEENDEDDATENTIME. Example: 90 s
     * left gives 1 standard minute and true; 59 s left gives 0 and false. The fallback timestamp
     * lies in the past, so with nothing stored the result is false.
     */
    public boolean isAdFree(){
        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTime();
        DateTime toBeEndedDateTime = dateStringFormat.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        Duration duration = new Duration(DateTime.now(), toBeEndedDateTime);
        boolean adFree = duration.getStandardMinutes() > 0;
        return adFree;
    }

    /**
     * Same test as isAdFree; the banner slot gets height 0 while ad-free and wraps its content
     * otherwise. It has no effect until setupAdLoader has found adContainer.
     */
    public void updateAdLayout(){
        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTime();
        DateTime toBeEndedDateTime = dateStringFormat.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        Duration duration = new Duration(DateTime.now(), toBeEndedDateTime);
        boolean adFree = duration.getStandardMinutes() > 0;
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adFree?0:ViewGroup.LayoutParams.WRAP_CONTENT);
        if(adContainer != null) adContainer.setLayoutParams(layout);
    }

    public void showRewardedAdDialog(){
        // On Lollipop and later the dialog uses the light Material theme; older versions use the
        // builder's default.
        final AlertDialog.Builder dialogBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
                : new AlertDialog.Builder(this);

        // Not cancelable, so only a button closes it. The positive button shows the rewarded video
        // if it is loaded; otherwise it toasts and shows a new dialog from the same builder,
        // because pressing the button has already dismissed the current one.
        dialogBuilder.setTitle("🥇 Rewarded Ad 🥇").setCancelable(false).setPositiveButton( "Watch an Video", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(rewardedVideoAd.isLoaded()){ rewardedVideoAd.show(); }
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(resumed){
                                Toast.makeText(CatGridViewActivity.this, "Looks Empty Right Now. Try Again in few Seconds.", Toast.LENGTH_SHORT).show();
                                dialogBuilder.create().show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        });

        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTime();
        DateTime toBeEndedDateTime = dateStringFormat.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        // The message depends on whether the ad-free end time has passed: past gives the plain
        // offer, future adds the whole minutes left, so 25.5 minutes remaining reads as 25.
        if(toBeEndedDateTime.isBefore(DateTime.now())){
            dialogBuilder.setMessage(getString(R.string.rewardAdInfo) + "\n\nEnjoy!").setNeutralButton( "I Like Ads", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }
        else{
            Duration duration = new Duration(DateTime.now(), toBeEndedDateTime);
            dialogBuilder.setMessage(getString(R.string.rewardAdInfo) + "\n\nYou have " + duration.getStandardMinutes() + " minutes remaining of Ad Free Experience.\n\nEnjoy! :)").setNeutralButton( "Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }

        // Ad callbacks also call this method, so the show is posted to the UI thread and skipped
        // while the activity is paused.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(resumed) dialogBuilder.create().show();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    public void setupRewardedAds(){
        rewardedAdsLayout = findViewById(R.id.options_rewarded_ads);
        // The drawer's rewarded-ads row opens the offer dialog; the video itself is loaded below,
        // independent of any tap.
        rewardedAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedAdDialog();
            }
        });

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("REWARDEDVIDEO", "AD LOADED");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("REWARDEDVIDEO", "AD FAILED TO LOAD");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }

            // Extends the ad-free end by 10 minutes: from the stored end when it is still ahead,
            // so rewards stack, otherwise from now. Example: 4 minutes left becomes 14; an expired
            // end becomes now plus 10. If the stored value cannot be parsed the end is set to now
            // plus 10.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.d("REWARDEDVIDEO", "REWARDED: " + DateTime.now().toString());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("REWARDEDDATENTIME", DateTime.now().toString());
                editor.apply();

                try{
                    DateTime currentDateTime = DateTime.now();
                    Log.d("REWARDEDVIDEO", "CURRENT DATENTIME" + DateTime.now().toString());
                    DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTime();
                    DateTime toBeEndedDateTime = dateStringFormat.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "SharedPreference TOBEENDEDDATENTIME" + preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "TOBEENDED DATENTIME" + toBeEndedDateTime.toString());

                    if(toBeEndedDateTime.isAfter(currentDateTime)){
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is greater than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", toBeEndedDateTime.plusMinutes(10).toString());
                    }
                    else {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is smaller than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    }

                    editor.apply();
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.d("REWARDEDVIDEO", "Error: " + e.getMessage());
                    editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    editor.apply();
                }

                // The next video is requested at once, the banner slot collapses without waiting
                // for updateAdLayout, and the dialog reopens showing the new remaining time.
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());

                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                if(adContainer != null) adContainer.setLayoutParams(layout);
                showRewardedAdDialog();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("REWARDEDVIDEO", "AD OPENED");
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO STARTED");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.d("REWARDEDVIDEO", "AD VIDEO CLOSED");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
                showRewardedAdDialog();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.d("REWARDEDVIDEO", "AD CLICKED");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO COMPLETED");
                rewardedVideoAd.loadAd("DeletedByAllInOne", new AdRequest.Builder().build());
            }
        });
    }

    public void setupClickListeners(){

        // The drawer row of the current section gets a translucent white background.
        if(category.equals("favorite")) favoritesLayout.setBackgroundColor(Color.parseColor("#33ffffff"));
        if(category.equals("disclaimer")) disclaimerLayout.setBackgroundColor(Color.parseColor("#33ffffff"));

        homeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Favorites opens a new instance of this activity with only CAT set; when already in
        // favorites the tap just closes the drawer. The disclaimer row below works the same way.
        favoritesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!category.equals("favorite")){
                    Intent intent = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("CAT", "favorite");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        suggestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an email chooser addressed to the feedback mailbox with the app name as
                // subject and a short body prefix.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@mail.example",null));
                i.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT,"Feedback:\n\n");
                startActivity(Intent.createChooser(i, "Send email..."));
            }
        });

        shareAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Most Beautiful and Unique collection of AMOLED Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://link.example/app");
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });

        // The rate row stays visible until SHOWRATINGDIALOG is cleared, which the first callback
        // passed below does.
        rateAppLayout.setVisibility(preferences.getBoolean("SHOWRATINGDIALOG", true)? View.VISIBLE: View.GONE);
        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a network and the flag still set; otherwise a toast says the device is
                // offline and nothing else happens.
                if(isNetworkAvailable() && preferences.getBoolean("SHOWRATINGDIALOG", true)) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                    ratingDialog = new com.a.a.b.a_2(CatGridViewActivity.this)
                            .a(5.0f)
                            .e(R.color.black)
                            .d(R.color.black)
                            .b(R.color.black)
                            .c(R.color.black)
                            .a(new com.a.a.b.a_2.b_2() {
                                public void a(float rating, boolean thanksShown) {
                                    // Clears SHOWRATINGDIALOG and hides the row, so the rate
                                    // option stays gone on later launches too.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateAppLayout.setVisibility(View.GONE);
                                }
                            })
                            .a(new com.a.a.b.a_2.a_3() {
                                @Override
                                public void a(final String feedback) {
                                    // Posts the typed text as the feedback field. Errors are
                                    // ignored and success only shows a thank-you toast; the TAG
                                    // lets cancelRequests drop it when the activity is destroyed.
                                    feedbackRequest = new StringRequest(Request.Method.POST, "http://api.example/script/user_feedback.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        Toast.makeText(CatGridViewActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("feedback", feedback);
                                            return params;
                                        }
                                    };
                                    feedbackRequest.setShouldCache(false);
                                    feedbackRequest.setTag(TAG);
                                    requestQueue.add(feedbackRequest);
                                }
                            }).a();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ratingDialog.show();
                        }
                    });
                }
                else{
                    try {
                        Toast.makeText(CatGridViewActivity.this, "Device not connected to Internet", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        disclaimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!category.equals("disclaimer")){
                    Intent intent = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("CAT", "disclaimer");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CatGridViewActivity.this,SettingsActivity.class);
                startActivity(i);
            }
        });

        // The more-apps fetch starts here, once per activity creation.
        loadMoreApps();
    }

    public void loadAlbums() {

        // Marks a load in flight and records which order was asked for, so refreshAlbums can tell
        // a repeated pick from a new order.
        loading = true;
        refreshLayout.setRefreshing(true);
        requestedOrder = sortOrder;
        albumsRequest = new StringRequest(Request.Method.POST,
                "http://api.example/script/get_info.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body that is not a JSON array throws here and is caught below, leaving
                    // albums unchanged.
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Entries without id are skipped. A missing catname becomes an empty
                            // string, a missing viewcount the string 1000 and a missing uhd an
                            // empty string; a JSONException on one entry drops only that entry.
                            if (jsonObject.has("id")) {
                                if (jsonObject.has("catname")) {
                                    if (jsonObject.has("viewcount")) {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    jsonObject.getString("catname"),
                                                    jsonObject.getString("viewcount"),
                                                    jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    jsonObject.getString("catname"),
                                                    jsonObject.getString("viewcount"),
                                                    ""));
                                        }
                                    } else {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    jsonObject.getString("catname"),
                                                    "1000",
                                                    jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    jsonObject.getString("catname"),
                                                    "1000",
                                                    ""));
                                        }
                                    }
                                } else {
                                    if (jsonObject.has("viewcount")) {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    "",
                                                    jsonObject.getString("viewcount"),
                                                    jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    "",
                                                    jsonObject.getString("viewcount"),
                                                    ""));
                                        }
                                    } else {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    "",
                                                    "1000",
                                                    jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(
                                                    jsonObject.getString("id"),
                                                    "",
                                                    "1000",
                                                    ""));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The grid is rebuilt only when at least one album was parsed; the spinner, loading
                // flag and sort label are updated after every answer.
                if (albums.size() != 0) {
                    try {
                        recyclerView.setLayoutManager(new GridLayoutManager(CatGridViewActivity.this, 2));
                        albumAdapter = new AlbumAdapter(CatGridViewActivity.this, albums);
                        recyclerView.setAdapter(albumAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                updateSortLabel();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner and the loading flag are reset before retrying, since loadAlbums
                // sets both again. Up to five immediate retries draw on the shared retryCount;
                // after that the error type picks a snackbar message whose Retry action goes
                // through refreshAlbums.
                refreshLayout.setRefreshing(false);
                loading = false;
                if (retryCount < 5) {
                    retryCount++;
                    try {
                        loadAlbums();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (error instanceof NetworkError) {
                        Snackbar mSnackbar = Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG)
                                .setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAlbums();
                                    }
                                });
                        mSnackbar.show();
                    } else if (error instanceof ServerError) {
                        Snackbar mSnackbar = Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG)
                                .setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAlbums();
                                    }
                                });
                        mSnackbar.show();
                    } else if (error instanceof ParseError) {
                        Snackbar mSnackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                .setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAlbums();
                                    }
                                });
                        mSnackbar.show();
                    } else if (error instanceof NoConnectionError) {
                        Snackbar mSnackbar = Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG)
                                .setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAlbums();
                                    }
                                });
                        mSnackbar.show();
                    } else if (error instanceof TimeoutError) {
                        Snackbar mSnackbar = Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                .setAction("Retry!", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        refreshAlbums();
                                    }
                                });
                        mSnackbar.show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("cat", category);
                params.put("sort", sortOrder);
                return params;
            }
        };
        // With caching off each reload reaches the server; the tag lets cancelRequests drop it.
        albumsRequest.setShouldCache(false);
        albumsRequest.setTag(TAG);
        requestQueue.add(albumsRequest);
    }

    /**
     * Maps sortOrder to an index and the index to a label in two steps. Example: weekly gives 2
     * and then Weekly Hit. An order not listed keeps -1, so the label is made visible with
     * whatever text it already had.
     */
    public void updateSortLabel(){
        int labelIndex = -1;
        sortNameTextView.setVisibility(View.VISIBLE);
        switch (sortOrder) {
            case "latest":
                labelIndex = 9;
                break;
            case "old":
                labelIndex = 8;
                break;
            case "6months":
                labelIndex = 4;
                break;
            case "downloads":
                labelIndex = 0;
                break;
            case "yearly":
                labelIndex = 5;
                break;
            case "monthly":
                labelIndex = 3;
                break;
            case "views":
                labelIndex = 6;
                break;
            case "weekly":
                labelIndex = 2;
                break;
            case "todays":
                labelIndex = 1;
                break;
            case "favorites":
                labelIndex = 7;
                break;
            case "shuffle":
                labelIndex = 10;
                break;
            case "random":
                labelIndex = 11;
                break;
        }

        switch (labelIndex) {
            case 0:
                sortNameTextView.setText("Most Downloaded");
                break;
            case 1:
                sortNameTextView.setText("Todays Hit");
                break;
            case 2:
                sortNameTextView.setText("Weekly Hit");
                break;
            case 3:
                sortNameTextView.setText("Monthly Hit");
                break;
            case 4:
                sortNameTextView.setText("Six Months Hit");
                break;
            case 5:
                sortNameTextView.setText("Yearly Hit");
                break;
            case 6:
                sortNameTextView.setText("Most Viewed");
                break;
            case 7:
                sortNameTextView.setText("Most Favorited");
                break;
            case 8:
                sortNameTextView.setText("OLDEST");
                break;
            case 9:
                sortNameTextView.setText("RECENT");
                break;
            case 10:
                sortNameTextView.setText("SHUFFLED");
                break;
            case 11:
                sortNameTextView.setText("RECOMMENDED");
                break;
        }
    }

    /**
     * While a load of the same order is in flight this only stops the spinner; a load of another
     * order is cancelled, so the order chosen last is the one fetched and labelled. Otherwise the
     * adapter is told about the removal before the list is cleared, while albums.size() still
     * gives the old count.
     */
    public void refreshAlbums() {
        // Example: a latest load is in flight and the user picks weekly; the latest request is
        // cancelled, loading becomes false, and the branch below clears the grid and starts
        // weekly.
        if (loading && !sortOrder.equals(requestedOrder)) {
            albumsRequest.cancel();
            loading = false;
        }
        if (!loading) {
            // albumAdapter exists whenever albums is non-empty, because both the response handler
            // and the favorites branch create it right after filling the list.
            if (albums.size() != 0) albumAdapter.notifyItemRangeRemoved(0, albums.size());
            loading = true;
            albums.clear();
            loadAlbums();
        } else {
            // Picking the order already loading, or Reload, only stops the pull spinner; the
            // running request still finishes and fills the grid.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Computes the flag from the stored counter, creates the Facebook interstitial, initializes
     * Mobile Ads, creates the two AdMob interstitials and then builds their requests.
     * onBackPressed and the up button read all three objects, so this must have run in onCreate
     * before the user can leave.
     */
    public void initInterstitialAds(){
        updateInterstitialFlag();
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        MobileAds.initialize(getApplicationContext(), "DeletedByAllInOne");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("DeletedByAllInOne");
        backupInterstitialAd = new InterstitialAd(getApplicationContext());
        backupInterstitialAd.setAdUnitId("DeletedByAllInOne");
        requestInterstitialAds();
    }
}
