package com.ixtatia.runner;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.find;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RunnerTest {
    @Test
    public void launcherShowsCoverOptionAndStart() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ViewGroup root = launcher.findViewById(android.R.id.content);
        ImageView cover = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.wotm_cover, shadowOf(cover.getDrawable()).getCreatedFromResId());
        assertFalse(find(launcher, "30").isSelected());
        assertTrue(find(launcher, "60").isSelected());
        assertNotNull(find(launcher, "Start"));
        assertNull(find(launcher, "Quit"));
    }

    @Test
    public void choosingAnOptionSavesItAndMovesTheSelection() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        find(launcher, "30").performClick();
        assertEquals("30", launcher.getPreferences(0).getString("target_hz", null));
        assertTrue(find(launcher, "30").isSelected());
        assertFalse(find(launcher, "60").isSelected());
        assertNotEquals(find(launcher, "30").getCurrentTextColor(), find(launcher, "60").getCurrentTextColor());

        LauncherActivity reopened = Robolectric.setupActivity(LauncherActivity.class);
        assertTrue(find(reopened, "30").isSelected());
    }

    /** What the launcher's Start sends once targetHz is chosen. */
    private static Intent startIntent(String targetHz) {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        find(launcher, targetHz).performClick();
        find(launcher, "Start").performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void startSendsTheChosenOptionsToTheGame() {
        Intent started = startIntent("30");
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(30, started.getIntExtra("target_hz", 0));
        assertEquals("30", started.getBundleExtra("wotm_env").getString("target_hz"));
    }

    @Test
    public void backFromAPausedGameOffersResumeAndQuit() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        controller.newIntent(new Intent().putExtra("from_game", true).putExtra("game_paused", true));
        assertNull(find(launcher, "Start"));

        find(launcher, "Resume").performClick();
        Intent resumed = shadowOf(launcher).getNextStartedActivity();
        assertNotEquals(0, resumed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        find(launcher, "Quit").performClick();
        List<Intent> sent = shadowOf(launcher.getApplication()).getBroadcastIntents();
        assertEquals(GameActivity.ACTION_QUIT_GAME, sent.get(0).getAction());
        assertEquals(launcher.getPackageName(), sent.get(0).getPackage());
    }

    @Test
    public void gameStartAppliesEnvironmentWindowAndDisplayMode() throws Exception {
        // The display runs at 320x470.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 90f),
                new Display.Mode(2, 640, 940, 60f), new Display.Mode(3, 320, 470, 59.94f), new Display.Mode(4, 320, 470, 61f));
        Os.setenv("STALE", "x", true);
        Intent start = startIntent("30");
        start.getBundleExtra("wotm_env").putInt("STALE", 1);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();

        assertEquals("30", Os.getenv("target_hz"));
        assertNull(Os.getenv("STALE"));
        WindowManager.LayoutParams attributes = game.getWindow().getAttributes();
        assertEquals(FLAG_KEEP_SCREEN_ON | FLAG_FULLSCREEN, attributes.flags & (FLAG_KEEP_SCREEN_ON | FLAG_FULLSCREEN));
        assertEquals(3, attributes.preferredDisplayModeId);
    }

    @Test
    public void gameKeepsTheDisplayModeWithNoneWithin2Point5HzOf60() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 90f),
                new Display.Mode(2, 320, 470, 57.4f));
        assertEquals(0, Robolectric.setupActivity(GameActivity.class).getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void gameBackBringsThePausedLauncherForward() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, startIntent("60")).setup().get();
        game.onBackPressed();
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("from_game", false));
        assertTrue(back.getBooleanExtra("game_paused", false));
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, back.getFlags() & flags);
    }

    @Test
    public void gameTakesTheEnvironmentOfANewIntent() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, startIntent("30")).setup();
        game.newIntent(startIntent("60"));
        assertEquals("60", Os.getenv("target_hz"));
    }

    @Test
    public void quitActionFinishesTheGameAndKillsTheProcess() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, startIntent("60")).setup().get();
        game.sendBroadcast(new Intent(GameActivity.ACTION_QUIT_GAME).setPackage(game.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
