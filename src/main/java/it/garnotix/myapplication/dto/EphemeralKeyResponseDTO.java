/*
 * Holds an ephemeral key as a Gson JsonObject tree plus a status; error is boxed, so it is null
 * when unset.
 */
package it.garnotix.myapplication.dto;

import com.google.gson.JsonObject;

public class EphemeralKeyResponseDTO {
    private JsonObject ek;
    private String status;
    private Integer error;

    public String getStatus() {
        return status;
    }

    public JsonObject getEk() {
        return ek;
    }

    public Integer getError() {
        return error;
    }
}
