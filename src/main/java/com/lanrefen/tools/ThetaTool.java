package com.lanrefen.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts equirectangular panoramas. The pixel of each output direction d is taken from the
 * source at L·U·d, where L undoes the tilt that the camera recorded and U is the user's
 * fine-tuning. R(yaw, pitch, roll) = Rz(yaw)·Ry(pitch)·Rx(roll), in degrees; x looks at the
 * image centre, y to its right and z up.
 */
public class ThetaTool {
    private static final int THUMB_W = 512;
    private static final int THUMB_H = 256;
    // Turns the zenith and nadir onto the horizon; it is its own inverse.
    private static final double[] ORTHO = rot(180, 0, 90);

    private int[] src;
    private int[] src2; // the second image of a composite pair, else null
    private int srcW, srcH;
    private int[] out;
    private final int[] thumb = new int[THUMB_W * THUMB_H];
    private double[] level = rot(0, 0, 0);
    private double[] user = rot(0, 0, 0);
    private String orgName;
    private File orgPath;

    public void loadImage(File file, String orgName, boolean readExif) {
        src = decode(file);
        src2 = null;
        setOrg(file, orgName, readExif);
    }

    public void loadImageDual(File file, File file2, String orgName, boolean readExif) {
        src = decode(file);
        src2 = decode(file2);
        setOrg(file, orgName, readExif);
    }

    // The source is the per-channel median of the three images.
    public void loadImageTriple(File file, File file2, File file3, String orgName, boolean readExif) {
        int[] a = decode(file), b = decode(file2), c = decode(file3);
        for (int i = 0; i < a.length; i++) {
            int p = 0xFF000000;
            for (int sh = 0; sh < 24; sh += 8) {
                int x = a[i] >> sh & 0xFF, y = b[i] >> sh & 0xFF, z = c[i] >> sh & 0xFF;
                p |= Math.max(Math.min(x, y), Math.min(Math.max(x, y), z)) << sh;
            }
            a[i] = p;
        }
        src = a;
        src2 = null;
        setOrg(file, orgName, readExif);
    }

    private int[] decode(File file) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        srcW = bmp.getWidth();
        srcH = bmp.getHeight();
        int[] px = new int[srcW * srcH];
        bmp.getPixels(px, 0, srcW, 0, 0, srcW, srcH);
        bmp.recycle();
        return px;
    }

    private void setOrg(File file, String orgName, boolean readExif) {
        this.orgPath = file;
        this.orgName = orgName;
        out = new int[srcW * srcH];
        if (readExif) {
            String xmp = readHead(file);
            level = mul(rot(0, 0, pose(xmp, "PoseRollDegrees")), rot(0, pose(xmp, "PosePitchDegrees"), 0));
            user = rot(0, 0, 0);
        }
    }

    // The XMP packet lies in an APP1 segment near the start of the file.
    private static String readHead(File file) {
        byte[] b = new byte[(int) Math.min(file.length(), 1 << 17)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static double pose(String xmp, String name) {
        Matcher m = Pattern.compile("GPano:" + name + "\\W+?(-?[0-9.]+)").matcher(xmp);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    public void setUserMatrix(float yaw, float pitch, float roll) {
        user = mul(user, rot(yaw, pitch, roll));
    }

    // Renders band id of maxId horizontal bands of the preview or of the full-size output.
    public void convert(int id, int maxId, boolean isThumb) {
        int w = isThumb ? THUMB_W : srcW, h = isThumb ? THUMB_H : srcH;
        int[] dst = isThumb ? thumb : out;
        double[] m = mul(level, user);
        for (int y = id * h / maxId; y < (id + 1) * h / maxId; y++) {
            double lat = Math.PI * (0.5 - (y + 0.5) / h), cosLat = Math.cos(lat), sinLat = Math.sin(lat);
            for (int x = 0; x < w; x++) {
                double lon = 2 * Math.PI * ((x + 0.5) / w - 0.5);
                double[] s = apply(m, new double[]{cosLat * Math.cos(lon), cosLat * Math.sin(lon), sinLat});
                int[] from = src;
                if (src2 != null) {
                    // Each direction comes from the image that shows it nearer its own horizon.
                    double[] s2 = apply(ORTHO, s);
                    if (Math.abs(s2[2]) < Math.abs(s[2])) {
                        s = s2;
                        from = src2;
                    }
                }
                dst[y * w + x] = sample(from, s);
            }
        }
    }

    // Bilinear lookup of a direction; the longitude wraps around.
    private int sample(int[] px, double[] s) {
        double u = (Math.atan2(s[1], s[0]) / (2 * Math.PI) + 0.5) * srcW - 0.5;
        double v = (0.5 - Math.asin(Math.max(-1, Math.min(1, s[2]))) / Math.PI) * srcH - 0.5;
        int x0 = (int) Math.floor(u), y0 = (int) Math.floor(v);
        double fx = u - x0, fy = v - y0;
        int xa = Math.floorMod(x0, srcW), xb = Math.floorMod(x0 + 1, srcW);
        int ya = Math.max(y0, 0) * srcW, yb = Math.min(y0 + 1, srcH - 1) * srcW;
        int p = 0xFF000000;
        for (int sh = 0; sh < 24; sh += 8) {
            double top = (px[ya + xa] >> sh & 0xFF) * (1 - fx) + (px[ya + xb] >> sh & 0xFF) * fx;
            double bottom = (px[yb + xa] >> sh & 0xFF) * (1 - fx) + (px[yb + xb] >> sh & 0xFF) * fx;
            p |= (int) Math.round(top * (1 - fy) + bottom * fy) << sh;
        }
        return p;
    }

    static double[] rot(double yaw, double pitch, double roll) {
        double a = Math.toRadians(yaw), b = Math.toRadians(pitch), c = Math.toRadians(roll);
        double[] rz = {Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a), 0, 0, 0, 1};
        double[] ry = {Math.cos(b), 0, Math.sin(b), 0, 1, 0, -Math.sin(b), 0, Math.cos(b)};
        double[] rx = {1, 0, 0, 0, Math.cos(c), -Math.sin(c), 0, Math.sin(c), Math.cos(c)};
        return mul(mul(rz, ry), rx);
    }

    private static double[] mul(double[] p, double[] q) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    r[3 * i + j] += p[3 * i + k] * q[3 * k + j];
        return r;
    }

    private static double[] apply(double[] m, double[] d) {
        return new double[]{
                m[0] * d[0] + m[1] * d[1] + m[2] * d[2],
                m[3] * d[0] + m[4] * d[1] + m[5] * d[2],
                m[6] * d[0] + m[7] * d[1] + m[8] * d[2]};
    }

    public Bitmap getThumbnailBitmap() {
        return Bitmap.createBitmap(thumb, THUMB_W, THUMB_H, Bitmap.Config.ARGB_8888);
    }

    public void saveConvertedImage(String path, int quality) {
        Bitmap bmp = Bitmap.createBitmap(out, srcW, srcH, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            bmp.recycle();
        }
    }

    // Frees the pixels; the level correction and the user rotation stay for the next image.
    public void close() {
        src = null;
        src2 = null;
        out = null;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgPrefixName() {
        int dot = orgName.lastIndexOf('.');
        return (dot > 0) ? orgName.substring(0, dot) : orgName;
    }

    public File getOrgPath() {
        return orgPath;
    }

    public int getOutputW() {
        return srcW;
    }

    public int getOutputH() {
        return srcH;
    }
}
