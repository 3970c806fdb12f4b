/*
 * Builds the single slide shown after a wallet is created. It fills in the user's first name from
 * "myPreferences" and, when the adapter passed one, the merchant name from the fragment arguments.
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

public class WalletCreatedSlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_tutorial_wallet_created, container, false);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String firstName = sharedPreferences.getString("firstName", null);
        AppCompatTextView txtName = rootView.findViewById(R.id.tutorial_wallet_created_user_name);

        txtName.setText(firstName);

        // Merchant
        AppCompatTextView txtMerchant = rootView.findViewById(R.id.tutorial_wallet_created_merchant_view);
        // Arguments are only set when a merchant name was given
        Bundle arguments = getArguments();
        String merchant = arguments != null ? arguments.getString("merchantName") : null;
        // The merchant view may be missing from the layout and the name may be absent; in either
        // case nothing is set and the view keeps its layout text.
        if (txtMerchant != null && merchant != null)
            txtMerchant.setText(merchant);

        return rootView;
    }
}
