/*
 * Stand-in for the phone's camera with Play services' barcode detection, used by tests; not the real device.
 */
package stubs.device;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;

/**
 * Under Robolectric the BarcodeDetector is never operational and no camera frames arrive. show()
 * plays the camera seeing a QR code: it hands the processor the app set on its detector one
 * detection holding a Barcode with that text, as the detector does for a decoded frame.
 */
public final class QrScanner {

    private QrScanner() {
    }

    @SuppressWarnings("unchecked")
    public static void show(Detector<Barcode> detector, String text) throws Exception {
        Detector.Processor<Barcode> processor = null;
        for (Field field : Detector.class.getDeclaredFields())
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                processor = (Detector.Processor<Barcode>) field.get(detector);
            }
        if (processor == null)
            throw new IllegalStateException("no processor set on the detector");
        // Unlike the real detector's result, this Barcode has no corner points or bounding box.
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }
}
