package it.garnotix.myapplication.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import it.garnotix.myapplication.R;

/**
 * Shows the app's toasts. A call from a background thread is moved to the main thread.
 */
public class ToastManager {
    /**
     * The last toast of showNonOverlappingCustomToast, cancelled before the next one is shown.
     */
    private Toast currentToast = null;

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void showCustomToast(int messageResId, Context context) {
        showCustomToast(context.getString(messageResId), context);
    }

    public static void showCustomToast(String message, Context context) {
        runOnMainThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static void showCenteredCustomToast(int messageResId, Context context) {
        showCenteredCustomToast(context.getString(messageResId), context);
    }

    public static void showCenteredCustomToast(String message, Context context) {
        runOnMainThread(() -> {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    /**
     * White text on a rounded box of the given colour (a colour value, not a resource id).
     */
    public static void showColouredToast(int colour, String message, Context context, boolean longDuration) {
        runOnMainThread(() -> {
            TextView textView = new TextView(context);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setText(message);
            GradientDrawable background = new GradientDrawable();
            background.setColor(colour);
            background.setCornerRadius(padding);
            textView.setBackground(background);

            Toast toast = new Toast(context);
            toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(textView);
            toast.show();
        });
    }

    public static void showCustomToastForUnexpectedException(String logTag, Context context) {
        Log.e(logTag, "Errore: eccezione imprevista");
        showCustomToast(R.string.unexpected_error, context);
    }

    /**
     * A new toast replaces the one still showing instead of queueing after it.
     */
    public void showNonOverlappingCustomToast(int messageResId, Context context) {
        String message = context.getString(messageResId);
        runOnMainThread(() -> {
            if (currentToast != null)
                currentToast.cancel();
            currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            currentToast.show();
        });
    }
}
