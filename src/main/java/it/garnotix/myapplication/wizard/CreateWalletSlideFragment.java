/*
 * Builds the single slide of the wallet-creation wizard from values saved in "myPreferences": the
 * user's first name, and a stored gender code that chooses between two versions of the welcome and
 * instruction strings.
 */
package it.garnotix.myapplication.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

import java.util.Objects;

public class CreateWalletSlideFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_tutorial_create_wallet, container, false);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // Null when no name was saved; the name view then shows no text.
        String firstName = sharedPreferences.getString("firstName", null);
        String gender = sharedPreferences.getString("user_gender", null);
        // Only the value "1" selects the female strings. Any other value, or a missing one,
        // selects the male strings; Objects.equals compares a null without throwing.
        final String welcome = Objects.equals(gender, "1") ? getContext().getString(R.string.tutorial_welcome_female) : getContext().getString(R.string.tutorial_welcome_male);
        final String instructions = Objects.equals(gender, "1") ? getContext().getString(R.string.tutorial_create_wallet_instructions_female) : getContext().getString(R.string.tutorial_create_wallet_instructions_male);

        AppCompatTextView txtWelcome = rootView.findViewById(R.id.tutorial_create_wallet_welcome);
        AppCompatTextView txtName = rootView.findViewById(R.id.tutorial_create_wallet_user_name);
        AppCompatTextView txtInstructions = rootView.findViewById(R.id.tutorial_create_wallet_instructions_text_view);

        txtWelcome.setText(welcome);
        txtName.setText(firstName);
        txtInstructions.setText(instructions);

        return rootView;
    }
}
