package com.gallelia.famscanmedia;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Camera + microphone access and label printing for VideoTag.
 *
 * <p>This is the Android half of the {@code FamscanMedia} plugin. {@code requestCameraAccess()}
 * asks for the camera and microphone permissions together and reports which are held.
 *
 * <p>{@code printSheet()} draws the page of labels into a {@link PdfDocument} and hands the
 * resulting file to the system print service through a {@link PdfAdapter}.
 */
@CapacitorPlugin(
    name = "FamscanMedia",
    permissions = {
        @Permission(alias = FamscanMediaPlugin.CAMERA, strings = { Manifest.permission.CAMERA }),
        @Permission(alias = FamscanMediaPlugin.MICROPHONE, strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class FamscanMediaPlugin extends Plugin {

    static final String CAMERA = "camera";
    static final String MICROPHONE = "microphone";

    /**
     * The methods this build implements, as reported by {@link #features(PluginCall)}.
     */
    private static final List<String> IMPLEMENTED = Arrays.asList("features", "printSheet", "requestCameraAccess");

    @PluginMethod
    public void requestCameraAccess(PluginCall call) {
        // When both permissions are already held, the call resolves at once and no permission
        // prompt is shown.
        if (granted(CAMERA) && granted(MICROPHONE)) {
            resolveAccess(call);
            return;
        }
        // This asks for every alias declared on the plugin, camera and microphone together, and
        // the named callback receives the call once the user answers.
        requestAllPermissions(call, "cameraAccessResult");
    }

    @PermissionCallback
    private void cameraAccessResult(PluginCall call) {
        resolveAccess(call);
    }

    private boolean granted(String alias) {
        return getPermissionState(alias) == PermissionState.GRANTED;
    }

    private void resolveAccess(PluginCall call) {
        JSObject result = new JSObject();
        result.put("camera", granted(CAMERA));
        result.put("microphone", granted(MICROPHONE));
        // A caller can be granted one permission and denied the other; "granted" is true only when
        // both are held.
        result.put("granted", granted(CAMERA) && granted(MICROPHONE));
        call.resolve(result);
    }

    /**
     * The methods this build implements, so the web layer can check before calling one.
     */
    @PluginMethod
    public void features(PluginCall call) {
        JSObject result = new JSObject();
        result.put("methods", new JSArray(IMPLEMENTED));
        call.resolve(result);
    }

    /**
     * Prints a sheet of labels: renders them into a one-page PDF and hands it to the system
     * print service. Requires pageWidth, pageHeight and labels.
     */
    @PluginMethod
    public void printSheet(PluginCall call) {
        final Double pageWidth = call.getDouble("pageWidth");
        final Double pageHeight = call.getDouble("pageHeight");
        final JSArray labels = call.getArray("labels");
        // All three values are required because render() needs a page size and at least an array
        // to loop over. An empty labels array is accepted and produces a blank page.
        if (pageWidth == null || pageHeight == null || labels == null) {
            call.reject("pageWidth, pageHeight and labels are required");
            return;
        }

        final String jobName = call.getString("jobName", "VideoTag labels");

        final File file;
        try {
            file = render(pageWidth, pageHeight, labels);
        } catch (Exception e) {
            call.reject("Could not draw the labels: " + e.getMessage(), e);
            return;
        }

        // PrintManager.print() must be called on the UI thread, so only the drawing happens on the
        // plugin's calling thread.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    call.reject("Printing is not available on this device");
                    return;
                }
                PrintJob job = printManager.print(jobName, new PdfAdapter(jobName, file), attributesFor(pageWidth, pageHeight));
                // print() only queues the job, which the user or the printer may still cancel or fail.
                call.resolve(new JSObject().put("completed", job != null && job.isCompleted()));
            } catch (Exception e) {
                call.reject("Printing failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Draws each label's image at its given position into a one-page PDF in the cache
     * directory and returns the file it wrote to.
     */
    private File render(double pageWidth, double pageHeight, JSArray labels) throws Exception {
        PdfDocument document = new PdfDocument();
        // PdfDocument page sizes are whole points, so fractional sizes are rounded. For example,
        // 612.4 × 791.6 becomes 612 × 792.
        int width = (int) Math.round(pageWidth);
        int height = (int) Math.round(pageHeight);
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // A bitmap cannot be recycled while the document still holds the page showing it, so the
        // cover is kept until writeTo() has copied every pixel out.
        List<Bitmap> covers = new ArrayList<>();
        try {
            // Any label that is missing a field or has an unreadable image throws, and the whole
            // sheet is rejected. No partial PDF is returned.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.getJSONObject(i);

                Bitmap cover = decode(label.getString("image"));
                if (cover == null) {
                    throw new IOException("A label's image could not be read");
                }
                covers.add(cover);

                // The bitmap is scaled into the label's box. For example, x=10, y=20, width=100,
                // height=50 fills the rectangle (10,20)–(110,70) in page points.
                canvas.drawBitmap(cover, null,
                    new RectF(
                        (float) label.getDouble("x"), (float) label.getDouble("y"),
                        (float) (label.getDouble("x") + label.getDouble("width")),
                        (float) (label.getDouble("y") + label.getDouble("height"))),
                    paint);
            }
            document.finishPage(page);

            // The timestamp in the name keeps two print jobs from sharing a file, since
            // PdfAdapter.onFinish() deletes its own file when the job ends.
            File file = new File(getContext().getCacheDir(), "videotag-labels-" + System.currentTimeMillis() + ".pdf");
            try (OutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            return file;
        } finally {
            // The document is closed and the bitmaps are freed on both the success and the failure
            // path, so a bad label leaks neither.
            document.close();
            for (Bitmap cover : covers) {
                cover.recycle();
            }
        }
    }

    /**
     * Decodes a base64 image, dropping a data URL prefix up to the first comma if present.
     * Returns null when the bytes are not a readable image.
     */
    private static Bitmap decode(String dataUrl) {
        // Both "data:image/png;base64,AAAA" and the bare "AAAA" form are accepted. Base64.decode
        // throws IllegalArgumentException on malformed input, and printSheet reports that as a
        // drawing failure.
        int comma = dataUrl.indexOf(',');
        String encoded = comma == -1 ? dataUrl : dataUrl.substring(comma + 1);
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Print attributes for US Letter or A4 pages (in points, within 2 points). Any other size
     * returns null, leaving the media size to the print dialog.
     */
    private static PrintAttributes attributesFor(double pageWidth, double pageHeight) {
        PrintAttributes.MediaSize mediaSize = null;
        // Sizes are compared in points with a tolerance of 2, so a width of 610.5 still counts as
        // Letter (612). A4 is 595.276 × 841.89 points. The check is orientation-sensitive: a
        // landscape Letter page (792 × 612) matches neither size.
        if (near(pageWidth, 612) && near(pageHeight, 792)) {
            mediaSize = PrintAttributes.MediaSize.NA_LETTER;
        } else if (near(pageWidth, 595.276) && near(pageHeight, 841.89)) {
            mediaSize = PrintAttributes.MediaSize.ISO_A4;
        }
        if (mediaSize == null) {
            return null;
        }
        return new PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();
    }

    private static boolean near(double actual, double expected) {
        return Math.abs(actual - expected) < 2;
    }

    /**
     * Streams an already rendered one-page PDF file to the print service and deletes the
     * file when the job finishes.
     */
    private static class PdfAdapter extends PrintDocumentAdapter {

        private final String jobName;
        private final File file;

        PdfAdapter(String jobName, File file) {
            this.jobName = jobName;
            this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            // The print framework can cancel a layout before it runs; reporting the cancellation
            // is required to finish the callback.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
            // The content is fixed at one page, so the layout is reported as changed only when the
            // attributes differ from the previous pass.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // A read() result of -1 ends the copy. Cancellation is checked between chunks, so
                // a cancelled job stops within about 16 KB of output.
                while ((count = in.read(buffer)) > 0) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    out.write(buffer, 0, count);
                }
                // The whole file is always written, whatever page range was requested, because the
                // document has only one page.
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }

        @Override
        public void onFinish() {
            // A file that cannot be deleted now is removed at JVM exit instead, so the cache does
            // not keep old sheets indefinitely.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }
}
