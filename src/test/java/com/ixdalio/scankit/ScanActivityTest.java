/*
 * Tests the scanner activity by feeding it synthetic camera preview frames. frame draws a QR code
 * of a text into the luma part of an NV21 buffer sized to the camera's preview. scan opens the
 * scanner and first shows it a blank white frame, which must not end the scan, and then the code
 * frame. Other tests use scan to drive the app's scan routing. The test here registers a ScanKit
 * result callback and checks that the decoded text reaches it and that the scanner finishes.
 */
package com.ixdalio.scankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** An NV21 camera frame of the camera's preview size showing a QR code of the text. */
    @SuppressWarnings("deprecation")
    public static byte[] frame(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded at the full preview size, so each frame pixel takes one module value
        // and no scaling is needed.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // For a 640x480 preview that is 307200 + 153600 = 460800 bytes. The chroma part is left at
        // zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: dark modules become 0 and light ones 255, as
                // (byte) -1.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** Opens the scanner and shows its camera the QR code of the text; returns the scanner. */
    @SuppressWarnings("deprecation")
    public static ScanActivity scan(android.content.Intent intent, String text) throws WriterException {
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        Camera camera = Camera.open();
        // The blank frame has the same length as a real one and is all white luma. The scanner
        // must stay open after it, which shows that a frame holding no code gives no result.
        byte[] blank = new byte[frame(camera, text).length];
        java.util.Arrays.fill(blank, (byte) 255);
        scanner.onPreviewFrame(blank, camera);
        assertFalse(scanner.isFinishing());
        scanner.onPreviewFrame(frame(camera, text), camera);
        camera.release();
        return scanner;
    }

    @Test
    public void decodesAQrCodeFromACameraFrameAndHandsItOn() throws Exception {
        String[] got = new String[1];
        // The callback stores the decoded text in a one-element array, so the lambda can write it.
        ScanKit.INSTANCE.setScanResult(result -> got[0] = result);
        ScanActivity scanner = scan(new android.content.Intent(), "培训签到 2026");
        assertTrue(scanner.isFinishing());
        assertEquals("培训签到 2026", got[0]);
    }
}
