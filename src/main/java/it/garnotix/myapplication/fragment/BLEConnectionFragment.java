/*
 * Abstract base for the screen shown while a Bluetooth device is connected. It requires colour and
 * drawable lookups, credit display updates, a resettable countdown, a free-drinks badge refresh
 * and a back-button lock query.
 */
package it.garnotix.myapplication.fragment;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

public abstract class BLEConnectionFragment extends Fragment {

    public abstract int getUnresolvedColor();

    public abstract Drawable getUnclickedColorDrawable();

    public abstract Drawable getClickedColorDrawable();

    public abstract void setCreditWithFixedDefaultScaleFactor(int credit);

    public abstract void resetRemainingTime();

    public abstract void unlockUserInterfaceAndResetAll();

    public abstract void updateFreeDrinksBadge(String accessPacket);

    public abstract boolean backButtonIsLocked();
}
