/*
 * Runs a one-screen flashlight that lights the camera flash in torch mode, either steadily or
 * blinking at one of five speeds picked on a seek bar, and shows a banner and an interstitial ad.
 * A tap on the lamp image flips its tag between the on and off images, plays a click sound and
 * then calls ledOn, ledOff or blinkingLight. Moving the seek bar while the tag says on applies the
 * new mode at once. The handlers share the open Camera in cam, the current Timer in myTimer and
 * the chosen speed in repeat. Each mode change cancels the running timer first, and a held camera
 * is released with ledOff before ledOn opens it again.
 */
package com.dranetia.flashlight;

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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    int unusedCounter = 0;
    AdView adView;
    MediaPlayer mp;
    Camera cam;
    InterstitialAd ad_interstitial;

    /**
     * Counts interstitial loads: onCreate raises it to 1 after the first load, and onAdClosed
     * loads again only while it is 0.
     */
    int interstitialCount = 0;

    /**
     * Seek bar position: 0 means a steady light, and 1 to 5 pick blink half-periods of 2500, 2000,
     * 1500, 1000 and 500 ms.
     */
    int repeat = 0;
    /**
     * Replaced in blinkingLight because a cancelled Timer cannot schedule new tasks; this first
     * instance is only ever cancelled.
     */
    Timer myTimer = new Timer();
    TimerTask task = null;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Returns false at the first permission not granted. Below Android 6.0 (API 23), or when
     * context or permissions is null, it returns true without checking, since older versions grant
     * permissions at install.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The answer arrives later in onRequestPermissionsResult, so the rest of the screen is set
        // up without waiting for it.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        adLoad_Banner();

        ad_interstitial = new InterstitialAd(this);
        // The unit id must be set before adLoad_Interstitial sends a request.
        ad_interstitial.setAdUnitId(getResources().getString(R.string.advertising_id_interstitial));

        if (interstitialCount == 0) {
            adLoad_Interstitial();
            interstitialCount++;
        }

        ad_interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (interstitialCount == 0) {
                    adLoad_Interstitial();
                    interstitialCount++;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows the interstitial as soon as a load completes.
                ad_interstitial.show();
            }
        });

        final SeekBar skbar = findViewById(R.id.seekBar);
        final ImageView flashlight = findViewById(R.id.flashlight);

        // One player serves every tap: each tap rewinds it with seekTo(0) before start, and
        // onDestroy releases it.
        mp = MediaPlayer.create(this, R.raw.butonclick);
        mp.setVolume(0.3f, 0.8f);

        // The tag holds the resource id of the image shown, so the handlers can read it to tell on
        // from off; it starts as off.
        flashlight.setTag(R.mipmap.off);

        skbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repeat = progress;

                TextView tv = findViewById(R.id.seekbar_progress);
                tv.setText(String.valueOf(progress));

                // Only a lit lamp reacts; when off, the position is just kept in repeat for the
                // next tap. Example: moving to 4 while lit calls blinkingLight(1000), which
                // replaces any running blink. A position outside 0 to 5 matches no case.
                if ((int) flashlight.getTag() == R.mipmap.on) {
                    switch (repeat) {
                        case 0: {
                            // Back to steady: turnLight stops the blink timer and reopens the
                            // camera.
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
                if (drawable == R.mipmap.on) {
                    // Stops future blink cycles so the timer does not open the camera again after
                    // it is released below.
                    myTimer.cancel();

                    flashlight.setImageResource(R.mipmap.off);
                    flashlight.setTag(R.mipmap.off);
                    mp.seekTo(0);
                    mp.start();
                    try {
                        ledOff();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    flashlight.setImageResource(R.mipmap.on);
                    flashlight.setTag(R.mipmap.on);
                    mp.seekTo(0);
                    mp.start();
                    // The stored position picks the mode: 0 opens the camera for a steady light,
                    // and 1 to 5 start blinking at the matching speed.
                    switch (repeat) {
                        case 0: {
                            myTimer.cancel();
                            try {
                                // If opening the camera throws, for example without camera
                                // permission, the user sees the permissions message instead.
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
     * Restarts the steady light by releasing any open camera, waiting 200 ms on the calling
     * thread, then opening it again.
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
     * Starts a blink cycle whose on and off phases each last blinkingDuration ms. Example: 1000
     * gives a task every 2000 ms that opens the camera, keeps the torch lit for 1000 ms on the
     * timer's own thread and then releases it.
     */
    private synchronized void blinkingLight(final int blinkingDuration) {
        myTimer.cancel();
        // An open camera can't be opened again, so the steady light's camera is released first.
        if (cam != null) {
            ledOff();
        }
        // A fresh daemon timer replaces the cancelled one; as a daemon, its thread does not keep
        // the process alive.
        myTimer = new Timer("alertTimer", true);
        task = new TimerTask() {
            @Override
            public void run() {
                try {
                    ledOn();
                    Thread.sleep(blinkingDuration);
                    ledOff();
                } catch (Exception e) {
                    // Errors in one cycle are only logged; because the task does not throw, the
                    // timer goes on with the following cycles.
                    Log.d("Error : ", e.getLocalizedMessage());
                }
            }
        };
        // The first cycle runs at once, and each later one starts 2 × blinkingDuration ms after
        // the previous one actually started.
        myTimer.schedule(task, 0, blinkingDuration * 2);
    }

    /**
     * Opens the camera and sets torch mode. The parameters object is changed locally, so it must
     * be written back with setParameters before the preview starts.
     */
    synchronized void ledOn() {
        cam = Camera.open();
        Camera.Parameters params = cam.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(params);
        cam.startPreview();
    }

    /**
     * Releasing the camera frees it for the next Camera.open, and setting cam to null records that
     * none is held.
     */
    synchronized void ledOff() {
        // Expects cam from an earlier ledOn and throws NullPointerException when there is none,
        // also once an earlier ledOff has released it.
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
            // Only the first result is checked, since only the camera is requested; an empty
            // array, as after a cancelled request, also shows the message.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.confirm_permissions_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void adLoad_Interstitial() {
        // Emulators get test ads; other devices send normal requests to the unit id set in
        // onCreate.
        AdRequest rq = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        ad_interstitial.loadAd(rq);
    }

    private void adLoad_Banner() {
        // The banner is built in code and added to the ad_ly container before its request loads.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.advertising_id_banner));
        LinearLayout layout = findViewById(R.id.ad_ly);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);
    }
}
