/*
 * QR code payload with a uuid and an amount; isValid from ValidQrCodeDTO accepts it only when both
 * are non-null, so an amount of 0 still passes.
 */
package it.garnotix.myapplication.dto;

public class RechargeQrCodeDTO implements ValidQrCodeDTO {
    private String uuid;
    private Integer amount;

    public String getUuid() {
        return uuid;
    }

    public Integer getAmount() {
        return amount;
    }

    @Override
    public boolean isValid() {
        return ((uuid != null) && (amount != null));
    }
}
