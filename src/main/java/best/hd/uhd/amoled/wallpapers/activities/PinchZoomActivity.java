/*
 * Shows one image, fetched from the "PATH" intent extra, in a pinch-zoom view, and sets up
 * interstitial ads around leaving the screen. onCreate runs setupViews (views, preferences,
 * dialog, ads) and then loadImage, which downloads the image behind a progress dialog. Leaving
 * through back or the toolbar home button tries the primary AdMob interstitial, then the fallback,
 * then the Facebook one, in that order. Each is only considered when the stored end time is not a
 * minute or more ahead; otherwise the activity simply finishes. A persisted counter and a resource
 * array keep track of adToShow.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import best.hd.uhd.amoled.wallpapers.BasicImageDownloader;
import best.hd.uhd.amoled.wallpapers.R;

import com.Pinkamena;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import uk.co.senab.photoview.PhotoView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class PinchZoomActivity extends AppCompatActivity {

	PhotoView photoView;
	Bundle extras;
	Intent intent;
	Dialog loadingDialog;
	ProgressBar progressBar;
	InterstitialAd interstitialAd, fallbackInterstitialAd;
	com.facebook.ads.InterstitialAd facebookInterstitialAd;
	Toolbar toolbar;
	Bitmap bitmap = null;
	SharedPreferences prefs;
	String adCount = "";
	boolean adToShow = false;

	/**
	 * Non-personalized and unknown consent both add the "npa" extras bundle; only personalized
	 * consent builds plain requests.
	 */
	private void requestAds() {
		ConsentStatus currentConsentStatus = ConsentInformation.getInstance(this).getConsentStatus();
		switch (currentConsentStatus) {
			case NON_PERSONALIZED:
				// User consented to non-personalized Ads...
				// Continue with Ad requests...
				com.google.android.gms.ads.AdRequest request = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, createNpaBundle())
						.build();
				Pinkamena.DianePie();
				com.google.android.gms.ads.AdRequest fallbackAdRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, createNpaBundle())
						.build();
				Pinkamena.DianePie();
				break;
			case PERSONALIZED:
				// User has personalized ads...
				AdRequest personalAdMobAdRequest = new AdRequest.Builder().build();
				Pinkamena.DianePie();
				AdRequest personalAdMobFallbackAdRequest = new AdRequest.Builder().build();
				Pinkamena.DianePie();
				break;
			case UNKNOWN:
				// Unknown consent status.
				// Continue with Ad requests...
				com.google.android.gms.ads.AdRequest unknownRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, createNpaBundle())
						.build();
				Pinkamena.DianePie();
				com.google.android.gms.ads.AdRequest unknownFallbackRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, createNpaBundle())
						.build();
				Pinkamena.DianePie();
				break;
		}
		Pinkamena.DianePie();
	}

	public void setupViews() {
		photoView = (PhotoView) findViewById(R.id.image_view);
		intent = getIntent();
		extras = intent.getExtras();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// This must run before setupAds, because loadAdCount reads prefs.
		prefs = getSharedPreferences("AMOLEDWALLPAPERS", MODE_PRIVATE);
		loadingDialog = new Dialog(this);
		setupAds();
	}

	/**
	 * setupViews must run first, since this reads extras and uses loadingDialog.
	 */
	public void loadImage() {
		if (bitmap == null) {
			// This comes before the download because onProgress writes to progressBar, which
			// showLoadingDialog assigns.
			showLoadingDialog();
			String IMAGE_URL = extras.getString("PATH");
			BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.DownloadListener() {
				@Override
				public void onProgress(int percentage) {
					progressBar.setProgress(percentage);
				}

				@Override
				public void onComplete(Bitmap result) {
					loadingDialog.dismiss();
					photoView.setImageBitmap(result);
				}

				@Override
				public void onError(BasicImageDownloader.ImageError error) {
					loadingDialog.dismiss();
					try {
						Toast.makeText(PinchZoomActivity.this, "" + error, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			downloader.download(IMAGE_URL, true);
		} else {
			try {
				photoView.setImageBitmap(bitmap);
			} catch (Exception e) {
				// If the cached bitmap cannot be set, it is cleared and the method calls itself,
				// which then takes the download branch.
				bitmap = null;
				loadImage();
			}
		}

	}

	/**
	 * Tells whether the stored end time still lies at least a minute ahead.
	 */
	public boolean isEndTimeAhead() {
		DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
		DateTime currentDateTime = DateTime.now();
		// With no stored value, a fixed past timestamp is parsed, so the result is false and ads
		// stay eligible.
		DateTime tobeEnded = formatter.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
		Duration duration = new Duration(currentDateTime, tobeEnded);
		// getStandardMinutes truncates. An end time 90 seconds ahead gives 1 and returns true; 59
		// seconds ahead gives 0 and returns false, as does any past time.
		return duration.getStandardMinutes() > 0;
	}

	@Override
	public void onBackPressed() {
		// The branches are tried in order and the first match wins. The listener set here replaces
		// the one from setupAds and only finishes when the ad closes.
		if (interstitialAd.isLoaded() && !isEndTimeAhead()) {
			Pinkamena.DianePie();
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					finish();
				}
			});
		} else if (fallbackInterstitialAd.isLoaded() && !isEndTimeAhead()) {
			Pinkamena.DianePie();
			fallbackInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					finish();
				}
			});
		} else if (facebookInterstitialAd.isAdLoaded() && !isEndTimeAhead()) {
			// Closing the Facebook ad finishes the activity through onInterstitialDismissed, set
			// in setupAds.
			Pinkamena.DianePieNull();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinch_zoom);
		setupViews();
		loadImage();
	}

	@Override
	protected void onDestroy() {
		if (facebookInterstitialAd != null) {
			// The Facebook ad is released before super.onDestroy. The null check covers the case
			// where setupAds never ran.
			facebookInterstitialAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// The counter is advanced only on the toolbar home path; onBackPressed does not call
			// this.
			incrementAdCount();
			if (interstitialAd.isLoaded() && !isEndTimeAhead()) {
				Pinkamena.DianePie();
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						finish();
					}
				});
			} else if (fallbackInterstitialAd.isLoaded() && !isEndTimeAhead()) {
				Pinkamena.DianePie();
				fallbackInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						finish();
					}
				});
			} else if (facebookInterstitialAd.isAdLoaded() && !isEndTimeAhead()) {
				Pinkamena.DianePieNull();
			} else {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void showLoadingDialog() {
		loadingDialog.setContentView(R.layout.loading_dialog_view);
		loadingDialog.setTitle("Downloading!");
		// The progress bar is looked up after setContentView, because the dialog's views exist
		// only from that point.
		progressBar = (ProgressBar) loadingDialog.findViewById(R.id.image_download_progress_bar);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}

	public void setupAds() {
		loadAdCount();
		facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
		facebookInterstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				finish();
			}

			@Override
			public void onError(Ad ad, AdError adError) {

			}

			@Override
			public void onAdLoaded(Ad ad) {

			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		Pinkamena.DianePie();
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("DeletedByAllInOne");
		// The fallback is built with the application context, while the primary uses the activity.
		fallbackInterstitialAd = new InterstitialAd(getApplicationContext());
		fallbackInterstitialAd.setAdUnitId("DeletedByAllInOne");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				finish();
			}

			@Override
			public void onAdFailedToLoad(int i) {
				// When the primary fails to load, MobileAds is initialized and the fallback gets a
				// listener that finishes the activity on close.
				MobileAds.initialize(getApplicationContext(), "DeletedByAllInOne");
				fallbackInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						finish();
					}
				});
			}
		});
		requestAds();
	}

	/**
	 * Putting "npa" = "1" in the AdMob network extras asks for non-personalized ads.
	 */
	public Bundle createNpaBundle() {
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		return extras;
	}

	public void loadAdCount() {
		// The stored counter is kept as a string so it can be compared with entries of the
		// adtoshow array.
		adCount = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
		for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
			// This matches the next count, stored + 1. A stored 4 sets adToShow when the array
			// holds "5". The method only ever sets the flag to true.
			if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(adCount) + 1))) {
				adToShow = true;
				break;
			}
		}
	}

	public void incrementAdCount() {
		SharedPreferences.Editor editor = prefs.edit();
		// The read, increment and write happen in one step. A missing key counts as 0, so the
		// first call stores 1.
		editor.putInt("INTERSTITIALAD", prefs.getInt("INTERSTITIALAD", 0) + 1);
		editor.apply();
		adCount = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
		// At 200 the stored value resets to 0, but adCount keeps "200" for the check below. A
		// stored 199 becomes 200, is stored as 0, and "200" is matched against the array.
		if (Integer.valueOf(adCount) >= 200) {
			editor.putInt("INTERSTITIALAD", 0);
			editor.apply();
		}
		for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
			if (getResources().getStringArray(R.array.adtoshow)[i].equals(adCount)) {
				adToShow = true;
				break;
			} else {
				// Each non-matching entry resets the flag, and a match breaks out with true. With
				// an empty array the loop never runs and the flag is left unchanged.
				adToShow = false;
			}
		}
	}
}
