package it.garnotix.myapplication.util;

/**
 * Request codes of startActivityForResult. They must differ from the permission request codes
 * (2 to 6) and from the activities' own codes (0 and 1).
 */
public enum StartActivityForResultsCode {
    TAKE_PHOTO_FROM_CAMERA(10),
    PICK_IMAGE(11);

    private final int code;

    StartActivityForResultsCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
