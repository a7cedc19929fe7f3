package com.ixtatia.runner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(LauncherActivity launcher, String text) {
        return find(launcher.getWindow().getDecorView(), text);
    }

    @Test
    public void showsCoverOptionAndStart() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ViewGroup root = (ViewGroup) launcher.findViewById(android.R.id.content);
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

    @Test
    public void startSendsTheChosenOptionsToTheGame() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        find(launcher, "30").performClick();
        find(launcher, "Start").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(30, started.getIntExtra("target_hz", 0));
        assertEquals("30", started.getBundleExtra("wotm_env").getString("target_hz"));
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void backFromAPausedGameOffersResumeAndQuit() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        controller.newIntent(new Intent().putExtra("from_game", true).putExtra("game_paused", true));
        assertNull(find(launcher, "Start"));

        find(launcher, "Resume").performClick();
        Intent resumed = shadowOf(launcher).getNextStartedActivity();
        assertEquals(60, resumed.getIntExtra("target_hz", 0));
        assertNotEquals(0, resumed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        find(launcher, "Quit").performClick();
        List<Intent> sent = shadowOf(launcher.getApplication()).getBroadcastIntents();
        assertEquals(GameActivity.ACTION_QUIT_GAME, sent.get(0).getAction());
        assertEquals(launcher.getPackageName(), sent.get(0).getPackage());
    }
}
