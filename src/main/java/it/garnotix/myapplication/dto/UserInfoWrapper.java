/*
 * Holds a single UserInfo object, reachable only through its getter.
 */
package it.garnotix.myapplication.dto;

public class UserInfoWrapper {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
