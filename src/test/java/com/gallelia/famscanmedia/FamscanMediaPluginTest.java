/*
 * Calls the FamscanMedia plugin through the bridge as the web layer does, and checks its method
 * list, its camera and microphone permission answers and the output of printSheet. Print jobs are
 * read back from ShadowPrintManager, which keeps each job's attributes and the PDF it wrote, so a
 * test reopens that PDF with PDFBox to check the page size and sample rendered pixel colours.
 */
package com.gallelia.famscanmedia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.print.PrintAttributes.MediaSize;
import android.util.Base64;

import com.gallelia.famscan.MainActivity;
import com.gallelia.famscan.shadows.ShadowPrintManager;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class FamscanMediaPluginTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The jobs list gains one entry for each print that reaches the print service, so its size
     * shows whether printSheet got that far.
     */
    private final ShadowPrintManager printer = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
    private JSObject result;
    /**
     * A completed call sets exactly one of these two; both stay null while a call waits on a
     * permission answer.
     */
    private String error;

    /** Calls a FamscanMedia method through the bridge, as the web layer does. */
    private void call(String method, JSObject data) {
        // These are cleared first so that an earlier call's outcome cannot satisfy a later
        // assertion, such as the null result checked while permissions are pending.
        result = null;
        error = null;
        activity.getBridge().callPluginMethod("FamscanMedia", method, new PluginCall(data, (r, e) -> {
            result = r;
            error = e;
        }));
    }

    @Test
    public void featuresListsTheImplementedMethods() {
        call("features", new JSObject());
        // The result is compared as a string, so both the key order and the method order are part
        // of what is checked.
        assertEquals("{\"methods\":[\"features\",\"printSheet\",\"requestCameraAccess\"]}", result.toString());
    }

    @Test
    public void cameraAccessResolvesAtOnceWhenBothPermissionsAreHeld() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        call("requestCameraAccess", new JSObject());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("{\"camera\":true,\"microphone\":true,\"granted\":true}", result.toString());
    }

    @Test
    public void cameraAccessAsksForBothAndReportsEachAnswer() {
        call("requestCameraAccess", new JSObject());
        assertNull(result);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { CAMERA, RECORD_AUDIO }, request.requestedPermissions);

        // The stub bridge passes plugins only the request code, not grantResults, so the camera
        // grant must be made here for the plugin to see it when it re-checks. The microphone stays
        // refused, so granted is false.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PERMISSION_GRANTED, PERMISSION_DENIED });
        assertEquals("{\"camera\":true,\"microphone\":false,\"granted\":false}", result.toString());
    }

    @Test
    public void printSheetPrintsEachLabelInItsBox() throws Exception {
        // The page is 612 by 792, with one label given as a data URL and one as bare base64, so
        // both image forms are exercised.
        call("printSheet", sheet(612, 792,
            label("data:image/png;base64," + png(Color.RED), 10, 20, 100, 50),
            label(png(Color.BLUE), 300, 400, 80, 80)));
        assertEquals("{\"completed\":false}", result.toString());

        assertEquals(1, printer.jobs.size());
        try (PDDocument pdf = Loader.loadPDF(printer.jobs.get(0).pdf())) {
            assertEquals(1, pdf.getNumberOfPages());
            PDRectangle size = pdf.getPage(0).getMediaBox();
            assertEquals(612, size.getWidth(), 0);
            assertEquals(792, size.getHeight(), 0);
            // PDFBox renders at 72 dpi by default, one pixel per point. So (60, 45) is the centre
            // of the red box spanning x 10 to 110 and y 20 to 70, (340, 440) is the blue box's
            // centre, and (200, 45) lies between them.
            BufferedImage page = new PDFRenderer(pdf).renderImage(0);
            assertEquals(Color.RED, page.getRGB(60, 45));
            assertEquals(Color.BLUE, page.getRGB(340, 440));
            assertEquals(Color.WHITE, page.getRGB(200, 45));
        }
        // An empty cache directory shows that printSheet leaves no files behind there.
        assertArrayEquals(new String[0], activity.getCacheDir().list());
    }

    @Test
    public void printSheetRejectsMissingValuesAndUnreadableImages() throws Exception {
        JSObject noLabels = new JSObject();
        noLabels.put("pageWidth", 612);
        noLabels.put("pageHeight", 792);
        call("printSheet", noLabels);
        assertEquals("pageWidth, pageHeight and labels are required", error);

        // This is valid base64 whose bytes are not an image, so decoding succeeds but drawing
        // fails, and neither failed call may reach the print service.
        call("printSheet", sheet(612, 792, label(Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP), 0, 0, 10, 10)));
        assertTrue(error, error.startsWith("Could not draw the labels"));
        assertEquals(0, printer.jobs.size());
    }

    @Test
    public void printSheetMatchesLetterAndA4ByPageSize() throws Exception {
        // Letter is 612 by 792 points, so 610.5 shows there is some tolerance in the match.
        // 595.276 by 841.89 is A4. The swapped Letter size matches neither and is printed with
        // null attributes.
        call("printSheet", sheet(610.5, 792));
        call("printSheet", sheet(595.276, 841.89));
        call("printSheet", sheet(792, 612));
        assertEquals(MediaSize.NA_LETTER, printer.jobs.get(0).attributes().getMediaSize());
        assertEquals(MediaSize.ISO_A4, printer.jobs.get(1).attributes().getMediaSize());
        assertNull(printer.jobs.get(2).attributes());
    }

    private static JSObject sheet(double width, double height, JSONObject... labels) throws Exception {
        JSObject data = new JSObject();
        data.put("pageWidth", width);
        data.put("pageHeight", height);
        return data.put("labels", new JSArray(Arrays.asList(labels)));
    }

    private static JSONObject label(String image, int x, int y, int width, int height) throws Exception {
        return new JSONObject().put("image", image).put("x", x).put("y", y).put("width", width).put("height", height);
    }

    /**
     * Builds an 8 by 8 PNG filled with one colour and encodes it as base64 without line breaks.
     */
    private static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
