/*
 * Compares a raw byte file with the pixel indices of an ILBM image to find which bit transform
 * turns each byte into the image's 5-bit colour index. Up to five 64 by 64 tiles are sampled into
 * a histogram of byte value against image index; for each byte seen it prints the majority index
 * and its share, then the overall agreement of byte >> 3 and the scores of four candidate
 * transforms. The raw file holds each tile as 4160 bytes: 64 runs of 65 bytes, one per column, the
 * first 64 of which are that column's pixels.
 */
package citadel.tools;

import citadel.core.Io;
import citadel.core.VirReader;

import java.io.File;

/**
 * Empirically test the maps-pixel → planar-index mapping hypotheses against
 * the pixel indices of an IFF image. If the palette index is the planar
 * colour field, then per virtual byte V the true index I is constant;
 * the correct mapping maximises per-byte agreement.
 */
public final class ProbeMapping {
    public static void main(String[] args) throws Exception {
        byte[] vir = Io.readAll(new File(args[0]));
        IffReader iff = IffReader.load(new File(args[1]));
        System.out.printf("iff %dx%d, %d planes%n", iff.width, iff.height, iff.planes);

        // hist[V][I] over the first tiles (at most 5)
        int[][] hist = new int[256][32];
        // Tiles lie side by side horizontally in the image, so only whole 64-pixel widths count:
        // width 200 allows 3 tiles.
        int tiles = Math.min(5, iff.width / 64);
        for (int t = 0; t < tiles; t++) {
            int base = t * VirReader.TILE;
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) {
                // Column-major addressing: pixel (x, y) of tile t is at t * 4160 + x * 65 + y.
                int v = vir[base + x * VirReader.STRIDE + y] & 0xFF;
                // Only the low 5 bits of the image index are used, matching the 32 columns of
                // hist.
                int i = iff.indices[y * iff.width + t * 64 + x] & 0x1F;
                hist[v][i]++;
            }
        }

        // Per-byte majority index and the plain (V>>3) agreement.
        System.out.println("virByte  byte>>3  bestIffIndex  agreement  samples");
        int agreeShift = 0, agreeTotal = 0;
        for (int v = 0; v < 256; v++) {
            int total = 0, best = -1, bestN = 0;
            // The strict > keeps the lowest index when two indices tie for the majority.
            for (int i = 0; i < 32; i++) { total += hist[v][i]; if (hist[v][i] > bestN) { bestN = hist[v][i]; best = i; } }
            if (total == 0) continue;
            System.out.printf("%5d   %5d    %10d   %6.1f%%   %d%n", v, v >>> 3, best, 100.0 * bestN / total, total);
            // This counts the pixels whose image index equals byte >>> 3, the same score check
            // later reports for byte>>3.
            agreeShift += hist[v][(v >>> 3) & 31];
            agreeTotal += total;
        }
        System.out.printf("%nplain (byte>>3) agreement over %d pixels: %.2f%%%n", agreeTotal, 100.0 * agreeShift / agreeTotal);

        // Score candidate transforms by the number of pixels they map exactly onto the
        // expected index (sum over bytes of hist[v][transform(v)]).
        check("byte>>3", hist, v -> v >>> 3);
        check("reverse5(byte>>3)", hist, v -> {
            int b = (v >>> 3) & 31, r = 0;
            // Reverses the five bits of byte >> 3: b = 1 (00001) becomes 16 (10000).
            for (int i = 0; i < 5; i++) r = (r << 1) | ((b >> i) & 1);
            return r;
        });
        check("byte&31", hist, v -> v & 31);
        check("reverse8(byte)&31", hist, v -> {
            // Reverses all eight bits and keeps the low five: v = 1 becomes 128, and 128 & 31 is
            // 0.
            int r = 0; for (int i = 0; i < 8; i++) r = (r << 1) | ((v >> i) & 1); return r & 31;
        });
    }

    interface Transform { int apply(int v); }

    private static void check(String name, int[][] hist, Transform t) {
        int hit = 0, total = 0;
        for (int v = 0; v < 256; v++)
            for (int i = 0; i < 32; i++) { total += hist[v][i]; if (hist[v][i] > 0 && t.apply(v) == i) hit += hist[v][i]; }
        // Math.max(1, total) keeps an empty histogram from dividing by zero, which then prints
        // 0.00%.
        System.out.printf("%-22s : %.2f%%%n", name, 100.0 * hit / Math.max(1, total));
    }
}
