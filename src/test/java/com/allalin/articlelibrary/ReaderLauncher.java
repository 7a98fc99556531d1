package com.allalin.articlelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allalin.articlelibrary.ui.activities.TWXProjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The start of the app (see the README): Robolectric hosts the app and this class does the host's
 * part. It builds the project screen from an intent, follows each screen started, hands a finished
 * screen's result back, prints each screen's visible texts when they change, and stops when nothing
 * changes for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLauncher {
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen parent;
        int requestCode;
    }

    private final LinkedList<Screen> screens = new LinkedList<>();

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TWXProjectActivity.class);
        if (System.getProperty("reader.uri") != null) intent.setData(Uri.parse(System.getProperty("reader.uri")));
        for (String pair : System.getProperty("reader.extras", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("reader.do", "").split(",")));
        steps.removeIf(String::isEmpty);
        open(intent, null, -1);
        String shown = "";
        long changed = System.currentTimeMillis();
        while (!screens.isEmpty() && System.currentTimeMillis() - changed < 5000) {
            Await.idle(100);
            follow();
            if (screens.isEmpty()) break;
            String texts = texts();
            if (!texts.equals(shown)) {
                System.out.print(texts);
                shown = texts;
                changed = System.currentTimeMillis();
            }
            if (!steps.isEmpty() && act(steps.get(0))) {
                System.out.println("-> " + steps.remove(0));
                changed = System.currentTimeMillis();
            }
        }
        System.out.println(screens.isEmpty() ? "== the app closed" : "== nothing changed for 5 s; left undone: " + steps);
    }

    private void open(Intent intent, Screen parent, int requestCode) throws Exception {
        Screen screen = new Screen();
        screen.parent = parent;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.push(screen);
    }

    private void follow() throws Exception {
        Screen top = screens.peek();
        ShadowActivity.IntentForResult started = shadowOf(top.controller.get()).getNextStartedActivityForResult();
        if (started != null) {
            if (!top.controller.get().isFinishing()) top.controller.pause();
            open(started.intent, top, started.requestCode);
        }
        for (Screen screen : new ArrayList<>(screens)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = screen == screens.peek();
            screens.remove(screen);
            (wasTop && started == null ? screen.controller.pause() : screen.controller).stop().destroy();
            if (screen.requestCode >= 0 && screens.contains(screen.parent)) {
                shadowOf(screen.parent.controller.get()).receiveResult(screen.controller.getIntent(),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !screens.isEmpty()) screens.peek().controller.resume();
        }
    }

    private View[] roots() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = screens.peek().controller.get().getWindow().getDecorView();
        return dialog != null && dialog.isShowing() ? new View[]{dialog.getWindow().getDecorView(), window} : new View[]{window};
    }

    private String texts() {
        StringBuilder out = new StringBuilder("== " + screens.peek().controller.get().getClass().getSimpleName() + "\n");
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                out.append(list.isItemChecked(i) ? "  * " : "  - ").append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append("  ").append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private boolean act(String step) {
        String[] kv = step.split("=", 2);
        for (View root : roots()) {
            View view = find(root, kv[0]);
            if (view instanceof EditText && kv.length == 2) {
                ((EditText) view).setText(kv[1]);
                return true;
            } else if (view != null && kv.length == 1) {
                return view.performClick();
            }
        }
        return false;
    }

    private static View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String idName = "";
        try {
            if (view.getId() > 0) idName = view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException ignored) {
        }
        if (target.equals(idName) || (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(target))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), target);
            if (found != null) return found;
        }
        return null;
    }
}
