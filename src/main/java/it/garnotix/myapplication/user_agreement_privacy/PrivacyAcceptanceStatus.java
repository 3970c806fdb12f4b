/*
 * Lists the combined answers a user can give to the user agreement and privacy: all accepted, each
 * or both declined, or each or both postponed. Each constant converts to its own name as text and
 * back, with a fallback for unknown text.
 */
package it.garnotix.myapplication.user_agreement_privacy;

public enum PrivacyAcceptanceStatus {
    ACCEPTED_ALL,
    DECLINED_USER_AGREEMENT,
    DECLINED_PRIVACY,
    ASK_LATER_USER_AGREEMENT,
    ASK_LATER_PRIVACY,
    ASK_LATER_ALL,
    DECLINED_ALL;

    @Override
    public String toString() {
        // Each case returns the constant's own name, as name() would; the final empty string is
        // reached by none of the seven current constants.
        switch (this) {
            case ACCEPTED_ALL:
                return "ACCEPTED_ALL";

            case ASK_LATER_ALL:
                return "ASK_LATER_ALL";

            case DECLINED_ALL:
                return "DECLINED_ALL";

            case ASK_LATER_PRIVACY:
                return "ASK_LATER_PRIVACY";

            case ASK_LATER_USER_AGREEMENT:
                return "ASK_LATER_USER_AGREEMENT";

            case DECLINED_PRIVACY:
                return "DECLINED_PRIVACY";

            case DECLINED_USER_AGREEMENT:
                return "DECLINED_USER_AGREEMENT";
        }
        return "";
    }

    public static PrivacyAcceptanceStatus fromString(String text) {

        // Any text that matches no name, including different casing such as "accepted_all", maps
        // to DECLINED_ALL; a null text makes the string switch throw NullPointerException.
        switch (text){
            case "ACCEPTED_ALL":
                return ACCEPTED_ALL;

            case "ASK_LATER_ALL":
                return ASK_LATER_ALL;

            case "DECLINED_ALL":
                return DECLINED_ALL;

            case "ASK_LATER_PRIVACY":
                return ASK_LATER_PRIVACY;

            case "ASK_LATER_USER_AGREEMENT":
                return ASK_LATER_USER_AGREEMENT;

            case "DECLINED_PRIVACY":
                return DECLINED_PRIVACY;

            case "DECLINED_USER_AGREEMENT":
                return DECLINED_USER_AGREEMENT;

            default:
                return DECLINED_ALL;
        }
    }
}
