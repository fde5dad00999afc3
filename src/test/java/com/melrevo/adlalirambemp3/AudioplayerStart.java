/*
 * Runs the app's launch as a device would, so the result can be seen without one. It resolves the
 * launcher activity through the package manager and sets it up, then runs the services the
 * activity started so the track list gets filled. Finally it prints each row's text and draws the
 * decor view into a PNG.
 */
package com.melrevo.adlalirambemp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: Robolectric plays the device, launches the manifest's launcher activity, runs
 * the services it starts, prints the track titles it shows and writes target/audioplayer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The flags of 0 find whichever activity the manifest marks as MAIN and LAUNCHER in this
        // package.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        // Robolectric only records the started services, so they are run here; without this the
        // list stays empty.
        Host.runStartedServices();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Assumes each row is a TextView; any other row view fails the cast.
        for (int i = 0; i < tracks.getChildCount(); i++)
            System.out.println(((TextView) tracks.getChildAt(i)).getText());
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup's layout; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/audioplayer.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
