/*
 * Builds the settings screen: each switch shows its boolean key from the "AMOLEDWALLPAPERS"
 * preferences, or the given default when the key is unset, and writes the key back whenever it is
 * toggled. The cache row opens CatGridViewActivity with CAT set to "settings". prefs must be
 * assigned before any bindSwitch call, since bindSwitch reads it.
 */
package best.hd.uhd.amoled.wallpapers.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import best.hd.uhd.amoled.wallpapers.R;

/**
 * One switch for each notification preference that the receivers and MainActivity read, each
 * showing the default its readers use, and a row opening the cache page.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the switches are bound; bindSwitch and its listeners read it.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Same file name and mode as AdLoader uses, so values written here are the ones other
        // parts of the app read.
        prefs = getSharedPreferences("AMOLEDWALLPAPERS", Context.MODE_PRIVATE);

        bindSwitch(R.id.switch_main_notification, "MAINNOTIFICATION", true);
        bindSwitch(R.id.switch_daily_notification, "DAILYNOTIFICATION", true);
        bindSwitch(R.id.switch_weekly_notification, "WEEKLYNOTIFICATION", true);
        bindSwitch(R.id.switch_notification_sound, "NOTIFICATIONSOUND", true);
        // Vibration is the one preference off by default.
        bindSwitch(R.id.switch_notification_vibration, "NOTIFICATIONVIBRATION", false);

        findViewById(R.id.settings_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, CatGridViewActivity.class);
                Bundle bundle = new Bundle();
                // The CAT extra selects what CatGridViewActivity shows; "settings" is the value
                // used for the cache page.
                bundle.putString("CAT", "settings");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void bindSwitch(int switchId, final String key, boolean defaultValue) {
        Switch preferenceSwitch = (Switch) findViewById(switchId);
        // The checked state is set before the listener is attached, so showing the stored or
        // default value writes nothing.
        preferenceSwitch.setChecked(prefs.getBoolean(key, defaultValue));
        preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen, returning to whichever screen opened it; super still
        // decides the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
