package com.allalin.articlelibrary.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.calls.LoginCalls;
import com.allalin.articlelibrary.ui.TWXNavigator;

/**
 * Sign-in to the project the navigator was handed; success answers RESULT_OK.
 */
public class TWXEntitlementsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(v -> {
            // Uri.Builder encodes each value, so text with spaces or ampersands survives as one
            // parameter.
            Uri login = new Uri.Builder().scheme("articlelibrary").authority("signin")
                    .appendQueryParameter("username", ((EditText) findViewById(R.id.username)).getText().toString())
                    .appendQueryParameter("password", ((EditText) findViewById(R.id.password)).getText().toString())
                    .build();
            LoginCalls.signIn(this, TWXNavigator.getEntitlementsProject(), TWXNavigator.getEntitlementsCollection(), login,
                    new TWXRetroCallback<Object>() {
                        @Override
                        public void onResponse(int statusCode, Object response) {
                            super.onResponse(statusCode, response);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // The screen stays open, so the reader can correct the fields and
                            // press again.
                            super.onFailure(t);
                            ((TextView) findViewById(R.id.sign_in_message)).setText(t.getMessage());
                        }
                    });
        });
    }
}
