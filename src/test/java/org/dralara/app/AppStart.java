/*
 * Launches MainActivity once with whatever link or scenario the system properties give, lets its
 * threads and main looper settle, then saves a screenshot of the window and a text dump of the
 * visible screen and of any dialogs still showing. It fails only when nothing on screen shows
 * text.
 */
package org.dralara.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of the README's start command: Robolectric starts ChainApplication, this class
 * launches MainActivity (with -Dlink=... as a VIEW link, or -Dscenario=<studio JSON or file>), lets
 * it settle, and leaves target/screen.png and target/screen.txt (the texts on the screen and on
 * any dialog it shows).
 */
@RunWith(EditionRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Both properties default to empty, and an empty value leaves the intent untouched, so
        // with neither set the activity starts plainly.
        String link = System.getProperty("link", ""), scenario = System.getProperty("scenario", "");
        if (!link.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        // A value starting with '{' is taken as the JSON itself; anything else is read as a UTF-8
        // file path.
        if (!scenario.isEmpty()) intent.putExtra("studioScenario", scenario.startsWith("{") ? scenario
                : new String(Files.readAllBytes(new File(scenario).toPath()), StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so settle must run first; a zero width
        // or height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File target = new File("target");
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(target, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        texts(root, text);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) { text.append("--- dialog\n"); texts(dialog.getWindow().getDecorView(), text); }
        Files.write(new File(target, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
        assertFalse("The start screen shows no text", text.toString().trim().isEmpty());
    }

    /** Runs the main looper while the app's worker threads finish (links, sync, rendering). */
    static void settle() throws InterruptedException {
        // Forty rounds of idling plus 25 ms sleeps give worker threads about one second of real
        // time to post their results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static void texts(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped with their whole subtree, so hidden text never
        // reaches the dump.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
