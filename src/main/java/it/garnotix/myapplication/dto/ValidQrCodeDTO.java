/*
 * Read-only contract that exposes one boolean validity flag to callers.
 */
package it.garnotix.myapplication.dto;

public interface ValidQrCodeDTO {
    boolean isValid();
}
