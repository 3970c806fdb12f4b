/*
 * Inflates the fourth static welcome slide with no data binding; attachToRoot is false because the
 * pager adds the returned view itself.
 */
package it.garnotix.myapplication.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

public class WelcomeSlideFragment4 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tutorial_slide_4, container, false);
    }
}
