/*
 * Robolectric tests that drive the flashlight MainActivity with taps, seek-bar moves, permission
 * results and lifecycle calls, then check the camera, click sound, toasts and the "Ads" log lines.
 * start() opens the activity from the manifest's launch intent and caches it and its views, so
 * each test calls it first. The assertions read Robolectric shadows of the camera, drawable, media
 * player and toasts. Blinking is awaited in wall-clock time by waitFor, and the @After step
 * cancels the activity's timer so no blink keeps running after a test.
 */
package com.syderix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageView flashlight;
    private SeekBar seekBar;
    private TextView label;

    @Before
    public void registerClickSound() {
        // Without a registered MediaInfo, ShadowMediaPlayer cannot use the click sound's URI; 40
        // ms length, zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syderix.flashlight/"
                + R.raw.butonclick), new ShadowMediaPlayer.MediaInfo(40, 0));
    }

    @After
    public void stopBlinking() {
        // Null when start() failed early, so cancelling here would only add an NPE on top of that
        // failure.
        if (activity != null) {
            activity.myTimer.cancel();
        }
    }

    /** Starts MainActivity from the launch intent that the launcher takes from the manifest. */
    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Pins that the activity the launcher opens is the one tested here.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs through create, start, resume and visible, so the permission request and
        // the MobileAds calls are done on return.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        flashlight = activity.findViewById(R.id.flashlight);
        seekBar = activity.findViewById(R.id.seekBar);
        label = activity.findViewById(R.id.seekbar_progress);
    }

    /**
     * Both the tag the activity uses as its on/off state and the drawable actually shown must name
     * the same resource.
     */
    private void assertImage(int id) {
        assertEquals(id, (int) flashlight.getTag());
        assertEquals(id, shadowOf(flashlight.getDrawable()).getCreatedFromResId());
    }

    private static void assertLit(Camera cam) {
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(shadowOf(cam).isPreviewing());
    }

    /**
     * Safe to call before any camera exists, while cam is still null.
     */
    private static boolean lit(Camera cam) {
        return cam != null && shadowOf(cam).isPreviewing();
    }

    /**
     * Checks every 10 ms and fails with "timed out" after 15 s of real time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static List<String> adLog() {
        return ShadowLog.getLogsForTag("Ads").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private String message() {
        return activity.getString(R.string.confirm_permissions_message);
    }

    @Test
    public void startInitialisesMobileAdsAndShowsTheLightOffTheModesAndTheBanner() {
        start();
        // The first Ads line must be the initialize call, made with this id, before any banner
        // load.
        assertEquals("initialize ca-app-pub-0000000000000000/0000000000", adLog().get(0));
        assertImage(R.drawable.off);
        assertEquals(5, seekBar.getMax());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0", label.getText().toString());
        // The banner here comes from the layout, found by its id.
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void cameraPermissionIsAskedForAndARefusalShowsTheMessage() {
        start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.PERMISSION_ALL, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] camera = {Manifest.permission.CAMERA};
        // Granted toasts nothing; denied toasts the message; an empty results array also counts as
        // refused, giving two toasts.
        activity.onRequestPermissionsResult(activity.PERMISSION_ALL, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onRequestPermissionsResult(activity.PERMISSION_ALL, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(message(), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(activity.PERMISSION_ALL, camera, new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void grantedCameraPermissionIsNotAskedFor() {
        // Granted before launch, so the activity must not request it again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void tapsTurnTheSteadyLightOnAndOff() {
        start();
        // With the bar at 0 the tap lights the torch at once, swaps the image and plays the click.
        flashlight.performClick();
        assertImage(R.drawable.on);
        assertTrue(activity.mp.isPlaying());
        Camera cam = activity.cam;
        assertLit(cam);

        // One second covers the 40 ms click, so isPlaying being true again after the second tap
        // proves it replays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.mp.isPlaying());
        flashlight.performClick();
        assertImage(R.drawable.off);
        assertTrue(activity.mp.isPlaying());
        assertFalse(shadowOf(cam).isPreviewing());
        // Off stops the preview and releases this camera; an open camera means no toast.
        assertTrue(shadowOf(cam).isReleased());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheAppTurnsTheLightOffAndReleasesTheSound() {
        start();
        flashlight.performClick();
        Camera cam = activity.cam;
        // Closing while lit frees the camera and moves the player to END.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp).getState());
    }

    @Test
    public void tapOffWithoutAnOpenedCameraShowsTheMessage() {
        start();
        // Faking the lit tag with no camera ever opened sends the tap down the off path, which
        // toasts the message.
        flashlight.setTag(R.drawable.on);
        flashlight.performClick();
        assertImage(R.drawable.off);
        assertEquals(message(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blinkingTurnsTheTorchOnAndOffAgainAndAgain() throws InterruptedException {
        start();
        // In blinking mode the torch lights on its own schedule after the tap, so it is awaited.
        seekBar.setProgress(5);
        flashlight.performClick();
        assertImage(R.drawable.on);
        waitFor(() -> lit(activity.cam));
        Camera first = activity.cam;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, first.getParameters().getFlashMode());
        // The off phase releases the first camera; a later on phase lights a new object.
        waitFor(() -> shadowOf(first).isReleased());
        waitFor(() -> activity.cam != first && lit(activity.cam));
    }

    @Test
    public void movingTheSeekBarChoosesTheMode() throws InterruptedException {
        start();
        // Before any tap, moving the bar only updates the label.
        seekBar.setProgress(1);
        assertEquals("1", label.getText().toString());
        assertNull(activity.cam);

        flashlight.performClick();
        waitFor(() -> lit(activity.cam));
        Camera blinking = activity.cam;
        // Back to 0 releases the blinking camera and lights a steady one before setProgress
        // returns.
        seekBar.setProgress(0);
        assertEquals("0", label.getText().toString());
        assertTrue(shadowOf(blinking).isReleased());
        assertNotSame(blinking, activity.cam);
        assertLit(activity.cam);

        Camera steady = activity.cam;
        // Leaving steady mode releases its camera at once, and blinking later lights a new one.
        seekBar.setProgress(3);
        assertEquals("3", label.getText().toString());
        assertTrue(shadowOf(steady).isReleased());
        waitFor(() -> activity.cam != steady && lit(activity.cam));
    }

    @Test
    public void bannerOfTheLayoutIsLoadedAtStart() {
        start();
        // Exactly two entries: initialize, then the banner load, so no interstitial is loaded or
        // shown in this app.
        assertEquals(2, adLog().size());
        assertTrue(adLog().get(1).startsWith("load banner"));
    }
}
