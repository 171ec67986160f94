/*
 * Runs a flashlight screen: tapping the lamp image turns the camera flash on or off in torch mode,
 * and a seek bar from 0 to 5 picks a steady light or one of five blink speeds. The click handler
 * reads the image tag to learn the current state, then plays a click sound and calls ledOn, ledOff
 * or blinkingLight. The seek bar handler applies a new speed at once only while the lamp is lit.
 * The open camera (cam), the blink timer (myTimer) and the chosen speed (repeat) are shared by
 * these paths, and onDestroy releases them. A banner ad from the layout is loaded at start.
 */
package com.syderix.flashlight;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    SeekBar skbar;
    Camera cam;
    MediaPlayer mp;
    ImageView flashlight;
    int interstitialCount = 0;

    /**
     * 0 selects a steady light; 1 to 5 map to blink half-periods of 2500, 2000, 1500, 1000 and 500
     * ms.
     */
    int repeat = 0;
    /**
     * Cancelled before each mode change and replaced in blinkingLight, since a cancelled Timer
     * cannot be reused.
     */
    Timer myTimer = new Timer();
    TimerTask task = null;

    public int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Stops at the first permission that is not granted. Before API 23, or with a null context or
     * array, it returns true, since older versions grant permissions at install.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /// ADS
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sets up the Mobile Ads SDK before the banner request below is sent.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // The banner view comes from the layout, so only a default request is loaded into it.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        skbar = findViewById(R.id.seekBar);
        flashlight = findViewById(R.id.flashlight);
        // A single click player is rewound and restarted on each tap and released in onDestroy.
        mp = MediaPlayer.create(this, R.raw.butonclick);
        mp.setVolume(0.3f, 0.8f);

        // The tag holds the resource id of the image shown, which is how both handlers tell on
        // from off.
        flashlight.setTag(R.drawable.off);

        skbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repeat = progress;

                TextView tv = findViewById(R.id.seekbar_progress);
                tv.setText(String.valueOf(progress));

                // While the lamp is off, the position is only stored in repeat and takes effect on
                // the next tap. Example: 2 while lit calls blinkingLight(2000), giving 2 s on and
                // 2 s off.
                if ((int) flashlight.getTag() == R.drawable.on) {
                    switch (repeat) {
                        case 0: {
                            turnLight();
                            break;
                        }
                        case 1: {
                            blinkingLight(2500);
                            break;
                        }
                        case 2: {
                            blinkingLight(2000);
                            break;
                        }
                        case 3: {
                            blinkingLight(1500);
                            break;
                        }
                        case 4: {
                            blinkingLight(1000);
                            break;
                        }
                        case 5: {
                            blinkingLight(500);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        flashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int drawable = (int) flashlight.getTag();
                if (drawable == R.drawable.on) {
                    // Cancelling first keeps a pending blink cycle from reopening the camera after
                    // ledOff releases it.
                    myTimer.cancel();

                    flashlight.setImageResource(R.drawable.off);
                    flashlight.setTag(R.drawable.off);
                    mp.seekTo(0);
                    mp.start();
                    try {
                        ledOff();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    flashlight.setImageResource(R.drawable.on);
                    flashlight.setTag(R.drawable.on);
                    mp.seekTo(0);
                    mp.start();
                    // Picks the mode from the stored speed: 0 opens the camera for a steady light
                    // after stopping any timer, and 1 to 5 start blinking.
                    switch (repeat) {
                        case 0: {
                            myTimer.cancel();
                            try {
                                // Opening the camera throws when it cannot be used, for example
                                // without permission, which leads to the permissions message.
                                ledOn();
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: {
                            blinkingLight(2500);
                            break;
                        }
                        case 2: {
                            blinkingLight(2000);
                            break;
                        }
                        case 3: {
                            blinkingLight(1500);
                            break;
                        }
                        case 4: {
                            blinkingLight(1000);
                            break;
                        }
                        case 5: {
                            blinkingLight(500);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Restarts the steady light with a 200 ms pause on the calling thread between the release of
     * any open camera and reopen.
     */
    private synchronized void turnLight() {
        myTimer.cancel();
        try {
            if (cam != null) {
                ledOff();
            }
            Thread.sleep(200);
            ledOn();
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each cycle holds the torch for blinkingDuration ms and then leaves it off for about as long.
     * Example: 500 yields a cycle every 1000 ms, half lit.
     */
    private synchronized void blinkingLight(final int blinkingDuration) {
        myTimer.cancel();
        // An open camera can't be opened again, so the steady light's camera is released first.
        if (cam != null) {
            ledOff();
        }
        // New daemon timer, so its thread does not keep the process alive.
        myTimer = new Timer("alertTimer", true);
        task = new TimerTask() {
            @Override
            public void run() {
                try {
                    ledOn();
                    Thread.sleep(blinkingDuration);
                    ledOff();
                } catch (Exception e) {
                    // A failed cycle is only logged, and later cycles still run because the
                    // exception stays inside the task.
                    Log.d("Error : ", e.getLocalizedMessage());
                }
            }
        };
        // Starts at once, then repeats 2 × blinkingDuration ms after each cycle's actual start.
        myTimer.schedule(task, 0, blinkingDuration * 2);
    }

    /**
     * Torch mode takes effect only once the changed parameters are written back with
     * setParameters, before the preview starts.
     */
    synchronized void ledOn() {
        cam = Camera.open();
        Camera.Parameters params = cam.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(params);
        cam.startPreview();
    }

    /**
     * Frees the camera for the next Camera.open; the null value marks that none is held.
     */
    synchronized void ledOff() {
        // Expects cam from an earlier ledOn and throws NullPointerException otherwise, also once
        // an earlier ledOff has released it.
        cam.stopPreview();
        cam.release();
        cam = null;
    }

    @Override
    protected synchronized void onDestroy() {
        // Blinking stops, and the camera and the click sound are released with the screen.
        myTimer.cancel();
        if (cam != null) {
            ledOff();
        }
        mp.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_ALL) {
            // Only the camera is requested, so the first result decides; an empty array also
            // triggers the message.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
