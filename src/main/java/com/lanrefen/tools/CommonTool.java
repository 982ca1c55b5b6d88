package com.lanrefen.tools;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for the shared files and the saved output: names, temp copies, metadata and the media
 * scanner.
 */
public class CommonTool {
    // Exif tags that the output keeps from the original photo.
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP};

    private static final String XMP_NS = "http://ns.adobe.com/xap/1.0/\0";
    private static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
            + " GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\""
            + " GPano:FullPanoWidthPixels=\"%1$d\" GPano:FullPanoHeightPixels=\"%2$d\""
            + " GPano:CroppedAreaImageWidthPixels=\"%1$d\" GPano:CroppedAreaImageHeightPixels=\"%2$d\""
            + " GPano:CroppedAreaLeftPixels=\"0\" GPano:CroppedAreaTopPixels=\"0\"/></rdf:RDF></x:xmpmeta>";

    // The provider's display name, else the last segment of the Uri (a file:// Uri has no provider).
    public static String getDisplayName(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                String name = cursor.moveToFirst() ? cursor.getString(0) : null;
                if (name != null)
                    return name;
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    // Copies the shared stream into a new file in the cache folder.
    public static File tmpSaveFile(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File file = File.createTempFile("share", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static File createTempFilePath() {
        try {
            return File.createTempFile("theta", ".jpg");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // The original's Exif goes onto a copy of the encoded output, and outPath gets that copy with
    // a Photo Sphere XMP packet for a level w×h panorama.
    public static void AddXmpInfo(String orgPath, String tmpPath, String tmpExifPath, String outPath, int w, int h) {
        try {
            try (InputStream in = new FileInputStream(tmpPath); OutputStream out = new FileOutputStream(tmpExifPath)) {
                copy(in, out);
            }
            ExifInterface org = new ExifInterface(orgPath);
            ExifInterface exif = new ExifInterface(tmpExifPath);
            for (String tag : EXIF_TAGS) {
                String value = org.getAttribute(tag);
                if (value != null)
                    exif.setAttribute(tag, value);
            }
            exif.saveAttributes();

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(tmpExifPath)) {
                copy(in, jpeg);
            }
            byte[] data = jpeg.toByteArray();
            byte[] xmp = (XMP_NS + String.format(Locale.US, XMP, w, h)).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = new FileOutputStream(outPath)) {
                // The APP1 segment goes right after the JPEG's SOI marker.
                out.write(data, 0, 2);
                out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
                out.write(xmp);
                out.write(data, 2, data.length - 2);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Hands the saved file to the media scanner, so that galleries show it.
    public static void registImage(String title, String path, Context context, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mime}, null);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }
}
