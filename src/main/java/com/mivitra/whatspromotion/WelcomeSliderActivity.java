/*
 * First screen without a session: says what the app does and goes on to LoginActivity.
 */
package com.mivitra.whatspromotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class WelcomeSliderActivity extends AppCompatActivity {

    public void GetStarted(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_slider);
    }
}
