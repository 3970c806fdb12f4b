/*
 * Holds the registration form values and, when asked, turns them into a JSON POST request for the
 * registration endpoint. The URL is resolved from the context once in the constructor, and the
 * context itself is not stored.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class UserRegisterTaskParameters implements HttpAsyncTaskParametersBuilder {
    private String name;
    private String surname;
    private String email;
    private String password;
    private String repeatPassword;
    private String birthDate;
    private int gender;
    private String url;

    /**
     * Values are stored as given; validation happens earlier, in RegisterActivity.
     */
    UserRegisterTaskParameters(Context context, String name, String surname, String email, String password, String repeatPassword, String birthDate, int gender){
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.password = password;
        this.repeatPassword = repeatPassword;
        this.birthDate = birthDate;
        this.gender = gender;
        this.url = RegistrationUtil.buildRegistrationUrl(context);
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("firstName", name);
        jsonParams.addProperty("lastName", surname);
        jsonParams.addProperty("email", email);
        // The same email value fills both the email and the userName properties.
        jsonParams.addProperty("userName", email);
        jsonParams.addProperty("password", password);
        jsonParams.addProperty("matchingPassword", repeatPassword);
        // birthDate is the text shown in the form, such as "5/3/2000", and gender is the spinner
        // position.
        jsonParams.addProperty("birthDate", birthDate);
        jsonParams.addProperty("gender", gender);
        // The String TypeToken matches the String result type that UserRegisterTask declares for
        // BaseHttpAsyncTask.
        return new BaseHttpAsyncTaskParameters(
                url,
                HttpRequestMethod.POST,
                new TypeToken<String>() { }.getType(),
                NetworkUtils.createBaseHeadersWithLocale(),
                jsonParams.toString()
        );
    }
}
