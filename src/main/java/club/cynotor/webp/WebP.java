package club.cynotor.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes animated WebP files (RIFF "WEBP" with VP8X, ANIM and one ANMF chunk per frame). Each
 * frame is decoded from its image file and stored as lossless VP8L in its simplest form: no
 * transforms, no colour cache, one prefix code group whose literal codes are all 8 bits long.
 */
public class WebP {
    /** Display time of each frame; the frames are captured 50 ms apart. */
    public static final int FRAME_DURATION_MS = 50;

    /**
     * Encodes the images at framePaths, in order, into an animation written to outputPath that
     * loops forever. Returns 0 on success, -1 with no frames, -2 when a frame cannot be decoded,
     * -3 when the output cannot be written.
     */
    public static int encodeAnimation(List<String> framePaths, String outputPath) {
        if (framePaths == null || framePaths.isEmpty()) return -1;
        List<byte[]> frames = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        int canvasWidth = 0, canvasHeight = 0;
        boolean alpha = false;
        for (String path : framePaths) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null || bitmap.getWidth() < 1 || bitmap.getHeight() < 1
                    || bitmap.getWidth() > 16384 || bitmap.getHeight() > 16384) return -2;
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            bitmap.recycle();
            boolean frameAlpha = false;
            for (int p : argb) {
                if ((p >>> 24) != 0xff) {
                    frameAlpha = true;
                    break;
                }
            }
            alpha |= frameAlpha;
            frames.add(encodeLossless(argb, w, h, frameAlpha));
            sizes.add(new int[]{w, h});
            canvasWidth = Math.max(canvasWidth, w);
            canvasHeight = Math.max(canvasHeight, h);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('W');
        body.write('E');
        body.write('B');
        body.write('P');
        // VP8X: animation flag (0x02), alpha flag (0x10), canvas size minus one.
        byte[] vp8x = new byte[10];
        vp8x[0] = (byte) (0x02 | (alpha ? 0x10 : 0));
        put24(vp8x, 4, canvasWidth - 1);
        put24(vp8x, 7, canvasHeight - 1);
        writeChunk(body, "VP8X", vp8x);
        // ANIM: background colour (B, G, R, A) and loop count 0 = forever.
        writeChunk(body, "ANIM", new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0});
        for (int i = 0; i < frames.size(); i++) {
            byte[] vp8l = frames.get(i);
            ByteArrayOutputStream anmf = new ByteArrayOutputStream();
            byte[] header = new byte[16];
            // Offset 0, 0; size minus one; duration; flags: no blending, no disposal.
            put24(header, 6, sizes.get(i)[0] - 1);
            put24(header, 9, sizes.get(i)[1] - 1);
            put24(header, 12, FRAME_DURATION_MS);
            header[15] = 0x02;
            anmf.write(header, 0, header.length);
            writeChunk(anmf, "VP8L", vp8l);
            writeChunk(body, "ANMF", anmf.toByteArray());
        }

        byte[] data = body.toByteArray();
        try (OutputStream out = new FileOutputStream(outputPath)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            byte[] size = new byte[4];
            put32(size, 0, data.length);
            out.write(size);
            out.write(data);
        } catch (IOException e) {
            return -3;
        }
        return 0;
    }

    private static void writeChunk(ByteArrayOutputStream out, String fourcc, byte[] payload) {
        for (int i = 0; i < 4; i++) out.write(fourcc.charAt(i));
        byte[] size = new byte[4];
        put32(size, 0, payload.length);
        out.write(size, 0, 4);
        out.write(payload, 0, payload.length);
        if ((payload.length & 1) != 0) out.write(0);
    }

    private static void put24(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
    }

    private static void put32(byte[] b, int off, int v) {
        put24(b, off, v);
        b[off + 3] = (byte) (v >> 24);
    }

    /** The VP8L bitstream (signature, header, image data) of one ARGB image. */
    static byte[] encodeLossless(int[] argb, int width, int height, boolean alpha) {
        BitWriter w = new BitWriter();
        w.write(0x2f, 8);
        w.write(width - 1, 14);
        w.write(height - 1, 14);
        w.write(alpha ? 1 : 0, 1);
        w.write(0, 3); // version
        w.write(0, 1); // no transform
        w.write(0, 1); // no colour cache
        w.write(0, 1); // no meta prefix codes: one group for the whole image
        writeLiteralCode(w, 280); // green (256 literals, 24 length codes unused)
        writeLiteralCode(w, 256); // red
        writeLiteralCode(w, 256); // blue
        writeLiteralCode(w, 256); // alpha
        // distance: a simple code with the one symbol 0 (never read, no backward references)
        w.write(1, 1);
        w.write(0, 1);
        w.write(0, 1);
        w.write(0, 1);
        for (int p : argb) {
            writeCode8(w, (p >> 8) & 0xff);
            writeCode8(w, (p >> 16) & 0xff);
            writeCode8(w, p & 0xff);
            writeCode8(w, (p >>> 24) & 0xff);
        }
        return w.toByteArray();
    }

    /**
     * A normal prefix code giving symbols 0..255 length 8 and the rest of the alphabet length 0.
     * The code-length code has two symbols, 0 and 8, one bit each (canonical: 0 -> "0", 8 -> "1").
     */
    private static void writeLiteralCode(BitWriter w, int alphabetSize) {
        w.write(0, 1); // normal code
        // Lengths are sent in the order 17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8: twelve entries.
        w.write(12 - 4, 4);
        int[] order = {17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8};
        for (int symbol : order) {
            w.write(symbol == 0 || symbol == 8 ? 1 : 0, 3);
        }
        w.write(0, 1); // max_symbol = alphabet size
        for (int i = 0; i < alphabetSize; i++) {
            w.write(i < 256 ? 1 : 0, 1);
        }
    }

    /** With 256 codes of length 8, symbol v has code v, sent from its most significant bit. */
    private static void writeCode8(BitWriter w, int v) {
        w.write(Integer.reverse(v) >>> 24, 8);
    }

    /** Packs bits from the least significant end of each byte, as VP8L reads them. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private long bits;
        private int count;

        void write(int value, int n) {
            bits |= ((long) value & ((1L << n) - 1)) << count;
            count += n;
            while (count >= 8) {
                out.write((int) (bits & 0xff));
                bits >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray() {
            if (count > 0) {
                out.write((int) (bits & 0xff));
                bits = 0;
                count = 0;
            }
            return out.toByteArray();
        }
    }
}
