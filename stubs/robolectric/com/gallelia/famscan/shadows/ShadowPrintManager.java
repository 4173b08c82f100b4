// Stand-in for Android's print service, whose PrintManager prints nothing under Robolectric: print drives
// the adapter as the print spooler does and returns each job queued, keeping it for a test to read.
package com.gallelia.famscan.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** A finished job: its name, the attributes it was given (null for none) and the PDF it wrote. */
    public record Job(String name, PrintAttributes attributes, File pdf) {}

    public final List<Job> jobs = new ArrayList<>();

    private final Map<PrintJobId, PrintJobInfo> queue = new HashMap<>();

    @RealObject private PrintManager manager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        try {
            Job job = new Job(printJobName, attributes, File.createTempFile("print-job", ".pdf"));
            job.pdf().deleteOnExit();
            // Null attributes are laid out as A4 here, whereas on Android the print dialog and the
            // printer choose.
            PrintAttributes layout = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            // The adapter runs to completion inside print here, whereas on Android the print
            // spooler drives it later, after print has returned.
            adapter.onStart();
            adapter.onLayout(null, layout, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try (ParcelFileDescriptor out = ParcelFileDescriptor.open(job.pdf(), ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                        adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {});
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }, new Bundle());
            adapter.onFinish();
            jobs.add(job);
            PrintJobInfo info = new PrintJobInfo();
            info.setId(new PrintJobId());
            // The job stays queued and never reaches the completed or failed state that a real job
            // does.
            info.setState(PrintJobInfo.STATE_QUEUED);
            queue.put(info.getId(), info);
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return queue.get(id);
    }
}
