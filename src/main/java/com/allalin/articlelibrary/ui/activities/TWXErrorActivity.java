/*
 * Shows the message extra and one button whose role comes from the extras. With can-retry the
 * button reads Retry and replaces this screen with a new TWXProjectActivity; otherwise it reads
 * Close. is-fatal is read only for Close, where finishAffinity finishes this activity together
 * with those below it in the task. Both flags default to false when absent.
 */
package com.allalin.articlelibrary.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;

/**
 * An error message with Retry, which relaunches the project screen, or Close; a fatal error's
 * Close closes the app.
 */
public class TWXErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_error);
        ((TextView) findViewById(R.id.error_message)).setText(getIntent().getStringExtra("message"));
        Button button = findViewById(R.id.error_button);
        if (getIntent().getBooleanExtra("can-retry", false)) {
            button.setText(R.string.error_view_retry);
            button.setOnClickListener(v -> {
                startActivity(new Intent(this, TWXProjectActivity.class));
                finish();
            });
        } else {
            button.setText(R.string.close);
            button.setOnClickListener(v -> {
                if (getIntent().getBooleanExtra("is-fatal", false)) finishAffinity();
                else finish();
            });
        }
    }
}
