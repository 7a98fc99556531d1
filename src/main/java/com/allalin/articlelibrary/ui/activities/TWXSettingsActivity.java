/*
 * Fills one text view from the settings_summary string resource with four values in this order:
 * the app version, the project-title and project-id extras, and the advanced filter log
 * TWXPreferences keeps for that project id. The resource's placeholders must follow the same
 * order.
 */
package com.allalin.articlelibrary.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.userSettings.TWXPreferences;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;

/**
 * The app's version, the project's title and id, and the filter log the server sent.
 */
public class TWXSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);
        String projectId = getIntent().getStringExtra("project-id");
        ((TextView) findViewById(R.id.settings_text)).setText(getString(R.string.settings_summary,
                TWXReaderSettings.appVersion(this), getIntent().getStringExtra("project-title"), projectId,
                TWXPreferences.getAdvancedFilterLog(projectId, this)));
    }
}
