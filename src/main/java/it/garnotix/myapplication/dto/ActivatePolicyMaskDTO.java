/*
 * Holds a policy mask and a friendly name, and reports through ValidQrCodeDTO whether both are
 * present.
 */
package it.garnotix.myapplication.dto;

public class ActivatePolicyMaskDTO implements ValidQrCodeDTO {
    private String policyMask;
    private String friendlyName;

    public String getPolicyMask() {
        return policyMask;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public boolean isValid() {
        return ((policyMask != null) && (friendlyName != null));
    }
}
