/*
 * Registration screen: it collects name, surname, email, the password twice, birth date and
 * gender, checks them locally and sends them to the server in a background task. One receiver,
 * registered in onCreate and removed in onDestroy, handles two broadcasts. "dateSelected" from
 * DatePickerFragment fills the date field and birthDate. "registration" from UserRegisterTask
 * carries the HTTP status and body, which are parsed into a RegisterResponseDTO to choose the
 * dialog or toast shown. The register button starts a request only while both consent checkboxes
 * are ticked, and validation stops at the first field that fails.
 */
package it.garnotix.myapplication.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RegisterResponseDTO;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;

import java.util.Calendar;
import java.util.Date;

import static java.net.HttpURLConnection.HTTP_OK;

public class RegisterActivity extends ActivityWithDialogs implements DatePickerFragment.DatePickerFragmentObserver {

    private static final String LOG_TAG = "RegisterActivity";

    private AppCompatEditText emailEditText;
    private AppCompatEditText firstNameEditText;
    private AppCompatEditText surnameEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatEditText repeatPasswordEditText;
    private AppCompatEditText dateEditText;
    private AppCompatSpinner spinnerGender;
    private AppCompatCheckBox privacyPolicyCheckbox;
    private AppCompatCheckBox dataTreatmentCheckBox;
    private AppCompatButton btnRegister;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Set only by the "dateSelected" broadcast, to the chosen day at 00:00. Validation treats null
     * as no date chosen, whatever the text field shows.
     */
    private Date birthDate = null;

    /**
     * Handles both the date and the registration broadcasts; it is registered as not exported, so
     * only this app's own broadcasts reach it.
     */
    private final BroadcastReceiver registerReceiver = new RegisterActivityBroadcastReceiver();
    /**
     * Static, so one filter built on first use is shared by every instance of this activity.
     */
    private static IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Registered before any view setup, so the receiver exists before the date picker or the
        // registration task can broadcast; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, registerReceiver, getMyFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        emailEditText = findViewById(R.id.email);

        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        passwordEditText = findViewById(R.id.password);
        repeatPasswordEditText = findViewById(R.id.repeatPassword);
        firstNameEditText = findViewById(R.id.firstname);
        surnameEditText = findViewById(R.id.surname);
        dateEditText = findViewById(R.id.activity_register_txtDate);

        FormUtil.AlphanumericInputFilter alphanumericFilter = new FormUtil.AlphanumericInputFilter();
        FormUtil.AlphanumericInputFilterWithSpace alphanumericInputFilterWithSpace = new FormUtil.AlphanumericInputFilterWithSpace();
        FormUtil.EmailInputFilter emailInputFilter = new FormUtil.EmailInputFilter();
        FormUtil.NoInputFilter noInputFilter = new FormUtil.NoInputFilter();

        // Each setFilters call replaces the field's filter array instead of adding to it.
        passwordEditText.setFilters(new InputFilter[]{alphanumericFilter});
        repeatPasswordEditText.setFilters(new InputFilter[]{alphanumericFilter});
        firstNameEditText.setFilters(new InputFilter[]{alphanumericInputFilterWithSpace});
        surnameEditText.setFilters(new InputFilter[]{alphanumericInputFilterWithSpace});
        emailEditText.setFilters(new InputFilter[]{emailInputFilter});
        // TYPE_NULL keeps the soft keyboard from typing here, so the field's text comes from the
        // picker broadcast. enableDateInput and disableDateInput swap this filter for
        // AllInputFilter while the picker is open and back again when it detaches.
        dateEditText.setInputType(InputType.TYPE_NULL);
        dateEditText.setFilters(new InputFilter[]{noInputFilter});

        // Masking is controlled by a boolean resource. The input type is set together with the
        // transformation so the keyboard also treats both fields as passwords.
        if (getResources().getBoolean(R.bool.hide_password)) {
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            repeatPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            repeatPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Focus and click both open the picker: focus covers moving into the field, and click
        // covers tapping it again once it already has focus.
        dateEditText.setOnFocusChangeListener(new OnDateEditTextFocusChangeListener());

        //Click on EditText date.
        dateEditText.setOnClickListener(new OnDateEditTextClickListener());

        //Privacy policy checkbox
        AppCompatTextView privacyPolicyTextView = findViewById(R.id.registration_privacy_policy_checkbox_text);
        // The two link strings are inserted into the formatted checkbox text, which is then parsed
        // as HTML so the links become clickable spans.
        String termsLink = Util.createUserAgreementClickableText(RegisterActivity.this);
        String privacyPolicyLink = Util.createPrivacyPolicyClickableText(RegisterActivity.this);
        String text = String.format(getString(R.string.register_activity_checkbox_text), termsLink, privacyPolicyLink);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());   //to let the link works
        privacyPolicyTextView.setText(Util.fromHtml(text));
        privacyPolicyCheckbox = findViewById(R.id.registration_privacy_policy_checkbox);
        dataTreatmentCheckBox = findViewById(R.id.registration_data_treatment_checkbox);
        btnRegister = findViewById(R.id.btnRegister);

        // The two listeners mirror each other: the button looks enabled only when both boxes are
        // ticked. It stays clickable, and its click handler repeats the same check.
        privacyPolicyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && dataTreatmentCheckBox.isChecked())
                btnRegister.setBackground(getDrawable(R.drawable.background_primary_color));
            else
                btnRegister.setBackground(getDrawable(R.drawable.background_disabled_button));  //Disable the button(set background grey color)
        });

        dataTreatmentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && privacyPolicyCheckbox.isChecked())
                btnRegister.setBackground(getDrawable(R.drawable.background_primary_color));
            else
                btnRegister.setBackground(getDrawable(R.drawable.background_disabled_button));
        });

        //Register button.
        btnRegister.setOnClickListener(v -> {
            if (privacyPolicyCheckbox.isChecked() && dataTreatmentCheckBox.isChecked())    //Attempt registration only when both checkboxes are checked
                attemptRegistration();
        });

        //Adding values to gender spinner
        spinnerGender = findViewById(R.id.gender);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> messageAdapter = ArrayAdapter.createFromResource(this, R.array.gender, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        messageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerGender.setAdapter(messageAdapter);

        // Queried in attemptRegistration just before sending, after the local checks.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a registration result broadcast after this
        // point is no longer received by this activity.
        unregisterRegisterActivityBrReceiver();
        super.onDestroy();
    }

    //Opens a dialog to select a date which will be put in the dateEditText
    private void showDatePickerDialog() {
        // Each focus or click creates and shows a new fragment; the tag only names it in the
        // fragment manager.
        DatePickerFragment newFragment = new DatePickerFragment();        //Create an instance of the dialog fragment and show it
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Clears old errors, reads every field, validates them, checks connectivity, then shows a
     * progress dialog and starts UserRegisterTask. The dialog is hidden when the "registration"
     * broadcast arrives.
     */
    private void attemptRegistration() {
        emailEditText.setError(null);
        passwordEditText.setError(null);
        firstNameEditText.setError(null);
        surnameEditText.setError(null);
        repeatPasswordEditText.setError(null);
        dateEditText.setError(null);

        Editable email = emailEditText.getText();
        Editable password = passwordEditText.getText();
        Editable firstName = firstNameEditText.getText();
        Editable surname = surnameEditText.getText();
        Editable repeatPassword = repeatPasswordEditText.getText();
        Editable birthDateEt = dateEditText.getText();

        if (email == null || password == null || firstName == null || surname == null || repeatPassword == null || birthDateEt == null)
            //this should never happen.
            return;

        String emailStr = email.toString();
        String passwordStr = password.toString();
        String firstNameStr = firstName.toString();
        String surnameStr = surname.toString();
        String repeatPasswordStr = repeatPassword.toString();
        String birthDateStr = birthDateEt.toString();
        // For an ArrayAdapter the item id is the position, so gender is sent as the zero-based
        // index into R.array.gender; for example, the second entry gives 1.
        int genderId = Integer.parseInt(String.valueOf(spinnerGender.getSelectedItemId()));

        // The date is checked through the birthDate field rather than birthDateStr, so only a date
        // chosen in the picker passes.
        if (!insertedDataIsCorrect(firstNameStr, surnameStr, emailStr, passwordStr, repeatPasswordStr))
            return;

        if (!internetConnectivityMonitor.phoneIsConnectedToInternet()){
            ToastManager.showCustomToast(R.string.no_networks_available, this);
            return;
        }

        // Hidden by the receiver when the "registration" broadcast from the task arrives.
        showProgressDialog(getString(R.string.user_register));

        // The birth date goes out as the displayed text, for example "5/3/2000" for 5 March 2000,
        // not as the Date held in birthDate.
        UserRegisterTaskParameters userRegisterTaskParameters = new UserRegisterTaskParameters(this, firstNameStr, surnameStr, emailStr, passwordStr, repeatPasswordStr, birthDateStr, genderId);
        UserRegisterTask userRegisterTask = new UserRegisterTask(this);
        userRegisterTask.execute(userRegisterTaskParameters);
    }

    //Returns true if all data entered are correct, false otherwise
    private boolean insertedDataIsCorrect(String firstNameStr, String surnameStr, String emailStr, String passwordStr, String repeatPasswordStr) {
        View focusView;

        // Checks run in form order and return at the first failure, so only one field shows an
        // error and takes focus at a time. The email format is checked only once the email is
        // non-empty, and the password length only once the password is non-empty.
        if (TextUtils.isEmpty(firstNameStr)) {
            firstNameEditText.setError(getString(R.string.error_myinvalid_firstname));
            focusView = firstNameEditText;
            focusView.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(surnameStr)) {
            surnameEditText.setError(getString(R.string.error_myinvalid_surname));
            focusView = surnameEditText;
            focusView.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(emailStr)) {
            emailEditText.setError(getString(R.string.error_email_required));
            focusView = emailEditText;
            focusView.requestFocus();
            return false;
        }

        if (FormUtil.isEmailInvalid(emailStr)) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            focusView = emailEditText;
            focusView.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(passwordStr)) {
            passwordEditText.setError(getString(R.string.error_mypassword));
            focusView = passwordEditText;
            focusView.requestFocus();
            return false;
        }

        if (FormUtil.isPasswordTooShort(passwordStr)) {
            passwordEditText.setError(getString(R.string.error_short_password));
            focusView = passwordEditText;
            focusView.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(repeatPasswordStr)) {
            repeatPasswordEditText.setError(getString(R.string.error_mypassword));
            focusView = repeatPasswordEditText;
            focusView.requestFocus();
            return false;
        }

        // Exact, case-sensitive comparison, reached only after both passwords are non-empty.
        if (!repeatPasswordStr.equals(passwordStr)) {
            repeatPasswordEditText.setError(getString(R.string.password_confirm_error));
            focusView = repeatPasswordEditText;
            focusView.requestFocus();
            return false;
        }

        // birthDate stays null until a date arrives from the picker, regardless of the field's
        // text.
        if (birthDate == null) {
            dateEditText.setError(getString(R.string.error_date_required));
            focusView = dateEditText;
            focusView.requestFocus();
            return false;
        }

        // The age rule applies only when the check_age boolean resource is true; the age threshold
        // is inside FormUtil.isUserTooYoung.
        if (getResources().getBoolean(R.bool.check_age) && FormUtil.isUserTooYoung(birthDate)) {
            dateEditText.setError(getString(R.string.user_too_young));
            focusView = dateEditText;
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Built once and cached in the static field; RegisterActivityBroadcastReceiver handles both
     * actions.
     */
    private IntentFilter getMyFilter(){
        if (intentFilter == null){
            intentFilter = new IntentFilter();
            intentFilter.addAction("registration");
            intentFilter.addAction("dateSelected");
        }
        return intentFilter;
    }

    /**
     * Any exception, such as the receiver not being registered, is logged and swallowed, so
     * onDestroy still reaches super.onDestroy.
     */
    private void unregisterRegisterActivityBrReceiver() {
        Log.d(LOG_TAG, "unregisterRegisterActivityBRReceiver");
        try {
            unregisterReceiver(registerReceiver);
        }catch(Exception e){
            Log.d(LOG_TAG, "unregisterRegisterActivityBRReceiver():\n" + e.getMessage());    //TODO spostare nello standard log
        }
    }

    /**
     * Dispatches on the intent action; an intent with no action is ignored, and actions other than
     * the two in the filter fall through without effect.
     */
    private class RegisterActivityBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "registration":
                    Log.d(LOG_TAG, "Filter REGISTRATION");
                    // Hidden first, so the progress dialog closes even when the extras are missing
                    // or the body cannot be parsed.
                    hideProgressDialog();
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        Log.e(LOG_TAG, "Errore: extras = null");
                        return;
                    }

                    String response = extras.getString("response_body");
                    Log.d(LOG_TAG, "Response in RegisterActivity: " + response);
                    // UserRegisterTask sets this to HTTP_OK when it got a body and to -1
                    // otherwise, so any other value means no response body arrived.
                    int status_code = extras.getInt("status_code");

                    try {
                        // Parsing happens before the status check, so a malformed body goes to the
                        // JsonSyntaxException handler and its generic toast.
                        RegisterResponseDTO registerResponseDTO = new Gson().fromJson(response, RegisterResponseDTO.class);

                        if (status_code == HTTP_OK) {
                            Log.d(LOG_TAG, "UserRegisterTask completato con successo");

                            // A 200 status still needs the message "success"; only then does
                            // confirming the dialog close this activity.
                            if (registerResponseDTO.getMessage().equals("success")) {
                                showAlertDialog(
                                        getString(R.string.registration_successful),
                                        getString(android.R.string.ok),
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                            finish();
                                        });
                            } else {
                                Log.d(LOG_TAG, "UserRegisterTask completato con http status code 200 ma error code " + registerResponseDTO.getError());
                                // Error codes "100" (user already exists) and "101" (email domain
                                // not valid) get their own dialogs; any other code is only logged
                                // and the form stays as it is.
                                if (registerResponseDTO.getError().equals("100")) {
                                    showAlertDialog(
                                            getString(R.string.userAlreadyExists),
                                            getString(android.R.string.ok),
                                            (dialog, which) -> dialog.dismiss()
                                            );
                                } else if (registerResponseDTO.getError().equals("101")) {
                                    showAlertDialog(
                                            getString(R.string.emailDomainNotValid),
                                            getString(android.R.string.ok),
                                            (dialog, which) -> dialog.dismiss()
                                            );
                                }
                            }
                        } else {
                            Log.d(LOG_TAG, "UserRegisterTask fallito");
                            ToastManager.showCustomToast(R.string.error_during_registration, RegisterActivity.this);
                        }
                    } catch (JsonSyntaxException e) {
                        Log.d(LOG_TAG, "UserRegisterTask fallito");
                        e.printStackTrace();
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, RegisterActivity.this);
                    }
                    break;
                case "dateSelected":
                    // Reuses the extras variable declared in the registration case, since all
                    // cases of a switch share one scope.
                    extras = intent.getExtras();
                    if (extras == null)
                        return;
                    int year = extras.getInt("BIRTHDATE_YEAR");
                    int month = extras.getInt("BIRTHDATE_MONTH");
                    int day = extras.getInt("BIRTHDATE_DAY");
                    // DatePicker months are zero-based, so one is added for display: 5 March 2000
                    // arrives as day 5, month 2, year 2000 and shows as "5/3/2000", with no zero
                    // padding.
                    dateEditText.setText(String.format("%s/%s/%s", day, month + 1, year));

                    // This set call does not reset seconds and milliseconds, so birthDate keeps
                    // those from the current time.
                    Calendar c = Calendar.getInstance();
                    //Date is set with time = 00:00
                    c.set(year, month, day, 0, 0);
                    birthDate = c.getTime();
                    break;
            }
        }
    }

    //Opens the date picker when the date field gains focus.
    private class OnDateEditTextFocusChangeListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus does nothing. Gaining focus opens the picker only when the field is
            // empty or has an error, so moving back to a valid date does not reopen it.
            if (!hasFocus)
                return;
            //Shows the picker when the date is empty or marked as wrong.
            if (dateEditText.getText() == null || TextUtils.isEmpty(dateEditText.getText().toString()))
                showDatePickerDialog();
            else if (dateEditText.getError() != null)
                showDatePickerDialog();
        }
    }

    /**
     * Tapping always opens a new picker, even when a date is already set.
     */
    private class OnDateEditTextClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            showDatePickerDialog();
        }
    }

    /**
     * Called by DatePickerFragment when its dialog is created, so the field uses AllInputFilter
     * while the picker is open.
     */
    @Override
    public void enableDateInput() {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.AllInputFilter()});
    }

    /**
     * Called from DatePickerFragment.onDetach; it restores the filter set in onCreate once the
     * picker goes away.
     */
    @Override
    public void disableDateInput() {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.NoInputFilter()});
    }
}
