// Stand-in for a device, on Robolectric: runs the app from its LAUNCHER activity through the steps of
// -Dtaps, tapping the first shown view with a step's text or pressing back, and prints each screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Device {
    // The engine writes on stderr too: one stream keeps the lines in order.
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
    private final Application app = RuntimeEnvironment.getApplication();
    /** The task's activities, the front one last. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("launch");
        for (String step : System.getProperty("taps", "").split(",")) {
            TextView view = find(front(), step);
            if (step.equals("back")) front().onBackPressed();
            else if (view != null) view.performClick();
            else out.println("no view shows \"" + step + "\"");
            // Runs broadcasts and posted work, such as the game's delayed kill.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) start(next);
            task.removeIf(activity -> activity.get().isFinishing() && activity.pause().stop().destroy() != null);
            if (task.isEmpty() || ShadowProcess.wasKilled(Process.myPid())) {
                out.println("[" + step + "] the app has ended");
                return;
            }
            show(step);
        }
    }

    private Activity front() {
        return task.get(task.size() - 1).get();
    }

    /** A running activity of the intent's class gets it in onNewIntent. */
    private void start(Intent intent) throws ClassNotFoundException {
        if (!task.isEmpty()) task.get(task.size() - 1).pause();
        for (ActivityController<? extends Activity> running : task) {
            if (running.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                task.remove(running);
                task.add(running.newIntent(intent).resume());
                return;
            }
        }
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        task.add(Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup());
    }

    private void show(String step) {
        StringBuilder screen = new StringBuilder("[" + step + "] " + front().getClass().getSimpleName() + ":");
        for (TextView text : shownTexts(front().getWindow().getDecorView())) {
            screen.append(text.isSelected() ? " [" + text.getText() + "]" : " " + text.getText());
        }
        out.println(screen);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN) out.println("  log " + item.tag + ": " + item.msg);
        }
        ShadowLog.clear();
    }

    /** The first shown view with that text, as a finger finds it. */
    public static TextView find(Activity activity, String text) {
        return shownTexts(activity.getWindow().getDecorView()).stream()
                .filter(view -> view.getText().toString().equals(text)).findFirst().orElse(null);
    }

    private static List<TextView> shownTexts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
