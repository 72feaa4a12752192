/*
 * Starts the device simulator and the cloud server, then opens the login screen through a launcher
 * intent and reports what a user would see: every visible text, depth first, and a PNG picture of
 * the whole window. standIns must run before the activity is built, because setup() creates,
 * starts and resumes the screen at once. The two helpers are static and take any view, so they
 * work on any window, not only this one.
 */
package com.norbero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.cloud.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

import stub.CloudServer;
import stub.DeviceSimulator;
import stub.GcmHost;

/**
 * The start: the stand-ins, then the app on Robolectric's phone from its launcher screen, whose
 * texts are printed and whose picture is written to target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the cloud and the devices, once. */
    public static void standIns() {
        DeviceSimulator.start();
        CloudServer.start().setPusher(new GcmHost());
    }

    @Test
    public void start() throws IOException {
        standIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and has a size by the time it is drawn.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        View root = login.getWindow().getDecorView();
        printTexts(root);
        System.out.println("Picture: " + screenshot(root, "target/start.png"));
    }

    public static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, since the children of a
        // hidden or gone group are not on screen either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Text wins over hint: an empty field with a hint of Password prints field:
            // [Password], and a view with neither prints nothing.
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!text.isEmpty()) {
                System.out.println((view instanceof EditText ? "field: " : "text: ") + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static String screenshot(View root, String file) throws IOException {
        // The bitmap takes the root's laid-out size; a width or height of zero makes createBitmap
        // throw, so the view must be laid out first.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
