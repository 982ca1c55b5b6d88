/*
 * Robolectric tests that drive IntentActivity through whole shares. photo() paints a synthetic
 * sky-over-ground panorama with a chosen camera tilt, share() hands it over as Uris through
 * ShareRun, and tap() presses views by id name. The files that pictures() then lists are decoded
 * and checked. Most checks read the blue channel, which separates sky from ground, or the red
 * channel, which finds the marker stripe. Storage permission is granted before every test, and
 * preferences are written before the share that must see them.
 */
package com.lanrefen.thetaconverter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static com.lanrefen.thetaconverter.ShareRun.pictures;
import static com.lanrefen.thetaconverter.ShareRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    /**
     * In ARGB, sky has blue 255 while ground and marker have blue 0, and only the marker has red
     * above 128.
     */
    private static final int SKY = 0xFF0000FF, GROUND = 0xFF00A000, MARKER = 0xFFFF0000;

    @Before
    public void grant() {
        // Runs before every test; the denial test overrides it with its own denyPermissions call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A w×w/2 panorama of blue sky over green ground, taken by a camera pitched and rolled by the
     * given degrees, with a red stripe at the image's longitude 0 when marked. Its Exif names a
     * maker and a date; its XMP records the tilt when recorded.
     */
    private File photo(String name, int w, double pitch, double roll, boolean recorded, boolean marked) throws Exception {
        int h = w / 2;
        double p = Math.toRadians(pitch), r = Math.toRadians(roll);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Uses the same pixel-centre mapping as ThetaTool.convert, so a level photo
                // converts back onto the same grid.
                double lon = 2 * Math.PI * ((x + 0.5) / w - 0.5), lat = Math.PI * (0.5 - (y + 0.5) / h);
                double sx = Math.cos(lat) * Math.cos(lon), sy = Math.cos(lat) * Math.sin(lon), sz = Math.sin(lat);
                // The dot product of the direction with the world's up axis as the tilted camera
                // sees it, where a positive value means sky; with pitch and roll 0 it reduces to
                // sz, which puts the horizon at the middle row.
                double up = Math.sin(p) * sx - Math.cos(p) * Math.sin(r) * sy + Math.cos(p) * Math.cos(r) * sz;
                // The stripe covers |lon| < 0.04 rad, about 2.3 degrees either side of the centre
                // column, and |lat| < 1 rad; at w = 720 that is about 9 columns around x = 360.
                bmp.setPixel(x, y, (marked && Math.abs(lon) < 0.04 && Math.abs(lat) < 1) ? MARKER : (up > 0) ? SKY : GROUND);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The Exif goes in after encoding, as ExifInterface edits an existing JPEG file; the first
        // test checks that these two tags reach the output.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:01 10:00:00");
        exif.saveAttributes();
        if (recorded) {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // The tilt is written with Double's toString, for example 10.0 or -6.0, a form that
            // the pattern in ThetaTool.pose reads back.
            byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta><rdf:Description GPano:PosePitchDegrees=\"" + pitch
                    + "\" GPano:PoseRollDegrees=\"" + roll + "\"/></x:xmpmeta>").getBytes(StandardCharsets.ISO_8859_1);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg, 0, 2);
                // The APP1 layout matches CommonTool.AddXmpInfo, but the high length byte is fixed
                // at 0, so the packet plus its two length bytes must stay under 256 bytes, which
                // these short attributes do.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, 0, (byte) (xmp.length + 2)});
                out.write(xmp);
                out.write(jpeg, 2, jpeg.length - 2);
            }
        }
        return file;
    }

    private static ActivityController<IntentActivity> share(File... files) {
        // A file Uri has no provider display name, so CommonTool.getDisplayName falls back to the
        // last path segment and each output is named after its file: tilted.jpg becomes
        // PANO_tilted.JPG.
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.fromFile(f));
        return ShareRun.start(uris);
    }

    private static void advancedMode() {
        // commit writes at once, so the activity built by the next share reads amode as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("amode", true).commit();
    }

    private static Bitmap saved(String name) {
        // Outputs are looked up beside the first saved picture; the name in the assertion tells
        // which output is missing.
        Bitmap bmp = BitmapFactory.decodeFile(new File(pictures()[0].getParentFile(), name).getPath());
        assertNotNull(name, bmp);
        return bmp;
    }

    private static int blue(Bitmap b, int x, int y) {
        return b.getPixel(x, y) & 0xFF;
    }

    // Sky just above and ground just below the middle row, all around.
    private static void assertLevel(Bitmap b) {
        // For h = 128 the checks read rows 59 and 68, about 6 degrees above and below the horizon,
        // in every 8th column, so a leftover tilt larger than that fails at some column.
        int h = b.getHeight();
        for (int x = 0; x < b.getWidth(); x += 8) {
            assertTrue("sky at " + x, blue(b, x, h / 2 - h / 40 - 2) > 128);
            assertTrue("ground at " + x, blue(b, x, h / 2 + h / 40 + 1) < 128);
        }
    }

    @Test
    public void basicShareLevelsFromTheRecordedTiltAndSavesWithMetadata() throws Exception {
        // The tilt is recorded in the XMP, so the correction must come from the file and not from
        // any rotation taps.
        ActivityController<IntentActivity> c = share(photo("tilted.jpg", 256, 10, 5, true, false));
        assertFalse(c.get().isFinishing());
        tap(c.get(), "btn_done");

        assertEquals("[PANO_tilted.JPG]", Arrays.toString(Arrays.stream(pictures()).map(File::getName).toArray()));
        assertLevel(saved("PANO_tilted.JPG"));
        String path = pictures()[0].getPath();
        ExifInterface exif = new ExifInterface(path);
        assertEquals("TestCam", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("2026:12:01 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        String head = new String(Files.readAllBytes(pictures()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(head.contains("GPano:ProjectionType=\"equirectangular\""));
        assertTrue(head.contains("GPano:FullPanoWidthPixels=\"256\" GPano:FullPanoHeightPixels=\"128\""));
        // head holds the whole file, so this proves that the recorded tilt is not carried into the
        // output.
        assertFalse(head.contains("PosePitch"));
        // The media scanner must get exactly the one saved path.
        assertEquals(new HashSet<>(Arrays.asList(path)), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals("Finished!", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void rotationButtonsTurnTheOutputBySmallAndLargeSteps() throws Exception {
        ActivityController<IntentActivity> c = share(photo("level.jpg", 720, 0, 0, false, true));
        // Pitch 0.5 + 10, then yaw 2 + 20 degrees; the image has 2 pixels a degree.
        for (String b : new String[]{"btn_up", "long:btn_up", "btn_l", "long:btn_l", "btn_done"})
            tap(c.get(), b);
        Bitmap out = saved("PANO_level.JPG");
        double red = 0, n = 0;
        // Row 90 lies about 45 degrees up, inside the marker's latitude band; the mean red column,
        // compared with 360 at 2 pixels a degree, should show 22 degrees of yaw.
        for (int x = 0; x < 720; x++) {
            if ((out.getPixel(x, 90) >> 16 & 0xFF) > 128) {
                red += x;
                n++;
            }
        }
        int markerX = (int) Math.round(red / n);
        assertEquals(22, Math.abs(red / n - 360) / 2, 0.6);
        // Opposite the marker the horizon moves by the whole pitch. Luma keeps full resolution in
        // a JPEG: the sky's is 29 and the ground's 94.
        int sky = 0;
        for (int y = 0; y < 360; y++) {
            int p = out.getPixel((markerX + 360) % 720, y);
            // The threshold 61 splits the sky's luma 29 from the ground's 94; a level horizon
            // leaves 180 sky rows of 360, and 10.5 degrees at 2 pixels a degree moves it by 21
            // rows, so |sky − 180| / 2 should be 10.5.
            sky += (0.299 * (p >> 16 & 0xFF) + 0.587 * (p >> 8 & 0xFF) + 0.114 * (p & 0xFF) < 61) ? 1 : 0;
        }
        assertEquals(10.5, Math.abs(sky - 180) / 2.0, 0.3);
    }

    @Test
    public void multipleShareConvertsEachPhotoWithoutInput() throws Exception {
        // Each photo has a different tilt and the third records none; all three must come out
        // level without a single tap.
        ActivityController<IntentActivity> c = share(photo("a.jpg", 128, 10, 0, true, false),
                photo("b.jpg", 128, -5, 8, true, false), photo("c.jpg", 128, 0, 0, false, false));
        assertEquals(3, pictures().length);
        for (String name : new String[]{"PANO_a.JPG", "PANO_b.JPG", "PANO_c.JPG"})
            assertLevel(saved(name));
        assertTrue(((TextView) c.get().findViewById(R.id.textProgress)).getText().toString().matches("\\d+% 3/3"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void anchorModeKeepsTheFirstCorrectionForTheFollowingPhotos() throws Exception {
        advancedMode();
        // A tripod series: the second photo stands as tilted as the first but records no tilt.
        ActivityController<IntentActivity> c = share(photo("a1.jpg", 128, 12, -6, true, false),
                photo("a2.jpg", 128, 12, -6, false, false));
        // radio_a picks anchor mode and btn_mode confirms it. Anchor is a fine-tune mode in
        // AppSettings.getIsFinetune, hence one btn_done per photo. Its getIsExifReadUpdate is
        // false after the first image, and ThetaTool.close keeps the level correction, so the
        // second photo, which records nothing, can be straightened by the first photo's tilt.
        for (String b : new String[]{"radio_a", "btn_mode", "btn_done", "btn_done"})
            tap(c.get(), b);
        assertLevel(saved("PANO_a1.JPG"));
        assertLevel(saved("PANO_a2.JPG"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void decompositionAndCompositeUndoEachOther() throws Exception {
        advancedMode();
        ActivityController<IntentActivity> c = share(photo("d.jpg", 256, 0, 0, false, true));
        for (String b : new String[]{"radio_od", "btn_mode", "btn_done"})
            tap(c.get(), b);
        // Decomposition writes two files, ORTH_<name>_normal and ORTH_<name>_ortho.
        File normal = new File(pictures()[0].getParentFile(), "ORTH_d_normal.JPG");
        File ortho = new File(pictures()[0].getParentFile(), "ORTH_d_ortho.JPG");
        // Turned so that the zenith is on the horizon to the right and the nadir to the left,
        // where the user retouches it; the composite must take the nadir from there.
        Bitmap retouched = saved(ortho.getName()).copy(Bitmap.Config.ARGB_8888, true);
        // In a 256×128 image, (192, 64) lies on the horizon at longitude +90 degrees and (64, 64)
        // at −90, so sky on the right and ground on the left confirm the turn.
        assertTrue(blue(retouched, 192, 64) > 128);
        assertTrue(blue(retouched, 64, 64) < 128);
        // A 16×16 red square, about 22 degrees wide, centred on the nadir stands in for the user's
        // retouch.
        for (int y = 56; y < 72; y++)
            for (int x = 56; x < 72; x++)
                retouched.setPixel(x, y, MARKER);
        // The ortho file is overwritten in place, so the composite reads the retouched version.
        try (FileOutputStream out = new FileOutputStream(ortho)) {
            retouched.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        // Shared with the normal one first, the preview is sideways until the pair is swapped.
        c = share(normal, ortho);
        // Composite mode is offered because exactly two images are shared
        // (AppSettings.getIsModeValid).
        for (String b : new String[]{"radio_oc", "btn_mode", "btn_rot", "btn_done"})
            tap(c.get(), b);
        Bitmap back = saved("PANO_ORTH_d_ortho.JPG"), want = saved(normal.getName());
        long diff = 0;
        // Rows 16 to 111, 96 in all, compare blue plus red per pixel, so the mean may reach at
        // most 9 of a possible 510; the polar bands are left out because the bottom one holds the
        // retouched nadir.
        for (int y = 16; y < 112; y++)
            for (int x = 0; x < 256; x++)
                diff += Math.abs((back.getPixel(x, y) & 0xFF) - (want.getPixel(x, y) & 0xFF)) + Math.abs((back.getPixel(x, y) >> 16 & 0xFF) - (want.getPixel(x, y) >> 16 & 0xFF));
        assertTrue("mean difference " + diff / (256 * 96), diff / (256 * 96) < 10);
        // Row 127 lies within 0.7 degrees of the nadir. ThetaTool.convert takes each direction
        // from the image that shows it nearer its own horizon, and the nadir sits on the ortho
        // image's horizon, so every column must show the red square.
        for (int x = 0; x < 256; x += 8)
            assertTrue("retouched nadir at " + x, (back.getPixel(x, 127) >> 16 & 0xFF) > 128);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void objectRemovalKeepsTheMedianAndEndsAfterOneOutput() throws Exception {
        advancedMode();
        ActivityController<IntentActivity> c = share(photo("r1.jpg", 128, 0, 0, false, false),
                photo("r2.jpg", 128, 0, 0, false, true), photo("r3.jpg", 128, 0, 0, false, false));
        for (String b : new String[]{"radio_or", "btn_mode", "btn_done"})
            tap(c.get(), b);
        // Three inputs give one output.
        assertEquals(1, pictures().length);
        // The marker column looks like its neighbour, as in the two shots without it.
        Bitmap out = saved("PANO_r1.JPG");
        for (int y = 0; y < 64; y++) {
            // Column 64 lies inside the stripe (longitude 0.0245 rad < 0.04) and column 74 outside
            // it. For red 0, 255, 0, ThetaTool.loadImageTriple gives max(min(0, 255), min(255, 0))
            // = 0, so the median drops the marker; the tolerance of 40 absorbs JPEG ringing.
            assertEquals(out.getPixel(74, y) >> 16 & 0xFF, out.getPixel(64, y) >> 16 & 0xFF, 40);
            assertEquals(blue(out, 74, y), blue(out, 64, y), 40);
        }
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void destroyingDuringConversionSavesNothing() throws Exception {
        // At 2048×1024 the full output has about two million pixels, and the activity is paused,
        // stopped and destroyed straight after the click; after ShareRun.settle no file may exist.
        ActivityController<IntentActivity> c = share(photo("big.jpg", 2048, 0, 0, false, false));
        c.get().findViewById(R.id.btn_done).performClick();
        c.pause().stop().destroy();
        ShareRun.settle();
        assertEquals(0, pictures().length);
    }

    @Test
    public void settingsShowTheStoredQualityAndSaveTheAdvancedSwitch() throws Exception {
        // Stored before the share, so the settings dialog reads 80.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("jpg_q", 80).commit();
        File p = photo("s.jpg", 64, 0, 0, false, false);
        ActivityController<IntentActivity> c = share(p);
        tap(c.get(), "btn_setting");
        SeekBar seek = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_jpgq);
        assertFalse(seek.isEnabled());
        // The bar's position 30 stands for the stored quality 80.
        assertEquals(30, seek.getProgress());
        assertEquals("80", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_jpgq)).getText().toString());
        tap(c.get(), "sw_amode");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("amode", false));
        // A fresh share of the same photo must now show radio_e, part of the advanced mode menu.
        assertNotNull(share(p).get().findViewById(R.id.radio_e));
    }

    @Test
    public void modeScreenDisablesModesThePhotoCountCannotUseAndWaitsForAChoice() throws Exception {
        advancedMode();
        Activity a = share(photo("m1.jpg", 64, 0, 0, false, false), photo("m2.jpg", 64, 0, 0, false, false)).get();
        // getIsModeValid lets composite run only with exactly 2 images and object removal only
        // with exactly 3, so two photos enable one and disable the other.
        assertTrue(a.findViewById(R.id.radio_oc).isEnabled());
        assertFalse(a.findViewById(R.id.radio_or).isEnabled());
        assertTrue(a.findViewById(R.id.radio_e).isEnabled());
        tap(a, "btn_mode");
        // With no mode chosen, btn_mode must not bring up the preview's imageView.
        assertNull(a.findViewById(R.id.imageView));
    }

    @Test
    public void deniedStoragePermissionEndsTheActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built with no share intent; the test only checks that storage permission is requested.
        IntentActivity a = Robolectric.buildActivity(IntentActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is answered with the same request code that the activity used.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot proceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** Serves one file under the display name that a gallery gives it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates serves whatever file the test
         * set before setupContentProvider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // One row whatever the Uri or projection; CommonTool.getDisplayName reads column 0 of
            // the first row.
            cursor.addRow(new Object[]{"R0010001.JPG"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read only; the share copies it through openInputStream in CommonTool.tmpSaveFile.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentShareIsNamedFromItsDisplayName() throws Exception {
        Gallery.file = photo("media.jpg", 64, 0, 0, false, false);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // The Uri's last segment is 17, so the expected name proves that the provider's display
        // name wins over the fallback.
        tap(ShareRun.start(new ArrayList<>(Arrays.asList(Uri.parse("content://gallery/images/17")))).get(), "btn_done");
        assertEquals("PANO_R0010001.JPG", pictures()[0].getName());
    }
}
