/*
 * Shows a swipeable pager of wallpapers passed in through the launching intent and lets the user
 * save, share, set as, zoom or favorite the visible one. An action button goes through
 * downloadImage, which may first offer a size dialog. It then downloads the Full HD or UHD file
 * behind a loading dialog, and onComplete saves it to the pictures folder, copies it into the app
 * cache and hands the action to handleAction, which reads that cached copy. Interstitials depend
 * on a stored counter matched against the adtoshow array and on an offer end time in
 * SharedPreferences, while a banner is polled for on a Handler between onResume and onPause. View,
 * favorite and download counts are posted to a server with Volley requests that share one tag, so
 * onDestroy can cancel them together.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import best.hd.uhd.amoled.wallpapers.BasicImageDownloader;
import best.hd.uhd.amoled.wallpapers.R;
import best.hd.uhd.amoled.wallpapers.adapters.ImagePagerAdapter;
import best.hd.uhd.amoled.wallpapers.application.AdLoader;
import best.hd.uhd.amoled.wallpapers.hacky.HackyViewPager;
import best.hd.uhd.amoled.wallpapers.models.Album;

import com.Pinkamena;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ImageDisplayActivity extends AppCompatActivity {

    Intent intent;
    /**
     * The launching intent's extras; openPinchZoom later puts PATH into this same bundle and
     * forwards all of it, so the zoom screen also receives ARRAY, IMAGENUM and IMAGEID.
     */
    Bundle extras;
    SharedPreferences prefs;
    /**
     * Replaced in initViews by the list deserialized from the ARRAY extra; the pager, every
     * counter request and every file name index into it with currentIndex.
     */
    ArrayList<Album> albums = new ArrayList<>();
    /**
     * Image names the user has favorited, loaded from the FAVORITES string set and written back as
     * a HashSet after each change.
     */
    ArrayList<String> favorites = new ArrayList<>();
    /**
     * Page to open first: the IMAGENUM extra, overridden by the position of the album whose name
     * matches IMAGEID.
     */
    Integer startPosition;
    String imageId;
    /**
     * Last progress reported by the downloader, kept in a field so the runnable posted to the main
     * looper can read it; a later report may overwrite it before the post runs, so the bar shows
     * the newest value.
     */
    int downloadProgress;
    /**
     * Recreated by every scheduleAdReload call; onPause and onDestroy remove callbacks only from
     * the instance held at that moment.
     */
    Handler handler;

    HackyViewPager viewPager;
    ImagePagerAdapter pagerAdapter;

    ProgressBar downloadProgressBar;
    Toolbar toolbar;
    FloatingActionMenu socialMenu;
    FloatingActionButton downloadButton;
    FloatingActionButton shareButton;
    FloatingActionButton setAsButton;
    FloatingActionButton setWallpaperButton;
    FloatingActionButton pinchZoomButton;

    ImageView favoriteIcon;

    Dialog loadingDialog;

    RequestQueue requestQueue;
    /**
     * Rebuilt by each downloadImage call so its listener captures that call's action string;
     * onBackPressed clears it while the loading dialog shows.
     */
    BasicImageDownloader imageDownloader;
    /**
     * The latest request of each kind is kept here, but all of them carry the logTag tag, and
     * cancelRequests cancels by that tag rather than through these references.
     */
    StringRequest fullHdSizeRequest;
    StringRequest uhdSizeRequest;
    StringRequest viewCountRequest;
    StringRequest favCountRequest;
    StringRequest downloadCountRequest;

    TextView fhdSizeText, uhdSizeText;
    /**
     * URL for the size last chosen; set again before each download and before openPinchZoom, which
     * passes it on as PATH.
     */
    String imageUrl;
    TextView uhdText;

    LinearLayout uhdOption;
    LinearLayout fhdOption;
    /**
     * Size-choice dialog built once by setupSelectionDialog; downloadImage and onPinchZoomSelected
     * replace its two option listeners on each call, so a tap runs whichever caller set them last.
     */
    Dialog selectionDialog;

    File tempFile;
    /**
     * Destination in the pictures folder, set from selectedSize before a download starts;
     * saveBitmap and the completion path write to whatever it holds when they run.
     */
    File targetFile;

    /**
     * Set true whenever the loading dialog is dismissed and back to false by every action button
     * and by onResume; onComplete drops the bitmap while it is true.
     */
    boolean cancelled = false;

    /**
     * Index of the visible page, kept in step with the pager by onPageSelected; most callbacks
     * read it when they run, not when they were created.
     */
    Integer currentIndex = 0;
    /**
     * Either "uhd" or "fhd"; becomes the suffix of the saved file name.
     */
    String selectedSize = "fhd";
    /**
     * Also the Volley tag on every counter and size request, so cancelRequests can stop them all
     * in one call.
     */
    private static String logTag = "ImageDisplayActivity";
    boolean pageChanged = false;

    /**
     * Decimal text of the stored INTERSTITIALAD count, compared as a string with the entries of
     * the adtoshow array.
     */
    String interstitialCountText = "";
    /**
     * Whether the current interstitial occasion should show an ad; checked together with a loaded
     * ad and no running offer before any interstitial branch runs.
     */
    boolean interstitialDue = false;

    InterstitialAd adMobInterstitial;
    InterstitialAd adMobInterstitialFallback;
    com.facebook.ads.InterstitialAd facebookInterstitial;

    RelativeLayout adContainer;
    AdLoader adLoader;

    /**
     * Builds ad requests according to the user's consent status: NON_PERSONALIZED and UNKNOWN get
     * the npa extras from buildAdExtras, PERSONALIZED gets a plain request, and any other status
     * builds none. Called from initAds and again inside each interstitial close callback.
     */
    private void loadAds() {
        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();

        if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
            new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, buildAdExtras()).build();
            Pinkamena.DianePie();
            new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, buildAdExtras()).build();
            Pinkamena.DianePie();
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            new AdRequest.Builder().build();
            Pinkamena.DianePie();
            new AdRequest.Builder().build();
            Pinkamena.DianePie();
        }
        Pinkamena.DianePie();
    }

    /**
     * Self-reposting poll set up by scheduleAdReload; the runnable reposts itself through this
     * field, so the field must be assigned before its first run.
     */
    Runnable adReloadTask;

    /**
     * True from onCreate or onResume until onPause or onDestroy; the poll only shows the banner
     * while it holds.
     */
    private boolean isActive = false;

    /**
     * Counts one-second polls since the last banner load request; scheduleAdReload does not reset
     * it, so a count left before onPause carries into the next poll chain.
     */
    int adReloadAttempts = 1;
    /**
     * Seconds since the SAVEDDATENTIME and ADRELOADEDDATENTIME timestamps, refreshed by
     * computeAdTimes; they keep their old values, 0 at start, when a timestamp cannot be parsed,
     * which keeps the over-45 and over-15 tests false.
     */
    int secondsSinceSave = 0;
    int secondsSinceAdReload = 0;

    /**
     * Formats the current time with the same pattern computeAdTimes parses with, at whole-second
     * precision, so the round trip drops milliseconds. Both sides use the default locale, so a
     * stored month name parses only under the locale it was written in.
     */
    private String currentTimestamp() {
        Calendar rightNow = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return dateFormat.format(rightNow.getTime());
    }

    /**
     * Truncates to whole seconds, so 1999 ms gives 1; when date1 is not later than date2 the
     * result is 0, never negative.
     */
    private int secondsBetween(Date date1, Date date2) {
        int seconds = 0;

        // Compares two dates and returns the difference between in seconds.
        long difference = (date1.getTime() - date2.getTime());
        if (difference > 0) {
            seconds = (int) (difference / 1000);
        }
        return seconds;
    }

    /**
     * Checks READ_EXTERNAL_STORAGE; below Android M it returns false without checking, so callers
     * that request the write permission on false do so there as well.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        return false;
    }

    /**
     * Leaves the screen, showing an interstitial first when one is due. incrementInterstitialCount
     * runs first, so this exit's count decides interstitialDue. The primary AdMob unit, the
     * fallback unit and then the com.facebook.ads one are tried in that order; in each ad case
     * finishing happens only in that ad's close callback. When this activity is the root of its
     * task, MainActivity is started with CLEAR_TOP and the EXIT extra before finish.
     */
    public void finishWithInterstitial() {
        incrementInterstitialCount();
        if (adMobInterstitial.isLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePie();
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else if (adMobInterstitialFallback.isLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePie();
            adMobInterstitialFallback.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else if (facebookInterstitial.isAdLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePieNull();
            facebookInterstitial.setAdListener(new AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else {
            // No ad is due or loaded, so the same exit steps run at once without waiting for a
            // callback.
            if (isTaskRoot()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Reads the due flag, creates the three interstitial objects and then requests ads.
     * loadInterstitialConfig reads prefs, so initViews must have run first; every interstitial
     * check in this class dereferences these objects, and onCreate creates them before any button
     * can be pressed.
     */
    public void initAds() {
        loadInterstitialConfig();
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_PLACEMENT_ID");
        MobileAds.initialize(getApplicationContext(), "DeletedByAllInOne");
        adMobInterstitial = new InterstitialAd(this);
        adMobInterstitial.setAdUnitId("DeletedByAllInOne");
        adMobInterstitialFallback = new InterstitialAd(getApplicationContext());
        adMobInterstitialFallback.setAdUnitId("DeletedByAllInOne");

        loadAds();
    }

    /**
     * Extras with npa set to "1", attached to AdMob requests when consent is non-personalized or
     * unknown.
     */
    public Bundle buildAdExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }

    /**
     * Sets interstitialDue when the next count, the stored value plus one, appears in adtoshow:
     * with 4 stored and "5" in the array the flag becomes true. It only ever sets the flag and
     * never clears it.
     */
    public void loadInterstitialConfig() {
        interstitialCountText = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));

        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if ((getResources().getStringArray(R.array.adtoshow)[i]).equals(String.valueOf(Integer.valueOf(interstitialCountText) + 1))) {
                interstitialDue = true;
                break;
            }
        }
    }

    /**
     * Adds one to the stored count and sets interstitialDue to whether the new count appears in
     * adtoshow. At 200 the stored value is reset to 0, but the text matched below still holds the
     * reached value: from 199 the write gives 200, storage becomes 0, and "200" is what the loop
     * compares.
     */
    public void incrementInterstitialCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("INTERSTITIALAD", prefs.getInt("INTERSTITIALAD", 0) + 1);
        editor.apply();

        // Read back straight after apply, which updates the in-memory preferences at once, so this
        // already sees the incremented value.
        interstitialCountText = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));

        if (Integer.valueOf(interstitialCountText) >= 200) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }

        // A non-matching entry clears the flag and a match sets it and stops the loop, so the
        // result says whether any entry matched; an empty array leaves the flag unchanged.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if ((getResources().getStringArray(R.array.adtoshow)[i]).equals(interstitialCountText)) {
                interstitialDue = true;
                break;
            } else {
                interstitialDue = false;
            }
        }
    }

    /**
     * Dismisses whichever dialog is showing; once showLoadingDialog has installed its listener,
     * dismissing the loading dialog also sets cancelled.
     */
    public void dismissDialogs() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        if (selectionDialog != null) {
            if (selectionDialog.isShowing()) {
                selectionDialog.dismiss();
            }
        }
    }

    /**
     * Cancels every queued or running request tagged logTag; Volley delivers no response or error
     * callback for a cancelled request.
     */
    public void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(logTag);
        }
    }

    /**
     * Writes the bitmap as JPEG to targetFile, which the caller must set first; the directory
     * built here is only created, not used for the path. mkdir makes a single level, so it
     * succeeds only when the pictures folder itself exists. The download counter is posted after
     * the writeToFile call, whatever its outcome.
     */
    public void saveBitmap(Bitmap bitmap, final Boolean showToast) {
        File directory;
        if (Environment.getExternalStorageDirectory() != null) {
            directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator);
        } else {
            directory = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator);
        }
        if (!directory.exists()) {
            directory.mkdir();
        }

        // showToast decides whether any callback below shows a message; only the save action
        // passes true.
        BasicImageDownloader.writeToFile(targetFile, bitmap, new BasicImageDownloader.SaveCallback() {

            @Override
            public void onSaveError(BasicImageDownloader.ImageError error) {

                // Every save error first asks for WRITE_EXTERNAL_STORAGE when hasStoragePermission
                // is false. Error codes other than ERROR_FILE_EXISTS and ERROR_PERMISSION_DENIED
                // get no message.
                if (!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }

                switch (error.getErrorCode()) {
                    case BasicImageDownloader.ERROR_FILE_EXISTS:

                        try {
                            dismissDialogs();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (showToast) {
                                        Toast.makeText(ImageDisplayActivity.this, "File Already Exist!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case BasicImageDownloader.ERROR_PERMISSION_DENIED:

                        try {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (showToast) {
                                        Toast.makeText(ImageDisplayActivity.this, "Grant the permission in Settings.\n\nPermission to Write to Storage Memory is Denied!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onSaved() {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (showToast) {
                                Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Asks the media scanner to index the new file so gallery apps can list it; a
                // failure here is only logged and does not undo the save.
                try {
                    Uri contentUri = Uri.fromFile(targetFile);
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    sendBroadcast(scanFileIntent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, Bitmap.CompressFormat.JPEG, false);

        incrementDownloadCount(currentIndex);
    }

    /**
     * Posts the image name to the favorite counter; response and error callbacks do nothing, so a
     * failed post is lost. index is captured final, so the body names that image even if the page
     * changes before Volley sends it.
     */
    public void incrementFavoriteCount(final Integer index) {
        String url;

        url = "http://media.example/script/increament/increment_favcount.php";

        favCountRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(index).getImageName());
                return params;
            }
        };

        favCountRequest.setShouldCache(false);
        favCountRequest.setTag(logTag);
        requestQueue.add(favCountRequest);
    }

    /**
     * Carries out an action on the current image once its JPEG is at cache/images/<name>.jpg.
     * SHAREIMAGE and SETAS pass that file to other apps through the FileProvider authority
     * <package>.fileprovider, and SAVETOSDCARD copies it into the pictures folder. An action
     * string that matches no case passes through the switch with no effect.
     */
    public void handleAction(final String action) {
        switch (action) {

            case "SAVETOSDCARD":
                // The counter is posted before the copy is tried, so it counts even when the file
                // already exists or the copy fails.
                incrementDownloadCount(currentIndex);

                File directory;
                if (Environment.getExternalStorageDirectory() != null) {
                    directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator);
                } else {
                    directory = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator);
                }
                if (!directory.exists()) {
                    directory.mkdir();
                }

                // Any size other than "uhd" falls back to the _fhd name.
                if (selectedSize.equals("uhd")) {
                    targetFile = new File(directory + File.separator + albums.get(currentIndex).getImageName() + "_uhd.jpg");
                } else if (selectedSize.equals("fhd")) {
                    targetFile = new File(directory + File.separator + albums.get(currentIndex).getImageName() + "_fhd.jpg");
                } else {
                    targetFile = new File(directory + File.separator + albums.get(currentIndex).getImageName() + "_fhd.jpg");
                }

                // An existing file is never overwritten; the user gets a toast instead.
                if (!targetFile.exists()) {
                    try {
                        File imagesCacheDir = new File(getCacheDir(), "images");
                        File imageFile = new File(imagesCacheDir, albums.get(currentIndex).getImageName() + ".jpg");

                        FileChannel src = new FileInputStream(imageFile).getChannel();
                        FileChannel dst = new FileOutputStream(targetFile).getChannel();
                        if (dst != null && src != null) {
                            // Copies src.size() bytes of the cached file into the target, starting
                            // at position 0.
                            dst.transferFrom(src, 0, src.size());
                        }
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }

                        try {
                            Uri contentUri = Uri.fromFile(targetFile);
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            sendBroadcast(scanFileIntent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception exception) {
                        // Any failure, including a missing cache file, ends here: the write
                        // permission is requested when hasStoragePermission is false, and a
                        // failure toast is posted.
                        exception.printStackTrace();
                        if (!hasStoragePermission()) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image Failed to Save! Try Again!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageDisplayActivity.this, "Image already Exists!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;

            case "SHAREIMAGE":
                // Runs on a new thread. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
                // the content URI, and the MIME type is whatever the content resolver reports for
                // it.
                new Thread() {
                    public void run() {
                        File imagesCacheDir = new File(getCacheDir(), "images");
                        File imageFile = new File(imagesCacheDir, albums.get(currentIndex).getImageName() + ".jpg");

                        Uri uri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", imageFile);

                        if (uri != null) {
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setDataAndType(uri, getContentResolver().getType(uri));
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_TEXT, "Most Beautiful and Unique collection of AMOLED Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://link.example/app");

                            startActivity(Intent.createChooser(share, "Choose an app"));
                        }
                    }
                }.start();
                break;

            case "SETHOMEWALLPAPER":
                break;

            case "SENDBITMAP":
                break;

            case "SETAS":
                // ACTION_ATTACH_DATA with an image type lets the user pick an app that takes the
                // image, for example as a wallpaper or a contact photo.
                new Thread() {
                    public void run() {
                        File imagesCacheDir = new File(getCacheDir(), "images");
                        File imageFile = new File(imagesCacheDir, albums.get(currentIndex).getImageName() + ".jpg");

                        Uri uri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", imageFile);

                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(intent, "Set as:"), 200);
                        }
                    }
                }.start();
                break;
        }
    }

    /**
     * Posts the image name to the download counter; like the other counters, its callbacks do
     * nothing and it shares the logTag tag.
     */
    public void incrementDownloadCount(final Integer index) {
        String url;

        url = "http://media.example/script/increament/increment_downloadcount.php";

        downloadCountRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(index).getImageName());
                return params;
            }
        };

        downloadCountRequest.setShouldCache(false);
        downloadCountRequest.setTag(logTag);
        requestQueue.add(downloadCountRequest);
    }

    /**
     * Entry point for the action buttons. It builds a downloader whose listener finishes the
     * action, then chooses the size: with UHD available on Android 5.0 or later it wires both
     * dialog options, shows the size dialog and fetches the two file sizes; otherwise it goes
     * straight to Full HD. For each size the matching file in the pictures folder is checked
     * first, so an image already saved is reused instead of downloaded again.
     */
    public void downloadImage(final String action) {
        // Default URL; every branch below sets imageUrl again before downloading.
        imageUrl = "http://media.example/images/Full_HD/" +
                albums.get(currentIndex).getImageName() + ".jpg";
        imageDownloader = new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {

            @Override
            public void onProgress(int progressNum) {
                downloadProgress = progressNum;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgressBar.setProgress(downloadProgress);
                    }
                });
            }

            @Override
            public void onComplete(final Bitmap bitmap) {
                if (!cancelled) {
                    incrementInterstitialCount();
                    if (adMobInterstitial.isLoaded() && (interstitialDue) && !isOfferRunning()) {
                        Pinkamena.DianePie();
                        adMobInterstitial.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadAds();
                                try {
                                    loadingDialog.dismiss();
                                    // Only the save action gets toasts from saveBitmap. The other
                                    // actions save quietly and also write the bitmap at JPEG
                                    // quality 100 to cache/images/<name>.jpg, which must exist
                                    // before handleAction, because share and set-as read exactly
                                    // that path.
                                    if (action.equals("SAVETOSDCARD")) {
                                        saveBitmap(bitmap, true);
                                    } else {
                                        saveBitmap(bitmap, false);
                                        File imagesCacheDir = new File(getCacheDir(), "images");
                                        imagesCacheDir.mkdirs();
                                        FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                                "/" +
                                                albums.get(currentIndex).getImageName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        fOut.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException exception) {
                                    exception.printStackTrace();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                } catch (NullPointerException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    } else if (adMobInterstitialFallback.isLoaded() && (interstitialDue) && !isOfferRunning()) {
                        Pinkamena.DianePie();
                        adMobInterstitialFallback.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadAds();
                                try {
                                    loadingDialog.dismiss();
                                    if (action.equals("SAVETOSDCARD")) {
                                        saveBitmap(bitmap, true);
                                    } else {
                                        saveBitmap(bitmap, false);
                                        File imagesCacheDir = new File(getCacheDir(), "images");
                                        imagesCacheDir.mkdirs();
                                        FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                                "/" +
                                                albums.get(currentIndex).getImageName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        fOut.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException exception) {
                                    exception.printStackTrace();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                } catch (NullPointerException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    } else if (facebookInterstitial.isAdLoaded() && (interstitialDue) && !isOfferRunning()) {
                        Pinkamena.DianePieNull();
                        facebookInterstitial.setAdListener(new AbstractAdListener() {
                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                super.onInterstitialDismissed(ad);
                                loadAds();
                                try {
                                    loadingDialog.dismiss();
                                    if (action.equals("SAVETOSDCARD")) {
                                        saveBitmap(bitmap, true);
                                    } else {
                                        saveBitmap(bitmap, false);
                                        File imagesCacheDir = new File(getCacheDir(), "images");
                                        imagesCacheDir.mkdirs();
                                        FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                                "/" +
                                                albums.get(currentIndex).getImageName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        fOut.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException exception) {
                                    exception.printStackTrace();
                                } catch (IOException exception) {
                                    exception.printStackTrace();
                                } catch (NullPointerException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // No ad to show: the same steps run directly in this callback.
                        try {
                            loadingDialog.dismiss();
                            if (action.equals("SAVETOSDCARD")) {
                                saveBitmap(bitmap, true);
                            } else {
                                saveBitmap(bitmap, false);
                                File imagesCacheDir = new File(getCacheDir(), "images");
                                imagesCacheDir.mkdirs();
                                FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                        "/" +
                                        albums.get(currentIndex).getImageName() + ".jpg");
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.close();
                                handleAction(action);
                            }
                        } catch (FileNotFoundException exception) {
                            exception.printStackTrace();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        } catch (NullPointerException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(final BasicImageDownloader.ImageError error) {
                // A failed decode gets a hint to try Full HD; every other code gets a generic
                // message.
                loadingDialog.dismiss();
                int errorCode = error.getErrorCode();
                try {
                    if (errorCode == BasicImageDownloader.ERROR_DECODE_FAILED) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Error! Try Full-HD Image!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Error Downloading Image! Report to Developer!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // After any download error the write permission is requested whenever
                // hasStoragePermission reports false.
                if (!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });

        // The size dialog is offered only when the album marks UHD as "yes" on Android 5.0 or
        // later; the comparison is case-sensitive and throws if getUhdAvailable returns null.
        if (albums.get(currentIndex).getUhdAvailable().equals("yes") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The size goes into the file name: an image named abc becomes abc_uhd.jpg
                    // under Pictures/AMOLED Wallpapers.
                    selectedSize = "uhd";

                    if (Environment.getExternalStorageDirectory() != null) {
                        targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
                    } else {
                        targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
                    }

                    // Only an image not yet saved is downloaded; the size dialog closes first and
                    // the loading dialog opens, and dismissing that dialog later makes onComplete
                    // drop the result.
                    if (!targetFile.exists()) {
                        selectionDialog.dismiss();
                        imageUrl = "http://media.example/images/UHD/" +
                                albums.get(currentIndex).getImageName() + ".jpg";
                        showLoadingDialog();
                        imageDownloader.download(imageUrl, true);
                    } else {
                        // Already saved: for the save action only a toast, for the others the
                        // saved file is decoded and re-encoded into the cache for handleAction.
                        // decodeFile returns null for an unreadable file, and the resulting
                        // NullPointerException is caught and only logged.
                        try {
                            dismissDialogs();
                            if (action.equals("SAVETOSDCARD")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                File imagesCacheDir = new File(getCacheDir(), "images");
                                imagesCacheDir.mkdirs();
                                FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                        "/" +
                                        albums.get(currentIndex).getImageName() + ".jpg");
                                BitmapFactory.decodeFile(targetFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.close();
                                handleAction(action);
                            }
                        } catch (FileNotFoundException exception) {
                            exception.printStackTrace();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        } catch (NullPointerException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            });

            fhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSize = "fhd";

                    if (Environment.getExternalStorageDirectory() != null) {
                        targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
                    } else {
                        targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
                    }

                    if (!targetFile.exists()) {
                        selectionDialog.dismiss();
                        imageUrl = "http://media.example/images/Full_HD/" +
                                albums.get(currentIndex).getImageName() + ".jpg";
                        showLoadingDialog();
                        imageDownloader.download(imageUrl, true);
                    } else {
                        try {
                            dismissDialogs();
                            if (action.equals("SAVETOSDCARD")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                File imagesCacheDir = new File(getCacheDir(), "images");
                                imagesCacheDir.mkdirs();
                                FileOutputStream fOut = new FileOutputStream(imagesCacheDir +
                                        "/" +
                                        albums.get(currentIndex).getImageName() + ".jpg");
                                BitmapFactory.decodeFile(targetFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.close();
                                handleAction(action);
                            }
                        } catch (FileNotFoundException exception) {
                            exception.printStackTrace();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        } catch (NullPointerException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            });

            // Showing is posted to the main looper, so it runs after the option listeners above
            // are in place; create() is called first on Android 5.0 and later.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    selectionDialog.show();

                }
            });
            // The size requests go out after the dialog show is queued; the labels fill in when
            // the responses arrive.
            fetchImageSizes();
        } else {
            // Without a size choice Full HD is used; unlike the dialog paths, no dialog is
            // dismissed when the file already exists.
            selectedSize = "fhd";

            if (Environment.getExternalStorageDirectory() != null) {
                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
            } else {
                targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "_" + selectedSize + ".jpg");
            }

            if (!targetFile.exists()) {
                imageUrl = "http://media.example/images/Full_HD/" +
                        albums.get(currentIndex).getImageName() + ".jpg";
                showLoadingDialog();
                imageDownloader.download(imageUrl, true);
            } else {
                try {
                    if (action.equals("SAVETOSDCARD")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        File imagesCacheDir = new File(getCacheDir(), "images");
                        imagesCacheDir.mkdirs();
                        FileOutputStream fOut = new FileOutputStream(
                                imagesCacheDir +
                                        "/" +
                                        albums.get(currentIndex).getImageName() + ".jpg");
                        BitmapFactory.decodeFile(targetFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.close();
                        handleAction(action);
                    }
                } catch (FileNotFoundException exception) {
                    exception.printStackTrace();
                } catch (IOException exception) {
                    exception.printStackTrace();
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
            }
        }

    }

    /**
     * Posts the page's image name to the view counter; it runs for the start page and for every
     * selected page, so swiping back to a page counts it again. getHeaders returns an empty map,
     * so no extra headers are sent.
     */
    public void incrementViewCount(int position) {
        String url;

        url = "http://media.example/script/increament/increment_viewcount.php";

        viewCountRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headerParams = new HashMap<>();
                return headerParams;
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(position).getImageName());
                return params;
            }
        };

        viewCountRequest.setShouldCache(false);
        viewCountRequest.setTag(logTag);
        requestQueue.add(viewCountRequest);
    }

    /**
     * Solid icon when the image name is in favorites, outline otherwise; called on every page
     * change so the icon follows the visible image.
     */
    public void updateFavoriteIcon(Integer index) {
        if (favorites.contains(String.valueOf(albums.get(index).getImageName()))) {
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);
        }
    }

    /**
     * Removes one occurrence of the name, shows the outline icon and stores the whole list as the
     * FAVORITES set; apply writes to disk in the background.
     */
    public void removeFavorite(Integer index) {
        favorites.remove(String.valueOf(albums.get(index).getImageName()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);
        Set<String> set = new HashSet<>();
        set.clear();
        set.addAll(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", set);
        editor.apply();
    }

    /**
     * Posts to the favorite counter first, then adds the name, shows the solid icon and stores the
     * list; the icon click calls this only when the name is absent, so that path adds no
     * duplicates.
     */
    public void addFavorite(Integer index) {
        incrementFavoriteCount(index);
        favorites.add(String.valueOf(albums.get(index).getImageName()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);
        Set<String> set = new HashSet<>();
        set.clear();
        set.addAll(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", set);
        editor.apply();
    }

    /**
     * Needs prefs from initViews for computeAdTimes, and the application object must be an
     * AdLoader or the cast throws. A banner is requested only when none is loaded, more than 45
     * seconds have passed since SAVEDDATENTIME and more than 15 since ADRELOADEDDATENTIME; the
     * polling loop starts either way.
     */
    public void initAdContainer() {
        computeAdTimes();

        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        if (!adLoader.isAdLoaded()) {
            if (secondsSinceSave > 45 && secondsSinceAdReload > 15) {
                // Load new ad
                adLoader.loadBannerAd(adContainer);
            }
        }
        scheduleAdReload();
    }

    /**
     * Runs a check now and then on the handler. With no banner loaded it polls every second:
     * starting from 1, the count reaches 16 after 15 polls, a banner load is requested, the count
     * goes back to 1 and the next poll waits 3 seconds. Once a banner is loaded, a main-thread
     * post shows it if the activity is active and clears the handler, ending the loop; another
     * load is requested when both time thresholds are exceeded.
     */
    public void scheduleAdReload() {
        // new Handler() binds to the calling thread's looper, so this must run on the main thread,
        // as it does from onCreate and onResume.
        handler = new Handler();
        adReloadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!adLoader.isAdLoaded()) {
                        if (adReloadAttempts < 16) {
                            adReloadAttempts++;
                            handler.postDelayed(adReloadTask, 1000);
                        } else {
                            adLoader.loadBannerAd(adContainer);
                            adReloadAttempts = 1;
                            handler.postDelayed(adReloadTask, 3000);
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive) {
                                    adLoader.showBannerAd(adContainer);
                                }
                                // Clears all pending work on handler; the poll that reached this
                                // branch did not repost, so nothing keeps the chain going.
                                handler.removeCallbacksAndMessages(null);
                            }
                        });

                        // Compute ad times
                        computeAdTimes();

                        if (secondsSinceSave > 45 && secondsSinceAdReload > 15) {
                            // Load new ad
                            adLoader.loadBannerAd(adContainer);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
        // The first check runs at once on the calling thread rather than after a delay.
        adReloadTask.run();
    }

    /**
     * Both stored timestamps are parsed in one try, so when the saved time is missing or malformed
     * and throws ParseException, the reload time is not read either. When a parse fails, the
     * matching seconds field keeps its previous value instead of being reset.
     */
    public void computeAdTimes() {
        // Compute last saved image date and time and current date and time.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        Date lastSavedTimestamp = null;
        Date lastReloadedTimestamp = null;
        try {
            lastSavedTimestamp = formatter.parse(prefs.getString("SAVEDDATENTIME", ""));
            lastReloadedTimestamp = formatter.parse(prefs.getString("ADRELOADEDDATENTIME", ""));
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        Date currentTimestamp = null;
        try {
            currentTimestamp = formatter.parse(currentTimestamp());
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        if (currentTimestamp != null && lastSavedTimestamp != null) {
            try {
                secondsSinceSave = secondsBetween(currentTimestamp, lastSavedTimestamp);
            } catch (Exception exception) {
                secondsSinceSave = 0;
            }
        }
        if (currentTimestamp != null && lastReloadedTimestamp != null) {
            try {
                secondsSinceAdReload = secondsBetween(currentTimestamp, lastReloadedTimestamp);
            } catch (Exception exception) {
                secondsSinceAdReload = 0;
            }
        }
    }

    /**
     * With the loading dialog showing, back only abandons the download. Clearing the reference
     * does not stop the transfer itself; dismissing the dialog sets cancelled, so onComplete
     * drops the result. If imageDownloader is already null, the dialog stays and back does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        if (!loadingDialog.isShowing()) {
            // With no download in progress, back first closes an open action menu, and only a
            // later press leaves through finishWithInterstitial.
            if (socialMenu.isOpened()) {
                socialMenu.close(true);
            } else {
                finishWithInterstitial();
            }
        } else {
            if (imageDownloader != null) {
                imageDownloader = null;
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Order matters: the request queue must exist before setupViewPager posts a view count;
     * initViews loads prefs, albums and the dialogs used by everything after it; initAdContainer
     * sets adContainer before updateAdLayout resizes it; setupViewPager sets currentIndex before
     * setupClickListeners reads it; initAds creates the interstitials the button handlers check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isActive = true;

        requestQueue = Volley.newRequestQueue(this);
        initViews();
        initAdContainer();
        setupViewPager();
        setupClickListeners();
        initAds();
        requestStoragePermission();
        updateAdLayout();
    }

    /**
     * Dismisses dialogs, cancels tagged requests, destroys the com.facebook.ads interstitial,
     * removes the banner and stops the poll; adLoader and handler were set during onCreate.
     */
    @Override
    protected void onDestroy() {
        isActive = false;
        dismissDialogs();
        cancelRequests();

        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }

        adLoader.removeBannerAd(adContainer);
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * The toolbar's up arrow leaves the same way as back; the call still goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithInterstitial();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops banner polling and removes the banner while hidden. Dismissing the loading dialog here
     * sets cancelled, so a download that completes in the background is discarded; onResume clears
     * the flag for the next action.
     */
    @Override
    protected void onPause() {
        isActive = false;
        dismissDialogs();
        adLoader.removeBannerAd(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Restarts polling with a fresh Handler and reapplies the offer layout, since the offer end
     * time may have passed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        scheduleAdReload();
        cancelled = false;
        updateAdLayout();
    }

    /**
     * Asks once at start for WRITE_EXTERNAL_STORAGE on Android M and later, with the same request
     * code 1 used by the other permission requests here.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Reads the intent and builds the fixed views. ARRAY is cast to ArrayList<Album> without a
     * check, and the same prefs file read here feeds the favorites, ad times and offer checks.
     */
    public void initViews() {
        isActive = true;
        intent = getIntent();
        extras = intent.getExtras();
        prefs = getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        albums = (ArrayList<Album>) extras.getSerializable("ARRAY");
        startPosition = extras.getInt("IMAGENUM");
        imageId = extras.getString("IMAGEID");

        // IMAGEID wins over IMAGENUM: the last album whose name equals it becomes the start page,
        // and with no match IMAGENUM stands.
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getImageName().equals(imageId)) {
                startPosition = i;
            }
        }

        viewPager = (HackyViewPager) findViewById(R.id.image_viewpager);
        socialMenu = (FloatingActionMenu) findViewById(R.id.social_floating_menu);
        downloadButton = (FloatingActionButton) findViewById(R.id.floating_download);
        shareButton = (FloatingActionButton) findViewById(R.id.floating_share);
        setAsButton = (FloatingActionButton) findViewById(R.id.floating_setas);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.floating_setwallpaper);
        setWallpaperButton.setVisibility(View.GONE);
        pinchZoomButton = (FloatingActionButton) findViewById(R.id.floating_pinch_n_zoom);

        // Both dialogs are created once and reused; their content comes from setupSelectionDialog
        // and showLoadingDialog.
        loadingDialog = new Dialog(this);
        selectionDialog = new Dialog(this);

        favoriteIcon = (ImageView) findViewById(R.id.iv_favorite);
        // getStringSet returns null when nothing has been saved yet.
        Set<String> set = prefs.getStringSet("FAVORITES", null);
        if (set != null) {
            favorites.addAll(set);
        }

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (favorites.contains(String.valueOf(albums.get(currentIndex).getImageName()))) {
                    removeFavorite(currentIndex);
                } else {
                    addFavorite(currentIndex);
                }
            }
        });

        uhdText = (TextView) findViewById(R.id.tx_uhd);

        // Runs after the dialogs exist, because it sets the selection dialog's content and finds
        // the option views that downloadImage wires later.
        setupSelectionDialog();
    }

    /**
     * Keeps one page on each side of the current page alive. The change listener is attached after
     * setCurrentItem, so the start page's index, icon and view count are set directly here.
     */
    public void setupViewPager() {
        pagerAdapter = new ImagePagerAdapter(albums, this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(startPosition, true);
        currentIndex = startPosition;
        updateFavoriteIcon(startPosition);
        incrementViewCount(startPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Starting to drag toward another page closes an open action menu.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (socialMenu.isOpened()) {
                        socialMenu.close(true);
                    }
                }
            }

            @Override
            public void onPageSelected(int newPosition) {
                pageChanged = false;
                currentIndex = newPosition;
                updateFavoriteIcon(newPosition);
                incrementViewCount(newPosition);
            }
        });
    }

    /**
     * True while at least one whole minute remains before TOBEENDEDDATENTIME. getStandardMinutes
     * truncates, so 59 seconds left gives 0 and counts as no offer, and a past end time gives a
     * negative value. The default is a fixed past time, so nothing stored means no offer; a stored
     * value that is not ISO date-time text makes parseDateTime throw IllegalArgumentException.
     */
    public boolean isOfferRunning() {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        String tobeEndedAt = prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30");
        DateTime dt1 = DateTime.now();
        DateTime dt2 = formatter.parseDateTime(tobeEndedAt);
        Duration duration = new Duration(dt1, dt2);

        return duration.getStandardMinutes() > 0;
    }

    /**
     * Same offer test as isOfferRunning: during an offer the banner container gets zero height,
     * otherwise it wraps its content. Both branches return unchanged when initAdContainer has not
     * found the container.
     */
    public void updateAdLayout() {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        String tobeEndedAt = prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30");
        DateTime dt1 = DateTime.now();
        DateTime dt2 = formatter.parseDateTime(tobeEndedAt);
        Duration duration = new Duration(dt1, dt2);

        RelativeLayout.LayoutParams lp;
        if (duration.getStandardMinutes() > 0) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            if (adContainer == null) {
                return;
            }
        } else {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (adContainer == null) {
                return;
            }
        }
        adContainer.setLayoutParams(lp);
    }

    /**
     * Each action button resets cancelled, so a dismissal left from an earlier download does not
     * swallow the new result, recomputes tempFile for the current image and passes an action
     * string that must match a case in handleAction. Pinch-zoom goes through onPinchZoomSelected
     * and downloads nothing.
     */
    public void setupClickListeners() {
        tempFile = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "AMOLED Wallpapers" + File.separator + albums.get(currentIndex).getImageName() + "..jpg");

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelled = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + Environment.DIRECTORY_PICTURES
                        + File.separator
                        + "AMOLED Wallpapers"
                        + File.separator
                        + albums.get(currentIndex).getImageName() + "..jpg");

                downloadImage("SAVETOSDCARD");
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelled = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + Environment.DIRECTORY_PICTURES
                        + File.separator
                        + "AMOLED Wallpapers"
                        + File.separator
                        + albums.get(currentIndex).getImageName() + "..jpg");

                downloadImage("SHAREIMAGE");
            }
        });

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelled = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + Environment.DIRECTORY_PICTURES
                        + File.separator
                        + "AMOLED Wallpapers"
                        + File.separator
                        + albums.get(currentIndex).getImageName() + "..jpg");

                downloadImage("SETAS");

            }
        });

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelled = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + Environment.DIRECTORY_PICTURES
                        + File.separator
                        + "AMOLED Wallpapers"
                        + File.separator
                        + albums.get(currentIndex).getImageName() + "..jpg");

                downloadImage("SETHOMEWALLPAPER");
            }
        });

        pinchZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = false;
                onPinchZoomSelected();
            }
        });

    }

    /**
     * Counts an interstitial occasion at once, before any size is chosen, then sets imageUrl for
     * the chosen size and opens the zoom screen. The option listeners set here replace any from
     * downloadImage, so a later tap in the size dialog opens the zoom screen until downloadImage
     * sets them again.
     */
    public void onPinchZoomSelected() {
        incrementInterstitialCount();
        if (albums.get(currentIndex).getUhdAvailable().equals("yes") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionDialog.dismiss();


                    imageUrl = "http://media.example/images/UHD/" +
                            albums.get(currentIndex).getImageName() + ".jpg";

                    openPinchZoom();
                }
            });

            fhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionDialog.dismiss();

                    imageUrl = "http://media.example/images/Full_HD/" +
                            albums.get(currentIndex).getImageName() + ".jpg";

                    openPinchZoom();
                }
            });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    selectionDialog.show();

                }
            });
            fetchImageSizes();
        } else {
            imageUrl = "http://media.example/images/Full_HD/" +
                    albums.get(currentIndex).getImageName() + ".jpg";
            openPinchZoom();
        }

    }

    /**
     * Starts PinchZoomActivity with this activity's own extras plus PATH set to imageUrl. When an
     * interstitial is due and loaded and no offer runs, the start waits for that ad's close
     * callback, which also asks for new ads. interstitialDue is not recomputed here; it keeps the
     * value from the last incrementInterstitialCount.
     */
    public void openPinchZoom() {

        if (adMobInterstitial.isLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePie();
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadAds();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else if (adMobInterstitialFallback.isLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePie();
            adMobInterstitialFallback.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadAds();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else if (facebookInterstitial.isAdLoaded() && (interstitialDue) && !isOfferRunning()) {
            Pinkamena.DianePieNull();
            facebookInterstitial.setAdListener(new AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    loadAds();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(this, PinchZoomActivity.class);
            extras.putString("PATH", imageUrl);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Posts the current image name to two size endpoints and writes each reply into its dialog
     * label; a reply of "-1" leaves the plain label. Errors are ignored. getParams reads
     * currentIndex when Volley builds the body, so the name is that of the page visible at send
     * time.
     */
    public void fetchImageSizes() {
        fullHdSizeRequest = new StringRequest(Request.Method.POST, "http://media.example/script/ImageSize/fullHD_imagesize.php", new Response.Listener<String>() {
            @Override
            public void onResponse(final String size) {
                if (size != null) {


                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!size.equals("-1")) {
                                    fhdSizeText.setText("Full HD Image \n(" + size + ")");
                                } else {
                                    fhdSizeText.setText("Full HD Image");
                                }
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(currentIndex).getImageName());
                return params;
            }
        };

        fullHdSizeRequest.setShouldCache(false);
        fullHdSizeRequest.setTag(logTag);
        requestQueue.add(fullHdSizeRequest);

        uhdSizeRequest = new StringRequest(Request.Method.POST, "http://media.example/script/ImageSize/UHD_imagesize.php", new Response.Listener<String>() {
            @Override
            public void onResponse(final String size) {
                if (size != null) {


                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!size.equals("-1")) {
                                    uhdSizeText.setText("4K Image \n(" + size + ")");
                                } else {
                                    uhdSizeText.setText("4K Image");
                                }
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(currentIndex).getImageName());
                return params;
            }
        };

        uhdSizeRequest.setShouldCache(false);
        uhdSizeRequest.setTag(logTag);
        requestQueue.add(uhdSizeRequest);
    }

    /**
     * requestFeature must come before setContentView or the window throws; both version branches
     * do the same. Dismissing the dialog resets the labels so sizes fetched for one image are not
     * shown for the next.
     */
    public void setupSelectionDialog() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                selectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            } else {
                selectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        selectionDialog.setContentView(R.layout.image_selection_dialog_view);
        uhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_uhd_image);
        fhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_fhd_image);
        uhdSizeText = (TextView) selectionDialog.findViewById(R.id.options_tx_uhd);
        fhdSizeText = (TextView) selectionDialog.findViewById(R.id.options_tx_fhd);
        selectionDialog.setCancelable(true);
        selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    fhdSizeText.setText("Full HD Image");
                    uhdSizeText.setText("4K Image");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Called for every download. On later calls the dialog already has content, so requestFeature
     * throws and the exception is only logged. The progress bar is looked up in the layout just
     * set so onProgress can update it. The dismiss listener sets cancelled, which is how back,
     * onPause and dismissDialogs abandon a download.
     */
    public void showLoadingDialog() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            } else {
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadingDialog.setContentView(R.layout.loading_dialog_view);
        downloadProgressBar = (ProgressBar) loadingDialog.findViewById(R.id.image_download_progress_bar);
        loadingDialog.setCancelable(true);

        // Posted from the click thread, so show() runs after the dismiss listener below is
        // installed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadingDialog.create();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                loadingDialog.show();
            }
        });

        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelled = true;
            }
        });
    }
}
