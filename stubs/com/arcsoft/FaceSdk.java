// Stand-in for the ArcSoft face SDK (not published in any registry), written for the calls this app makes.
package com.arcsoft;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** The work shared by the engines: the licence, face detection in NV21 frames, features and their similarity. */
public final class FaceSdk {
    /**
     * The licence. The engines refuse every key, as the SDK refuses keys it did not issue, unless this is set
     * before their Initial call. Only a test sets it; the app never does.
     */
    public static boolean licensed;

    /** Code of a refused key, or of a call on an engine whose key was refused. */
    public static final int REFUSED = 1;
    private static final int GRID = 16;

    private FaceSdk() {
    }

    public static Error result(boolean ok) {
        return new Error(ok ? 0 : REFUSED);
    }

    public static Error version(boolean on, Version version, String engine) {
        if (on) version.text = engine + " 1.0";
        return result(on);
    }

    /**
     * Each 4-connected region of skin-toned pixels (Cr 133..173, Cb 77..127, Y above 40) covering at least 1/200
     * of the frame is a face, its bounding box the face rect. Pixels are sampled every step px (about the longer
     * side / 160, even, at least 2); at most max faces, in the order their first cell is met row by row.
     */
    public static List<Rect> detect(byte[] nv21, int w, int h, int max) {
        int step = Math.max(2, Math.max(w, h) / 320 * 2), gw = w / step, gh = h / step;
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int x = gx * step, y = gy * step, c = w * h + (y >> 1) * w + (x & ~1);
                int luma = nv21[y * w + x] & 0xff, cr = nv21[c] & 0xff, cb = nv21[c + 1] & 0xff;
                skin[gy * gw + gx] = luma > 40 && cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
            }
        }
        List<Rect> faces = new ArrayList<>();
        int[] stack = new int[skin.length];
        for (int s = 0; s < skin.length && faces.size() < max; s++) {
            if (!skin[s]) continue;
            skin[s] = false;
            stack[0] = s;
            int n = 1, cells = 0, x0 = gw, y0 = gh, x1 = 0, y1 = 0;
            while (n > 0) {
                int p = stack[--n], px = p % gw, py = p / gw;
                cells++;
                x0 = Math.min(x0, px);
                y0 = Math.min(y0, py);
                x1 = Math.max(x1, px);
                y1 = Math.max(y1, py);
                int[] next = {px > 0 ? p - 1 : -1, px < gw - 1 ? p + 1 : -1, py > 0 ? p - gw : -1, py < gh - 1 ? p + gw : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q]) {
                        skin[q] = false;
                        stack[n++] = q;
                    }
                }
            }
            if (200L * cells * step * step >= (long) w * h) {
                faces.add(new Rect(x0 * step, y0 * step, Math.min(w, (x1 + 1) * step), Math.min(h, (y1 + 1) * step)));
            }
        }
        return faces;
    }

    /**
     * The mean luminance of a 16x16 grid over the middle two thirds of the face rect (inside the face oval), mean
     * removed and scaled so the largest value is 127.
     */
    public static byte[] feature(byte[] nv21, int w, Rect r) {
        int x0 = r.left + r.width() / 6, y0 = r.top + r.height() / 6;
        int iw = r.width() - 2 * (r.width() / 6), ih = r.height() - 2 * (r.height() / 6);
        float[] v = new float[GRID * GRID];
        float mean = 0, max = 0;
        for (int j = 0; j < GRID; j++) {
            int ya = y0 + j * ih / GRID, yb = Math.max(ya + 1, y0 + (j + 1) * ih / GRID);
            for (int i = 0; i < GRID; i++) {
                int xa = x0 + i * iw / GRID, xb = Math.max(xa + 1, x0 + (i + 1) * iw / GRID);
                long sum = 0;
                for (int y = ya; y < yb; y++) {
                    for (int x = xa; x < xb; x++) sum += nv21[y * w + x] & 0xff;
                }
                v[j * GRID + i] = sum / (float) ((yb - ya) * (xb - xa));
                mean += v[j * GRID + i] / v.length;
            }
        }
        for (int k = 0; k < v.length; k++) {
            v[k] -= mean;
            max = Math.max(max, Math.abs(v[k]));
        }
        byte[] f = new byte[v.length];
        for (int k = 0; k < v.length && max > 0; k++) f[k] = (byte) Math.round(v[k] * 127 / max);
        return f;
    }

    /** Cosine of two features clamped to [0, 1]; 0 when either is missing, flat or of another size. */
    public static float similarity(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) return 0;
        double ab = 0, aa = 0, bb = 0;
        for (int k = 0; k < a.length; k++) {
            ab += a[k] * b[k];
            aa += a[k] * a[k];
            bb += b[k] * b[k];
        }
        return aa == 0 || bb == 0 ? 0 : (float) Math.max(0, Math.min(1, ab / Math.sqrt(aa * bb)));
    }

    /** What an engine call returns. */
    public static class Error {
        private final int code;

        Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** Filled by an engine's GetVersion once its key was accepted. */
    public static class Version {
        private String text = "";

        @Override
        public String toString() {
            return text;
        }
    }

    /** A face found in a frame, or handed to the age and gender engines. */
    public static class Face {
        private final Rect rect;
        private final int degree;

        protected Face(Rect rect, int degree) {
            this.rect = rect;
            this.degree = degree;
        }

        public Rect getRect() {
            return rect;
        }

        public int getDegree() {
            return degree;
        }
    }
}
