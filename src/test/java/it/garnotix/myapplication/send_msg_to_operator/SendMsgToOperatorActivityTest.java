/*
 * Drives the operator-message flow end to end under Robolectric: MainActivity's drawer click opens
 * the subject chooser, the chosen subject opens the form, and the form's send button posts to the
 * BackendStandIn server. The test first presses send with only a body, so the form must send
 * nothing and move focus to the title. It then answers one gallery pick with no data before
 * handing back a real PNG. Finally it checks the success toast and the single message the server
 * kept, field by field.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J30: drawer item 5, a subject, then title, text and a gallery image reach E17; an empty title sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgToOperatorActivityTest {

    /**
     * Firebase keeps its default app in static state, and initializeApp refuses a second default
     * app, so it is cleared after each test.
     */
    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void messageWithImageReachesTheOperatorAndAnEmptyTitleIsRefused() throws Exception {
        // The server user, its wallet, a local wallet row at balance 0 and the stored login are
        // all prepared before MainActivity is created.
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("mia@example.com");
        int wallet = backend.wallet(token);
        BackendStandIn.db().insertWallet(BackendStandIn.localWallet(wallet, 0));
        BackendStandIn.prefs(token, "mia@example.com");
        Screens.online();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        // Drawer index 5 must open ChooseMessageTypeActivity; Screens.next takes the screen that
        // main started as that class.
        main.onClick(5);
        ChooseMessageTypeActivity subjects = Screens.next(main, ChooseMessageTypeActivity.class);
        ((Spinner) subjects.findViewById(R.id.activity_choose_message_type_spinner)).setSelection(2);
        // setSelection only posts the spinner's callback, and idling the main looper runs it so
        // the chooser starts the form; position 2 shows up later as the message's type 2.
        ShadowLooper.idleMainLooper();
        SendMsgToOperatorActivity form = Screens.next(subjects, SendMsgToOperatorActivity.class);

        ((EditText) form.findViewById(R.id.send_msg_to_operator_body_edit_text)).setText("No coffee");
        // The title is still empty here, so this click must post nothing; the focus check and the
        // final count of exactly one message prove it.
        form.findViewById(R.id.send_msg_to_operator_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.findViewById(R.id.send_msg_to_operator_title_edit_text).hasFocus());

        // A gallery app that answers OK with no result is ignored; the next one hands back a picture.
        form.findViewById(R.id.send_msg_to_operator_pick_from_gallery_button).performClick();
        // An OK result with null data must leave the form without an attachment and without
        // failing.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A real 40x30 PNG is written to the cache dir so the form can read it through a file URI;
        // attachmentLength is positive only if those bytes were sent.
        File picture = new File(form.getCacheDir(), "fault.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.send_msg_to_operator_pick_from_gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result is matched to the same intent the form started, so it reaches the request the
        // second click made.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ((EditText) form.findViewById(R.id.send_msg_to_operator_title_edit_text)).setText("SN-7");
        form.findViewById(R.id.send_msg_to_operator_button).performClick();
        // The send finishes asynchronously, so the test waits for a toast instead of idling once.
        BackendStandIn.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(form.getString(R.string.send_msg_to_operator_success), ShadowToast.getTextOfLatestToast());
        JsonArray messages = backend.server.user("mia@example.com").getAsJsonArray("messages");
        assertEquals(1, messages.size());
        JsonObject message = messages.get(0).getAsJsonObject();
        assertEquals("SN-7", message.get("title").getAsString());
        assertEquals("No coffee", message.get("description").getAsString());
        assertEquals(2, message.get("type").getAsInt());
        assertTrue(message.get("attachmentLength").getAsInt() > 0);
    }
}
