/*
 * Runs the native game runner inside a NativeActivity: the "ps2EntryRunner" library is loaded when
 * the class loads, and environment variables plus a 30 or 60 Hz target are taken from the
 * launching Intent. onCreate sets up a fullscreen, near-60 Hz window, registers with native code
 * and listens for a quit broadcast. Lifecycle callbacks pass the pause state to native code
 * through nativeSetPaused. targetHz and currentHolder are shared with applySurfaceFrameRate, so a
 * new Intent can re-apply the frame-rate hint to the surface that already exists.
 */
package com.ixtatia.runner;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class GameActivity extends NativeActivity {
    public static final String ACTION_QUIT_GAME = "com.ixtatia.runner.ACTION_QUIT_GAME";
    private static final String TAG = "WotmGame";

    static {
        // A load failure is only logged; the later native calls then throw, and each call site
        // catches that.
        try { System.loadLibrary("ps2EntryRunner"); } catch (Throwable t) { Log.e(TAG, "Failed to preload ps2EntryRunner", t); }
    }

    // Target refresh selected from launcher (30 or 60). Stored to help surface frame-rate hints.
    private float targetHz = 60f;
    /**
     * Holds the holder from the latest surfaceCreated or surfaceChanged so onNewIntent can
     * re-apply the frame rate; it is never cleared.
     */
    private android.view.SurfaceHolder currentHolder = null;

    private native void nativeApplyLiveSettings();
    private native void nativeRegisterActivity();
    private native void nativeSetPaused(boolean paused);

    /**
     * Set only after registerReceiver succeeds, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean quitReceiverRegistered = false;

    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exitAppCompletely();
        }
    };

    /**
     * Any target_hz other than 30, including a missing extra, gives 60, so 45 becomes 60. A null
     * string from the bundle unsets the variable. Errors are swallowed per key, so one bad key
     * does not stop the rest.
     */
    private void applyEnvFromIntent(Intent in) {
        if (in == null) return;
        // Read target Hz for surface frame-rate hint later
        targetHz = (in.getIntExtra("target_hz", 60) == 30) ? 30f : 60f;
        Bundle env = in.getBundleExtra("wotm_env");
        if (env == null) return;
        for (String k : env.keySet()) {
            String v = env.getString(k);
            try {
                if (v == null) {
                    Os.unsetenv(k);
                } else {
                    // Apply regardless of existing value
                    Os.setenv(k, v, true);
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply env for this Intent
        applyEnvFromIntent(getIntent());
        // Fullscreen + short edges cutout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Prefer 60 Hz on launch
        lp.preferredRefreshRate = 60f;
        // Only modes at the current physical resolution count. For 120, 90 and 59.94 Hz modes,
        // 59.94 wins with an error of 0.06. If only 90 and 120 exist, no mode is within 2.5 Hz and
        // only preferredRefreshRate is set.
        try {
            // Pick the mode closest to 60 Hz (within 2.5 Hz) at the current resolution
            Display disp = getWindowManager().getDefaultDisplay();
            if (disp != null) {
                Display.Mode cur = disp.getMode();
                Display.Mode best = null; float bestErr = 999f;
                for (Display.Mode m : disp.getSupportedModes()) {
                    if (m.getPhysicalWidth() == cur.getPhysicalWidth() && m.getPhysicalHeight() == cur.getPhysicalHeight()) {
                        float err = Math.abs(m.getRefreshRate() - 60f);
                        if (err < 2.5f && err < bestErr) { bestErr = err; best = m; }
                    }
                }
                if (best != null) lp.preferredDisplayModeId = best.getModeId();
            }
        } catch (Throwable ignored) {}
        // Attributes and environment are applied before super.onCreate, so they are in place when
        // NativeActivity starts the native side.
        getWindow().setAttributes(lp);

        super.onCreate(savedInstanceState);
        hideSystemUI();

        // Let other components ask this activity to quit the app
        try {
            IntentFilter f = new IntentFilter(ACTION_QUIT_GAME);
            // On API 33 and later the receiver is registered as not exported, so it only gets
            // broadcasts from inside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(quitReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(quitReceiver, f);
            }
            quitReceiverRegistered = true;
        } catch (Throwable ignored) {}

        // Register this activity with the native runner
        try {
            // Runs after super.onCreate, once NativeActivity has set up its native side.
            nativeRegisterActivity();
            // Ensure emulator starts unpaused when a new activity is launched
            nativeSetPaused(false);
        } catch (Throwable t) { Log.e(TAG, "nativeRegisterActivity failed", t); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this Intent rather than the first one.
        setIntent(intent);
        applyEnvFromIntent(intent);

        // Re-apply surface frame-rate for the new target
        if (currentHolder != null) applySurfaceFrameRate(currentHolder);

        // Apply engine live settings and ensure unpaused
        try { nativeApplyLiveSettings(); nativeSetPaused(false); } catch (Throwable ignored) {}
        hideSystemUI();
    }

    /** Pause emulation and return to the Launcher without killing native context. */
    public void returnToLauncher() {
        // Posted to the UI thread so callers on other threads can use it. REORDER_TO_FRONT with
        // SINGLE_TOP brings an existing launcher forward, and this activity is not finished, so
        // the game can resume.
        runOnUiThread(() -> {
            try { nativeSetPaused(true); } catch (Throwable ignored) {}
            Intent i = new Intent(this, LauncherActivity.class);
            i.putExtra("from_game", true);
            i.putExtra("game_paused", true);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        });
    }

    /** Exit the entire app: finish activities and kill the process. */
    public void exitAppCompletely() {
        // Pauses first so native code stops before finishAffinity closes the task's activities;
        // the process is killed 150 ms later.
        runOnUiThread(() -> {
            try { nativeSetPaused(true); } catch (Throwable ignored) {}
            // Close any remaining activities in this task
            finishAffinity();
            // Delay process kill slightly to allow finish() to propagate
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 150);
        });
    }

    @Override
    protected void onDestroy() {
        if (quitReceiverRegistered) {
            try { unregisterReceiver(quitReceiver); } catch (Throwable ignored) {}
            quitReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Back does not finish the activity; it pauses the game and shows the launcher.
     */
    @Override
    public void onBackPressed() {
        returnToLauncher();
    }

    @Override
    public void surfaceCreated(android.view.SurfaceHolder holder) {
        currentHolder = holder;
        super.surfaceCreated(holder);
        applySurfaceFrameRate(holder);
    }

    @Override
    public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
        currentHolder = holder;
        super.surfaceChanged(holder, format, width, height);
        applySurfaceFrameRate(holder);
    }

    private void applySurfaceFrameRate(android.view.SurfaceHolder holder) {
        // Frame-rate hints need API 30. API 31 and later also pass CHANGE_FRAME_RATE_ALWAYS, so
        // the display may switch rate even when that is not seamless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && holder != null) {
            try {
                android.view.Surface s = holder.getSurface();
                if (s != null && s.isValid()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        s.setFrameRate(targetHz, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, android.view.Surface.CHANGE_FRAME_RATE_ALWAYS);
                    } else {
                        s.setFrameRate(targetHz, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onPause() {
        // Paused before super.onPause, so native code stops before the activity is paused.
        try { nativeSetPaused(true); } catch (Throwable ignored) {}
        super.onPause();
        // Intentionally do NOT finish the game activity on pause.
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // Unpaused after hideSystemUI, once the window is back in immersive mode.
        try { nativeSetPaused(false); } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can come back while focus is away, so immersive mode is re-applied
        // whenever focus returns.
        if (hasFocus) hideSystemUI();
    }

    private void hideSystemUI() {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment; the layout flags keep the
        // content behind them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
