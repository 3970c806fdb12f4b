/*
 * Reports the device NFC state and keeps a list of NFC credentials as Gson JSON under the
 * NFC_CREDENTIALS key in SharedPreferences. initNfcCredentials replaces the stored list with one
 * built from user info. updateNfcCredentials rebuilds it from the stored list plus an activation
 * response, and getNfcCredentials decodes it to fetch one entry by index. Writes use apply, so the
 * in-memory value updates at once and the disk write happens later.
 */
package it.garnotix.myapplication.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.NfcCredentialsList;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;

public class NfcUtils {

  private static final String LOG_TAG = "NfcUtils";


  public static NfcStatus getNfcStatus(Context context) {
    NfcStatus status;
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
    if (adapter == null) {
      status = NfcStatus.NOT_PRESENT;
    } else if (adapter.isEnabled()) {
      status = NfcStatus.ENABLED;
    } else {
      status = NfcStatus.DISABLED;
    }
    return status;
  }

  /**
   * Returns null when nothing is stored, when decoding fails, or when the list or its getAll
   * result is null. The index goes to getAll().get with no range check here.
   */
  public static NfcCredentials getNfcCredentials(SharedPreferences sp, int index){
    String nfcCredentials = sp.getString("NFC_CREDENTIALS", null);
    if(nfcCredentials == null) return null;

    NfcCredentialsList nfcCredentialsList;

    try {
      nfcCredentialsList = new Gson().fromJson(nfcCredentials,
              new TypeToken<NfcCredentialsList>() {}.getType());
    }catch(Exception e){
      Log.e(LOG_TAG, "Errore di decodifica delle credenziali NFC: " + e.getMessage());
      return null;
    }

    if(nfcCredentialsList == null || nfcCredentialsList.getAll() == null) return null;
    return nfcCredentialsList.getAll().get(index);
  }

  public static void initNfcCredentials(SharedPreferences sp, UserInfoWithWalletResponseDTO userInfo){
    NfcCredentialsList nfcCredentialsList = new NfcCredentialsList(userInfo);

    SharedPreferences.Editor editor = sp.edit();
    editor.putString("NFC_CREDENTIALS", new Gson().toJson(nfcCredentialsList));
    editor.apply();
  }

  public static void updateNfcCredentials(SharedPreferences sp, ActivationResponseWithRechargeListDTO arResp){
    String nfcCredentials = sp.getString("NFC_CREDENTIALS", null);

    // A missing or empty stored string leaves this null, and a decoding failure below also passes
    // null. In both cases the new list is built from the activation response with no old list.
    NfcCredentialsList nfcCredentialsList = null;

    if(nfcCredentials != null && !nfcCredentials.isEmpty()){
      try {
        nfcCredentialsList = new Gson().fromJson(nfcCredentials,
                new TypeToken<NfcCredentialsList>() {
                }.getType());
      }catch(Exception e){
        Log.e(LOG_TAG, "Errore di deserializzazione in addNfcCredentials: " + e.getMessage());
        storeNfcCredentials(sp, null, arResp );
        return;
      }
    }

    storeNfcCredentials(sp, nfcCredentialsList, arResp );

  }

  private static void storeNfcCredentials(SharedPreferences sp, NfcCredentialsList oldList,
                                          ActivationResponseWithRechargeListDTO arResp ){
    NfcCredentialsList newList = new NfcCredentialsList(oldList, arResp);

    SharedPreferences.Editor editor = sp.edit();
    editor.putString("NFC_CREDENTIALS", new Gson().toJson(newList));
    editor.apply();
  }

}
