/*
 * Splash screen that loads a native library, stores the key it returns and then routes the user.
 * onCreate reads the key through the native getAPIKey, keeps it in the static key field and saves
 * it through promotion_security_25659 under the package name. It then fades the logo in and out
 * and starts a thread that waits one second. After the wait it opens MainScreen when
 * account_session is true, or WelcomeSliderActivity otherwise.
 */
package com.mivitra.whatspromotion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.util.MyFunctions;
import com.mivitra.util.promotion_security_25659;

public class MainActivity extends AppCompatActivity {

    public static String key;
    public SharedPreferences prefs;

    static {
        // Runs once when the class is first loaded, before any call to getAPIKey; without it the
        // native method cannot be linked when it is called.
        System.loadLibrary("api-keys");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("TuitionClassManagementSystem", MODE_PRIVATE);
        key = new String(getAPIKey());
        // Built with the app context, the store name my-whatspromo, an identifier generated for
        // this device, and true; the key is then put under the package name.
        promotion_security_25659 securePrefs = new promotion_security_25659(getApplicationContext(), "my-whatspromo", MyFunctions.generateDeviceIdentifier(MainActivity.this), true);
        securePrefs.put("com.mivitra.whatspromotion", key);

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1000);
        // One repeat in reverse mode: the logo fades in over 1000 ms and back out over another
        // 1000 ms.
        alpha.setRepeatCount(1);
        alpha.setRepeatMode(Animation.REVERSE);
        View imageView = findViewById(R.id.logo);
        imageView.startAnimation(alpha);


        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Thread will sleep for 1000 milliseconds
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // In the finally block, so an interrupted sleep still routes the user.
                    // LoginActivity sets account_session to true and logout in FullDetailsActivity
                    // sets it to false.
                    if (prefs.getBoolean("account_session", false)) {
                        Intent intent = new Intent(MainActivity.this, MainScreen.class);
                        startActivity(intent);
                        MainActivity.this.finish();

                    } else {
                        Intent intent = new Intent(MainActivity.this, WelcomeSliderActivity.class);
                        startActivity(intent);
                        MainActivity.this.finish();
                    }
                }
            }
        };

        // start sleepThread
        thread.start();
    }

    /**
     * Implemented in the api-keys library loaded by the static block above.
     */
    public native String getAPIKey();
}
