package com.lanrefen.thetaconverter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. It does the Android system's and the user's part of a share, and no more:
 * mvn test -Dtest=ShareRun -Dshare=a.jpg[,b.jpg...] [-Dtap=btn_up,long:btn_l,btn_done] [-Damode=true]
 * -Damode=true stands for the user's earlier switch in the settings dialog. The storage permission
 * is granted (the user's "Allow"), the photos are shared as file:// Uris, and each view named in
 * -Dtap is tapped in turn ("long:" for a long press). It prints the files written to Pictures and
 * the last toast, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRun {
    @Test
    public void share() throws Exception {
        if (Boolean.getBoolean("amode"))
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("amode", true).commit();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : System.getProperty("share", "").split(","))
            uris.add(Uri.fromFile(new File(name).getAbsoluteFile()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(uris).get();
        for (String name : System.getProperty("tap", "").split(","))
            if (!name.isEmpty())
                tap(activity, name);

        for (File f : pictures()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            System.out.println("Saved " + f + " (" + o.outWidth + "x" + o.outHeight + ")");
        }
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Shares the Uris (ACTION_SEND for one, ACTION_SEND_MULTIPLE for more) and lets the work run. */
    static ActivityController<IntentActivity> start(ArrayList<Uri> uris) {
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg");
        if (uris.size() == 1)
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ActivityController<IntentActivity> controller = Robolectric.buildActivity(IntentActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until no background task is left and nothing more is posted. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 120000;
        for (int quiet = 0; quiet < 3; ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the work did not settle");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = (pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) ? quiet + 1 : 0;
        }
    }

    /** Taps the view with that id name on the screen, else in the open dialog. */
    static void tap(Activity activity, String name) {
        boolean isLong = name.startsWith("long:");
        int id = activity.getResources().getIdentifier(name.replace("long:", ""), "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null)
            view = ShadowDialog.getLatestDialog().findViewById(id);
        if (isLong)
            view.performLongClick();
        else
            view.performClick();
        settle();
    }

    static File[] pictures() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        files = (files == null) ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }
}
