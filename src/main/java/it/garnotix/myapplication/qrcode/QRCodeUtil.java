/*
 * Classifies a scanned string by parsing it as each known QR payload in turn. The recharge form is
 * tried first and is returned when it parses to a non-null object that reports itself valid.
 * Otherwise the policy-mask form is tried, and if neither validates, InvalidQrCodeException is
 * thrown. Malformed JSON escapes to the caller as Gson's JsonSyntaxException.
 */
package it.garnotix.myapplication.qrcode;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;

class QRCodeUtil {

    static ValidQrCodeDTO decodeScanRecord(String qrCodeScanRecord) throws JsonSyntaxException, InvalidQrCodeException {
        RechargeQrCodeDTO rechargeQrCodeDTO = new Gson().fromJson(qrCodeScanRecord, RechargeQrCodeDTO.class);
        // Order matters: a string valid as both forms is always treated as a recharge.
        if(rechargeQrCodeDTO != null && rechargeQrCodeDTO.isValid()) {
            return rechargeQrCodeDTO;
        }

        ActivatePolicyMaskDTO activatePolicyMaskDTO = new Gson().fromJson(qrCodeScanRecord, ActivatePolicyMaskDTO.class);
        if(activatePolicyMaskDTO != null && activatePolicyMaskDTO.isValid()) {
            return activatePolicyMaskDTO;
        } else {
            throw new InvalidQrCodeException();
        }
    }

    static class InvalidQrCodeException extends Exception {
        InvalidQrCodeException() {
            super("Questo non è un QrCode NovaPay valido");
        }
    }
}
