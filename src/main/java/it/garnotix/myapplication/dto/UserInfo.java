/*
 * Holds the logged-in user's fields with getters only; nothing here assigns them, so until filled
 * id is 0 and each string null, and birthDate and userName have no getter.
 */
package it.garnotix.myapplication.dto;

/**
 * The logged-in user. Gender is a string, "1" meaning female.
 */
@SuppressWarnings("unused")
public class UserInfo {
    private long id;
    private String email;
    private String firstName;
    private String lastName;
    private String gender;
    private String birthDate;
    private String userName;

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }
}
