/*
 * Runs the app under Robolectric as a program rather than a test suite. main stores an optional
 * link in a system property and runs the single test through JUnit, whose class rule starts the
 * report server before it. The test turns that property into a first intent and then loops. Each
 * turn resolves the intent to an activity of the app, builds it, and polls its window and any
 * shown dialogs every 50 ms, printing their texts whenever they change. The intent of the activity
 * that screen starts becomes the next turn. The loop ends when an intent resolves to no activity
 * or a screen starts nothing.
 */
package com.ralrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, for scripts/start.sh (not a test: surefire's name patterns leave it out). Robolectric
 * plays Android's part and no more: with the stand-in server on a free loopback port, it starts
 * the real MstrApplication and the activity of the manifest's launcher intent, or, given a link
 * ({base} standing for the server's address), of the VIEW intent the manifest declares for it.
 * It prints the visible texts of each screen as they change and starts the activity a screen
 * starts next, until a screen stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MstrApplication.class)
public class AppStart {

    @ClassRule
    public static final ExternalResource SERVER = ReportServer.SERVER;

    public static void main(String[] args) {
        // The link travels as a system property because JUnitCore creates the test class itself
        // and passes it no arguments; the test reads it back with an empty default.
        if (args.length > 0) System.setProperty("start.link", args[0]);
        // Going through JUnitCore instead of calling start directly is what lets the class rule
        // and the Robolectric runner set up the server and the Android environment first.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when every test passed, so the calling script can tell a
        // failure; each failure's stack trace has already gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("start.link", "");
        System.out.println("report server: " + ReportServer.base);
        // With no link the launcher intent is used; with one, every {base} is replaced by the
        // server's address, and the VIEW intent is held to this package with the BROWSABLE
        // category so only the app's own filters can match it.
        Intent intent = link.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("{base}", ReportServer.base)))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        while (intent != null) {
            // Resolution picks the activity whose manifest filter matches the intent; null means
            // none does, which is printed and ends the run.
            ComponentName component = intent.resolveActivity(app.getPackageManager());
            System.out.println("\n== " + (component == null ? "no activity of the app" : component.getClassName())
                    + " (" + intent + ")");
            if (component == null) return;
            Activity activity = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Cleared before polling, so the loop condition can tell whether this screen has
            // started another activity.
            intent = null;
            List<String> shown = null;
            // until the screen has stayed as it is for 5 s (60 s at most), or starts another one
            for (int quiet = 0, i = 0; quiet < 100 && i < 1200 && intent == null; i++, quiet++) {
                // The real sleep gives background threads, such as calls to the server, time to
                // work, while idleFor runs the main-thread messages due in that time.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // A fresh list is built each turn with shown dialogs' texts after the activity's,
                // so equals catches any change of content or order, including a dialog opening or
                // closing.
                List<String> texts = texts(activity.getWindow().getDecorView(), new ArrayList<>());
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts);
                }
                // The first turn always prints, since shown starts as null and a list never equals
                // null.
                if (!texts.equals(shown)) {
                    System.out.println("-- screen:");
                    texts.forEach(text -> System.out.println("   " + text));
                    shown = texts;
                    quiet = 0;
                }
                // Reading the next started activity takes it off the shadow's queue; a non-null
                // value ends the poll and becomes the next turn's intent.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // Prints the class name when the intent names a component, otherwise the whole intent,
            // such as an implicit one that is only resolved on the next turn.
            System.out.println("-- next: " + (intent == null ? "none" : intent.getComponent() != null
                    ? intent.getComponent().getClassName() : intent.toString()));
        }
    }

    /** The texts a window shows, in view order; an entry field in brackets, its hint when empty. */
    private static List<String> texts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return texts;
        if (view instanceof TextView) {
            TextView field = (TextView) view;
            // An empty text falls back to the hint; an EditText is always listed, as "[]" when
            // both are empty, while other text views appear only when non-empty.
            CharSequence text = field.getText().length() > 0 ? field.getText() : field.getHint();
            String shown = text == null ? "" : text.toString();
            if (field instanceof EditText) texts.add("[" + shown + "]");
            else if (!shown.isEmpty()) texts.add(shown);
        }
        // Children are visited depth first in child order, so the list keeps the order of the view
        // tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
