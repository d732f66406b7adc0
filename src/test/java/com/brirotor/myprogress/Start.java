package com.brirotor.myprogress;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brirotor.mkmapp.activity.LocationCodeActivity;
import com.brirotor.mkmapp.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric, the app's host here, builds the manifest's launcher activity
 * and the app runs its own chain of screens. With arguments [locationCode [user password]] it
 * types them in and presses the buttons as a user does. It prints the activity that shows and
 * saves its screenshot as start.png in the build directory (-Dstart.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.args", String.join(" ", args));
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String given = System.getProperty("start.args", "").trim();
        String[] args = given.isEmpty() ? new String[0] : given.split("\\s+");
        AppRun app = AppRun.withoutServer();
        Activity shown = app.launch();
        if (args.length > 0 && shown instanceof LocationCodeActivity) {
            shown = app.connect(args[0]);
        }
        if (args.length > 2 && shown instanceof LoginActivity) {
            shown = app.login(args[1], args[2]);
        }
        System.out.println("Showing: " + shown.getClass().getName());
        if (AppRun.message() != null) {
            System.out.println("Message: " + AppRun.message());
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.out", "target"), "start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
