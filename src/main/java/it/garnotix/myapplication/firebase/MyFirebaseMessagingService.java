/*
 * Receives Firebase Cloud Messaging pushes and routes each one by the integer "type" in its data
 * payload to a handler. Most handlers store the message as a FirebaseNotification through
 * DBManager and broadcast an intent only when the store succeeds. Messages of unknown type are
 * only broadcast, not stored. The DBManager singleton is fetched in onCreate and closed in
 * onDestroy, so every handler depends on that lifecycle. On a new registration token, the service
 * reads the logged-in user's id and access token from shared preferences and posts them with the
 * token through SendFirebaseTokenTask.
 */
package it.garnotix.myapplication.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import it.garnotix.myapplication.dto.FirebaseBonusNotificationDTO;
import it.garnotix.myapplication.dto.FirebaseInfoMessageDTO;
import it.garnotix.myapplication.dto.FirebaseP2PNotificationDTO;
import it.garnotix.myapplication.dto.FirebasePromotionNotificationDTO;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String LOG_TAG = "MyFirebaseMsgService";
	/**
	 * Flag values written to each stored FirebaseNotification: used/unused, and unread. Every
	 * record built in this class starts unread.
	 */
	private static final int NOTIFICA_USATA = 1;
	private static final int NOTIFICA_NON_USATA = 0;
	private static final int NOTIFICA_NON_LETTA = 0;

	/**
	 * Null until onCreate runs; all handlers below use it.
	 */
	private DBManager databaseManager;

	@Override
	public void onCreate() {
		super.onCreate();
		databaseManager = DBManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Closed before super.onDestroy so the database is released while the service is still a
		// valid Context.
		databaseManager.closeDB(this);
		super.onDestroy();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(LOG_TAG, "onMessageReceived");
		Log.d(LOG_TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			if(remoteMessage.getData().get("type") != null) {
				// The type must be a decimal integer string, because Integer.valueOf rejects
				// anything else with NumberFormatException.
				int type = Integer.valueOf(remoteMessage.getData().get("type"));
				switch (type) {
					case Constants.FIREBASE_TYPE_INFO:
						gestisciMessaggioDiInfo(remoteMessage);
						break;
					// Recharges and refunds from the manager share the bonus handler.
					case Constants.FIREBASE_TYPE_RICARICA_DA_GESTORE:
					case Constants.FIREBASE_TYPE_RIMBORSO_DA_GESTORE: // bonus erogato
						gestisciRicezioneBonus(remoteMessage);
						break;
					case Constants.FIREBASE_TYPE_RICARICA_P2P: // p2p ricevuto
						gestisciRicezioneP2P(remoteMessage);
						break;
					// The daily, weekly and monthly promotion types share one handler; the exact
					// type is stored with the record.
					case Constants.FIREBASE_TYPE_PROMOZIONE_GIORNALIERA:
					case Constants.FIREBASE_TYPE_PROMOZIONE_SETTIMANALE:
					case Constants.FIREBASE_TYPE_PROMOZIONE_MENSILE:
						gestisciRicezioneFreeDrinks(remoteMessage);
						break;
					default:
						// Nothing is written to the database for unknown types; listeners get only
						// the bare broadcast.
						gestisciNotificaDiTipoSconosciuto(type);
				}
			}
		}
	}

	/**
	 * Called if FCM registration token is updated. This may occur if the security of
	 * the previous token had been compromised. Note that this is called when the
	 * FCM registration token is initially generated so this is where you would retrieve the token.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		sendRegistrationToServer(token);
	}

	/**
	 * Sends only when both a nonzero user id and a non-empty access token are stored. Otherwise
	 * the token is logged as not sent and dropped.
	 */
	private void sendRegistrationToServer(String registrationToken) {
		Log.d(LOG_TAG, "sendRegistrationToServer");
		// The file name and the "id" key must match whatever writes the logged-in user.
		SharedPreferences sp = getSharedPreferences("myPreferences", MODE_PRIVATE);
		String accessToken = Util.getStoredAccessToken(sp);
		long userId = 0;
		try {
			// getLong throws ClassCastException if "id" was saved with another type. In that case
			// the method gives up without sending.
			userId = sp.getLong("id", 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Errore: sendRegistrationToServer - " + e.getMessage());
			return;
		}
		// Zero is the default returned when no "id" is stored, so it is treated as no logged-in
		// user.
		if (userId!=0 && !TextUtils.isEmpty(accessToken)) {
			// This service does not implement SendFirebaseTokenTaskObserver, so the task's success
			// and failure callbacks are not invoked for this call.
			new SendFirebaseTokenTask(this).execute(new SendFirebaseTokenTaskParameters(accessToken, registrationToken, userId));
		} else {
			Log.e(LOG_TAG, "Errore: userId is null or empty");
		}
	}

	private void gestisciNotificaDiTipoSconosciuto(int notificationType){
		Intent i = new Intent("UNKNOWN_NOTIFICATION_RECEIVED");
		Log.d(LOG_TAG, "Ricevuta notifica di tipo sconosciuto: "+notificationType);
		sendBroadcast(i);
	}

	/**
	 * Stores a promotion notification for its wallet. If the promotion ends no later than that
	 * wallet's stored free-drinks expiration, the new record and the wallet's existing
	 * social-drinks notifications are marked used, and no broadcast is sent. Any parse or DB
	 * exception is logged, and the message is dropped.
	 */
	private void gestisciRicezioneFreeDrinks(RemoteMessage remoteMessage){
		Log.d(LOG_TAG, "gestisciRicezioneFreeDrinks()");
		Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
		Log.d(LOG_TAG, "remoteMessage.getSentTime() "+remoteMessage.getSentTime());
		String messaggioDaMostrareSullaNotifica = "";
		try {
			// Round-trips the String-to-String data map through JSON so Gson can fill the DTO by
			// key name. The DTO field names must match the payload keys.
			String dataJson = new Gson().toJson(remoteMessage.getData());
			FirebasePromotionNotificationDTO firebasePromotionNotificationDTO = new Gson().fromJson(dataJson, FirebasePromotionNotificationDTO.class);
			long idWallet = Long.valueOf(firebasePromotionNotificationDTO.getWalletId());
			messaggioDaMostrareSullaNotifica = firebasePromotionNotificationDTO.getMessage(); // messaggio di default
			int tipo = Integer.valueOf(firebasePromotionNotificationDTO.getType());
			int notificaUsata = NOTIFICA_NON_USATA;
			String dataMilliseconds = String.valueOf(remoteMessage.getSentTime());
			SharedPreferences sp = getSharedPreferences("myPreferences", MODE_PRIVATE);
			// The wallet id narrowed to int, the form taken by the preference lookup and the DB
			// call below.
			int idx = (int) idWallet;
			boolean dbInsertResult;
			// Azzero il conteggio delle notifiche relative a drink gratis per questo Wallet solo se la notifica non è scaduta
			long endPromotionNotificationMilliseconds = Long.parseLong(firebasePromotionNotificationDTO.getEndPromotion());
			long freeDrinksExpirationTime = Util.getFreeDrinksExpirationTimeMilliseconds(sp,idx);
			// For example, end 1000 and stored expiry 1500 mark the notification used. End 2000
			// leaves it unused, so it is broadcast.
			if(endPromotionNotificationMilliseconds<=freeDrinksExpirationTime){
				notificaUsata = NOTIFICA_USATA;
				databaseManager.setSocialDrinksNotificationsAsUsed(idx);
			}
			long merchantId = 0;
			// Promotions carry no title, amount, merchant name, recharge id or merchant id, so
			// zeros and empty strings fill those positions.
			FirebaseNotification newNotification = new FirebaseNotification("", messaggioDaMostrareSullaNotifica, tipo, Long.valueOf(0), NOTIFICA_NON_LETTA, notificaUsata, "", Long.valueOf(idWallet), dataMilliseconds, Long.valueOf(0), merchantId);
			dbInsertResult = databaseManager.insertUnknownInfoOrSocialDrinksNotificationInDb(newNotification);
			Log.d(LOG_TAG, "insertNotification result: " + dbInsertResult);
			// An already-used promotion is saved silently, so listeners hear only about promotions
			// that are still valid.
			if(dbInsertResult && notificaUsata==NOTIFICA_NON_USATA) {
				Intent i = new Intent("PROMOTION_NOTIFICATION_RECEIVED");
				i.putExtra("defaultMessage", messaggioDaMostrareSullaNotifica);
				sendBroadcast(i);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Builds the display text from the default and merchant messages. The merchant id is looked up
	 * from the local wallet. A null default message throws inside the try, so it is only logged.
	 */
	private void gestisciRicezioneBonus(RemoteMessage remoteMessage){
		Log.d(LOG_TAG, "gestisciRicezioneBonus()");
		Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
		Log.d(LOG_TAG, "remoteMessage.getSentTime() "+remoteMessage.getSentTime());
		String messaggioDaMostrareSullaNotifica = "";
		try {
			String dataJson = new Gson().toJson(remoteMessage.getData());
			FirebaseBonusNotificationDTO firebaseBonusNotificationDTO = new Gson().fromJson(dataJson, FirebaseBonusNotificationDTO.class);
			String defaultMessage = firebaseBonusNotificationDTO.getDefaultMessage(); // messaggio di default
			String merchantMessage = firebaseBonusNotificationDTO.getMerchantMessage(); // messaggio dall'esercente
			if(defaultMessage.equals(merchantMessage)){
				messaggioDaMostrareSullaNotifica = defaultMessage;
			} else {
				// For example, merchant "Thanks" and default "You got 5" become "\"Thanks\""
				// followed by a blank line and "You got 5".
				messaggioDaMostrareSullaNotifica = "\"" + merchantMessage + "\"" + "\n\n" + defaultMessage;
			}
			Wallet wallet = databaseManager.findWalletById(firebaseBonusNotificationDTO.getWalletId());
			// Stays 0 when the wallet is not in the local database.
			long merchantId = 0;
			if(wallet!=null){
				merchantId = wallet.getMerchantId();
			}
			FirebaseNotification newNotification = new FirebaseNotification("", messaggioDaMostrareSullaNotifica, firebaseBonusNotificationDTO.getType(), firebaseBonusNotificationDTO.getAmount(), NOTIFICA_NON_LETTA, NOTIFICA_NON_USATA, firebaseBonusNotificationDTO.getMerchant(), Long.valueOf(firebaseBonusNotificationDTO.getWalletId()), String.valueOf(remoteMessage.getSentTime()), firebaseBonusNotificationDTO.getRechargeId(), merchantId);
			boolean dbInsertResult = databaseManager.insertUnknownNotificationOrUpdateNotificationAsUsed(newNotification);
			Log.d(LOG_TAG, "insertNotification result: " + dbInsertResult);
			if(dbInsertResult) {
				Intent i = new Intent("FRONT_END_BONUS_NOTIFICATION_RECEIVED");
				// The broadcast carries only the default message, not the combined text that is
				// stored.
				i.putExtra("defaultMessage", defaultMessage);
				sendBroadcast(i);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Only parsing is guarded. The early return in the catch means the builder and DB call below
	 * run only with a parsed DTO, and exceptions from them are not caught here.
	 */
	private void gestisciRicezioneP2P(RemoteMessage remoteMessage){
		FirebaseP2PNotificationDTO firebaseP2PNotificationDTO=null;
		Log.d(LOG_TAG, "gestisciRicezioneP2P()");
		Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
		Log.d(LOG_TAG, "remoteMessage.getSentTime() "+remoteMessage.getSentTime());
		String messaggioDaMostrareSullaNotifica = "";
		try {
			String dataJson = new Gson().toJson(remoteMessage.getData());
			firebaseP2PNotificationDTO = new Gson().fromJson(dataJson, FirebaseP2PNotificationDTO.class);
			messaggioDaMostrareSullaNotifica = firebaseP2PNotificationDTO.getMessage();
		} catch (Exception e) {
			Log.d(LOG_TAG, String.valueOf(e.getMessage()));
			return;
		}

		// The builder derives the whole record from the DTO plus the sent time as a string.
		FirebaseNotification newNotification = new FirebaseNotificationsBuilder()
				.setDefaultP2PNotificationFrom(firebaseP2PNotificationDTO, String.valueOf(remoteMessage.getSentTime()))
				.build();
		boolean dbInsertResult = databaseManager.insertUnknownNotificationOrUpdateNotificationAsUsed(newNotification);
		Log.d(LOG_TAG, "insertNotification result: " + dbInsertResult);
		if(dbInsertResult) {
			Intent i = new Intent("P2P_NOTIFICATION_RECEIVED");
			i.putExtra("message", messaggioDaMostrareSullaNotifica);
			sendBroadcast(i);
		}
	}

	/**
	 * Stores an informational push, already marked used, with zero amount, wallet, recharge and
	 * merchant ids. The title comes from the notification part, and the text and type come from
	 * the data payload.
	 */
	private void gestisciMessaggioDiInfo(RemoteMessage remoteMessage){
		Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
		try {
			Log.d(LOG_TAG, "remoteMessage.getSentTime() "+remoteMessage.getSentTime());
			String dataJson = new Gson().toJson(remoteMessage.getData());
			FirebaseInfoMessageDTO response = new Gson().fromJson(dataJson, FirebaseInfoMessageDTO.class);
			RemoteMessage.Notification notificationMetaData = remoteMessage.getNotification();
			// Without a notification part nothing is stored or broadcast, even when the data
			// payload is valid.
			if(notificationMetaData == null) {
				return;
			}
			String notificationTitle = notificationMetaData.getTitle();
			// A missing title is stored as an empty string.
			if(notificationTitle==null)
				notificationTitle = "";
			FirebaseNotification newNotification = new FirebaseNotification(notificationTitle, response.getMessage(), response.getType(), Long.valueOf(0), NOTIFICA_NON_LETTA, NOTIFICA_USATA, response.getMerchant(), Long.valueOf(0), String.valueOf(remoteMessage.getSentTime()), Long.valueOf(0), Long.valueOf(0));
			boolean dbInsertResult = databaseManager.insertUnknownInfoOrSocialDrinksNotificationInDb(newNotification);
			Log.d(LOG_TAG, "insertNotification result: " + dbInsertResult);
			if(dbInsertResult) {
				Intent i = new Intent("INFO_NOTIFICATION_RECEIVED");
				i.putExtra("message", response.getMessage());
				sendBroadcast(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
