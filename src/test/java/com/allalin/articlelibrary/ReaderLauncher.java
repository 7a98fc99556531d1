/*
 * Runs the app as a scripted text session. launch builds an intent for TWXProjectActivity from the
 * reader.uri, reader.extras and reader.do properties. It then loops: it lets 100 ms pass, follows
 * screens that open or finish, prints the top screen's texts when they change and performs the
 * next step once its target exists. screens and requestCodes form one stack kept as two lists, top
 * at index 0; open pushes to both and follow removes from both at the same index.
 */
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
 * The start of the app (see the README): Robolectric hosts the app and this class does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLauncher {
    /** The screens open, the top first, each with the request code it was started for. */
    private final LinkedList<ActivityController<? extends Activity>> screens = new LinkedList<>();
    /**
     * A code below zero, such as the first screen's -1, means nothing receives a result when that
     * screen finishes.
     */
    private final LinkedList<Integer> requestCodes = new LinkedList<>();

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TWXProjectActivity.class);
        if (System.getProperty("reader.uri") != null) intent.setData(Uri.parse(System.getProperty("reader.uri")));
        // Pairs split at the first equals sign only, so can-retry=true;message=a=b gives a boolean
        // can-retry and the string a=b; a pair without an equals sign, like the one an empty
        // property yields, is skipped.
        for (String pair : System.getProperty("reader.extras", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[1].matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("reader.do", "").split(",")));
        // An empty property splits into one empty step, removed here along with any from doubled
        // commas; since steps split on commas, a typed value cannot contain one.
        steps.removeIf(String::isEmpty);
        open(intent, -1);
        String shown = "";
        long changed = System.currentTimeMillis();
        // The run ends when the last screen closes or after 5 seconds with neither a change of
        // text nor a step done.
        while (!screens.isEmpty() && System.currentTimeMillis() - changed < 5000) {
            Await.idle(100);
            follow();
            if (screens.isEmpty()) break;
            String texts = texts();
            if (!texts.equals(shown)) {
                System.out.print(shown = texts);
                changed = System.currentTimeMillis();
            }
            // Only the head step is tried; act returns false while its target is absent, so the
            // step waits for later rounds and steps run in order.
            if (!steps.isEmpty() && act(steps.get(0))) {
                System.out.println("-> " + steps.remove(0));
                changed = System.currentTimeMillis();
            }
        }
        System.out.println(screens.isEmpty() ? "== the app closed" : "== nothing changed for 5 s; left undone: " + steps);
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // The intent must name its component; setup takes the new screen through creation to
        // resumed.
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        requestCodes.push(requestCode);
    }

    private void follow() throws Exception {
        Activity top = screens.peek().get();
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null) {
            if (!top.isFinishing()) screens.peek().pause();
            open(started.intent, started.requestCode);
        }
        for (int i = 0; i < screens.size(); i++) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) continue;
            screens.remove(i);
            int requestCode = requestCodes.remove(i);
            (i == 0 && started == null ? screen.pause() : screen).stop().destroy();
            // The result goes to the screen now at index i, the one beneath the closed screen,
            // before the new top resumes. Example: a sign-in screen started with code 5 above the
            // project screen finishes with RESULT_OK; it is removed, then the project screen
            // receives code 5 and RESULT_OK, then resumes.
            if (requestCode >= 0 && i < screens.size()) {
                shadowOf(screens.get(i).get()).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(),
                        shadowOf(screen.get()).getResultIntent());
            }
            if (i == 0 && !screens.isEmpty()) screens.peek().resume();
            // The next screen has shifted into index i, so i is checked again.
            i--;
        }
    }

    /** The visible views of the top screen and of a dialog over it. */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) views.add(dialog.getWindow().getDecorView());
        views.add(screens.peek().get().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() != View.VISIBLE) views.remove(i--);
            // Children go right after their parent, giving a depth-first walk in layout order;
            // lists are not entered, as texts reads their rows from the adapter.
            for (int child = 0; view instanceof ViewGroup && !(view instanceof AbsListView) && child < ((ViewGroup) view).getChildCount(); child++)
                views.add(i + 1 + child, ((ViewGroup) view).getChildAt(child));
        }
        return views;
    }

    private String texts() {
        StringBuilder out = new StringBuilder("== " + screens.peek().get().getClass().getSimpleName() + "\n");
        for (View view : views()) {
            if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
                AbsListView list = (AbsListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    out.append(list.isItemChecked(i) ? "  * " : "  - ").append(list.getAdapter().getItem(i)).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String text = ((TextView) view).getText().toString();
                // Buttons print in brackets, as [Close]; EditTexts are TextViews and show what was
                // typed.
                out.append("  ").append(view instanceof Button ? "[" + text + "]" : text).append('\n');
            }
        }
        return out.toString();
    }

    private boolean act(String step) {
        // A step with an equals sign types into the EditText whose id name is the key, as
        // username=reader. Any other step clicks the view with that id name, or a button whose
        // text matches ignoring case, as retry.
        String[] kv = step.split("=", 2);
        for (View view : views()) {
            String idName = "";
            try {
                if (view.getId() > 0) idName = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
            if (kv.length == 2 && view instanceof EditText && idName.equals(kv[0])) {
                ((EditText) view).setText(kv[1]);
                return true;
            } else if (kv.length == 1 && (idName.equals(step) || view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(step))) {
                // performClick reports whether a click listener ran; when none did, the step stays
                // pending.
                return view.performClick();
            }
        }
        return false;
    }
}
