/*
 * Shows the splash layout for one second, then finishes and routes by the stored token. An empty
 * token opens LoginActivity with no opening animation; any other token opens MainActivity.
 */
package com.ralrivo.vchatv2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.utils.PreferenceHelper;

public class SplashActivity extends BaseActivity {


    PreferenceHelper preferenceHelper;

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferenceHelper = new PreferenceHelper(this);


        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                if (preferenceHelper.getToken().equals("")) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // disables the animation
                    // Zeroes the transition alongside the no-animation flag set on the intent.
                    SplashActivity.this.overridePendingTransition(0, 0);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }

            }
        }, 1000);

    }
}
