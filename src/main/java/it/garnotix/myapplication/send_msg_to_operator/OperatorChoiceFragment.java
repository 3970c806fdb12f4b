package it.garnotix.myapplication.send_msg_to_operator;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

/**
 * Fragment relativo alla scelta dell'operatore a cui inviare il messaggio tra due
 * possibili.
 */
public class OperatorChoiceFragment extends DialogFragment {
    private static final String LOG_TAG = "OperatorChoiceFragment";

    /**
     * Parallel arrays: the name at index i labels the button that sends for the wallet at index i.
     * Both need at least two entries.
     */
    private String[] selectableOperatorsNamesStrings;
    private int[] selectableWalletsIds;

    /**
     * Metodo per indicare cosa fare alla partenza del Fragment di scelta
     * dell'operatore.
     * @param savedInstanceState Parametro necessario per il metodo della superclasse.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Senza argomenti il fragment non sa cosa mostrare, quindi viene chiuso.
        if (this.getArguments() == null) {
            dismiss();
            return;
        }
        // Either key may be missing, which leaves the field null and makes onCreateDialog fail on
        // the first index.
        selectableOperatorsNamesStrings = getArguments().getStringArray("SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS");
        selectableWalletsIds = getArguments().getIntArray("SEND_MSG_SELECTABLE_WALLETS_IDS");
    }

    /**
     * Metodo per impostare la finestra di dialogo.
     * @param savedInstanceState Bundle necessario per il metodo della superclasse.
     * @return Restituisce l'instanza della classe Dialog di Android.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (parentActivity == null) {
            Log.e(LOG_TAG, "Errore: parentActivity == null");
            dismiss();
            // Returning null from onCreateDialog is not a valid dialog, so this path relies on
            // dismiss having already ended the fragment.
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.operator_choice_dialog, null);
        builder.setView(dialogLayout);
        final AppCompatButton firstOperatorButton = dialogLayout.findViewById(R.id.operator_choice_first_button);
        // Only the first two operators are ever shown; extra entries are ignored.
        firstOperatorButton.setText(selectableOperatorsNamesStrings[0]);
        firstOperatorButton.setOnClickListener(new ChooseOperatorListener(selectableWalletsIds[0]));
        final AppCompatButton secondOperatorButton = dialogLayout.findViewById(R.id.operator_choice_second_button);
        secondOperatorButton.setText(selectableOperatorsNamesStrings[1]);
        secondOperatorButton.setOnClickListener(new ChooseOperatorListener(selectableWalletsIds[1]));
        return builder.create();
    }

    private class ChooseOperatorListener implements View.OnClickListener {
        private int walletId;

        ChooseOperatorListener(final int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            final AppCompatActivity parentActivity = (AppCompatActivity) OperatorChoiceFragment.this.getActivity();
            if (parentActivity instanceof MsgToOperatorSender) {
                // Dismissed before the callback so the dialog is gone before the activity starts
                // sending. Hosts that do not implement MsgToOperatorSender make the buttons do
                // nothing.
                OperatorChoiceFragment.this.dismiss();
                ((MsgToOperatorSender) parentActivity).sendMsgForWallet(walletId);
            }
        }
    }
}
