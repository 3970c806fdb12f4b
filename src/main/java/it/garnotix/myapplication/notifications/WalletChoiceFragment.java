/*
 * Shows a two-button dialog to choose which of two wallets receives a P2P recharge. onCreate reads
 * the recharge id, button labels and wallet ids from the arguments, and onCreateDialog builds one
 * button per wallet. A tap passes the chosen wallet id and the recharge id to the host activity's
 * redeemP2PBonusFor, then dismisses.
 */
package it.garnotix.myapplication.notifications;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.notifications.p2pbonus.P2PBonusRedeemer;

public class WalletChoiceFragment extends DialogFragment {

    private static final String LOG_TAG = "WalletChoiceFragment";
    private String tappedP2PRechargeId;
    private String[] selectableWalletsStrings;
    private String[] selectableWalletsIds;

    public WalletChoiceFragment() {
      // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments the dialog is dismissed and all three fields stay null.
      if (getArguments() == null) {
        dismiss();
        return;
      }

      this.tappedP2PRechargeId = getArguments().getString("P2P_TAPPED_RECHARGE_ID");
      this.selectableWalletsStrings = getArguments().getStringArray("P2P_SELECTABLE_WALLETS_STRINGS");
      this.selectableWalletsIds = getArguments().getStringArray("P2P_SELECTABLE_WALLETS_IDS");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AppCompatActivity parentActivity = (AppCompatActivity) getActivity();

      if (parentActivity == null) {
        Log.e(LOG_TAG, "Errore: parentActivity = null");
        dismiss();
        return null;
      }

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);
      // Inflated with a null root because the dialog view has no parent yet.
      View view = getActivity().getLayoutInflater().inflate(R.layout.wallet_choice_dialog, null);

      dialogBuilder.setView(view);

      AppCompatButton buttonWalletChoiceFirst = view.findViewById(R.id.wallet_choice_first_button);
      // Both arrays need at least two entries, with label i describing wallet id i; fewer entries
      // throw ArrayIndexOutOfBoundsException and a missing array throws NullPointerException.
      buttonWalletChoiceFirst.setText(selectableWalletsStrings[0]);
      buttonWalletChoiceFirst.setOnClickListener(new ChooseWalletListener(selectableWalletsIds[0]));

      AppCompatButton buttonWalletChoiceSecond = view.findViewById(R.id.wallet_choice_second_button);
      buttonWalletChoiceSecond.setText(selectableWalletsStrings[1]);
      buttonWalletChoiceSecond.setOnClickListener(new ChooseWalletListener(selectableWalletsIds[1]));


      return dialogBuilder.create();
    }

    private class ChooseWalletListener implements View.OnClickListener {

      private String walletId;

      ChooseWalletListener(String walletId) {
        this.walletId = walletId;
      }

      @Override
      public void onClick(View view) {

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // instanceof is false for null, so with no host, or a host that is not a P2PBonusRedeemer,
        // the tap does nothing and the dialog stays open.
        if (appCompatActivity instanceof P2PBonusRedeemer) {
          ((P2PBonusRedeemer) appCompatActivity).redeemP2PBonusFor(walletId, tappedP2PRechargeId);
          dismiss();
        }
      }
    }

}
