/*
 * Lets the user pick a message subject from a spinner and opens SendMsgToOperatorActivity for it,
 * passing the spinner position as the message type. The wallet list from the shared DBManager
 * gates the screen: with no wallets, a dialog explains this and closes the activity. The manager
 * is obtained in onCreate, used in onStart and closed in onDestroy.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

public class ChooseMessageTypeActivity extends ActivityWithDialogs {
    private DBManager dbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_message_type);
        final AppCompatSpinner messageTypeSpinner = findViewById(R.id.activity_choose_message_type_spinner);

        String[] messageSubjectStrings;
        // Index 0 is the placeholder and the subjects follow it, so the resource entry at index i
        // sits at position i + 1.
        messageSubjectStrings = Util.concatenate(new String[]{"- - -"}, getResources().getStringArray(R.array.message_subject));
        final ArrayAdapter<String> messageSubjectArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, messageSubjectStrings);
        messageSubjectArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageTypeSpinner.setAdapter(messageSubjectArrayAdapter);
        messageTypeSpinner.setOnItemSelectedListener(new MessageTypeSelectedListener());

        dbManager = DBManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, including returns from the message screen; pressing OK finishes
        // this activity.
        if (dbManager.getAllWallets().size() == 0) {
            showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), (dialog, which) -> finish());
        }
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private class MessageTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Android reports the initial selection of position 0 when the spinner is laid out, so
            // the placeholder must be ignored here; picking the second subject sends
            // TYPE_OF_MESSAGE 2.
            if (position != 0) {
                final Intent sendMsgActivityIntent = new Intent(ChooseMessageTypeActivity.this, SendMsgToOperatorActivity.class);
                sendMsgActivityIntent.putExtra("TYPE_OF_MESSAGE", position);
                ChooseMessageTypeActivity.this.startActivity(sendMsgActivityIntent);
                // Back to the placeholder, so picking the same subject again selects it anew.
                parent.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do here
        }
    }
}
