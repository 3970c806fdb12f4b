/*
 * Inflates the fifth welcome slide, which the adapter also returns for any position beyond the
 * fourth; the pager attaches the view itself.
 */
package it.garnotix.myapplication.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

public class WelcomeSlideFragment5 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tutorial_slide_5, container, false);
    }
}
