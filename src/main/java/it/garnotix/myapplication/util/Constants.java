/*
 * Holds shared string keys, status markers, notification type codes and backend URL templates as
 * compile-time constants. The URL templates are filled with String.format, and their placeholders
 * (%s, %d and the positional %1$s and %2$s) fix how many arguments each needs and in what order.
 * Static final String and int constants are inlined into the classes that read them, so a changed
 * value takes effect only where those classes are recompiled.
 */
package it.garnotix.myapplication.util;

/**
 * Every member is a static final String or int, so the class carries no instance state, and no two
 * fields share a value.
 */
public class Constants {

    /**
     * Lookups go by this literal value, not by the field name: renaming the field leaves the key
     * unchanged, while editing the string produces a different key wherever it is used.
     */
    public static final String PREFERENCES_FILE_NAME = "myPreferences";
    /**
     * Field names and values differ here (APP_INSTANCE_ID holds PREF_UNIQUE_ID, PREF_MOBILE_UUID
     * holds PREF_MOBILE_ID), so search by the value when tracing where a key is read.
     */
    public static final String APP_INSTANCE_ID = "PREF_UNIQUE_ID";
    public static final String PREF_MOBILE_UUID = "PREF_MOBILE_ID";

    public static final String PAIRED_ACCESS_PACKET = "PAIRED_ACCESS_PACKET";

    /**
     * Package-private format template: String.format(SOCIAL_DRINKS_EXPIRATION_TIME, "12") gives
     * SOCIAL_DRINKS_EXPIRATION_TIME_12, so each argument yields its own key, and only classes in
     * this package can build one.
     */
    static final String SOCIAL_DRINKS_EXPIRATION_TIME = "SOCIAL_DRINKS_EXPIRATION_TIME_%s";

    // Recharges

    public static final String TAPPED_NOTIFICATION_RECHARGE_ID = "TAPPED_NOTIFICATION_RECHARGE_ID";

    // Network tasks status
    public static final String HTTP_ERROR_400_OR_401 = "HTTP_ERROR_400_OR_401";
    /**
     * Status markers mix upper snake case, lower snake case and forms such as 409Flux, so compare
     * against these constants rather than retyping the strings.
     */
    public static final String HTTP_STATUS_CODE_UNEXPECTED = "http_status_code_unexpected";
    public static final String STATUS_CODE = "status_code";
    public static final String RESPONSE_BODY = "response_body";
    public static final String SERVER_ERROR = "server_error";
    public static final String ERROR_409_NEW_FLUX = "409Flux";

    /**
     * Many values from here on are short camelCase words such as machineId or message, which do
     * not match their field names.
     */
    public static final String MACHINE_ID = "machineId";
    public static final String NFC_CREDENTIALS = "NFC_CREDENTIALS";
    public static final String BRAINTREE_OK = "BraintreeOK";
    public static final String SELECTED_BRAINTREE_AMOUNT = "SELECTED_BRAINTREE_AMOUNT";
    public static final String SINGLE_MESSAGE = "message";
    public static final String QR_CODE_OK = "qrCodeOk";
    public static final String SELECTED_QR_CODE_AMOUNT = "SELECTED_QR_CODE_AMOUNT";
    public static final String DEFAULT_MESSAGE = "defaultMessage";
    public static final String MERCHANT_MESSAGE = "merchantMessage";
    public static final String DATE_SELECTED = "dateSelected";
    public static final String HAS_LOYALTY_CARD = "HAS_LOYALTY_CARD";
    public static final String TYPE_OF_MESSAGE = "TYPE_OF_MESSAGE";
    public static final String INFO_NOTIFICATION_RECEIVED = "INFO_NOTIFICATION_RECEIVED";
    /**
     * Notification type code 10; the other codes below run from 1 to 6, and all seven are
     * distinct, so a received type matches at most one of them.
     */
    public static final int FIREBASE_TYPE_INFO = 10;
    public static final String LOYALTY_CARD_DATA = "LOYALTY_CARD_DATA";
    public static final String EARNED_POINTS = "EARNED_POINTS";

    public static final String MERCHANT_NAME = "merchantName";
    public static final String NUMBER_OF_WALLETS = "NUMBER_OF_WALLETS";
    public static final String MERCHANT_ID = "merchantId";

    /**
     * A single Unicode character written as an escape, which keeps the source file ASCII while the
     * runtime string is one char long.
     */
    public static final String CUP_OF_COFFEE = "\u2615";
    public static final String LAST_NOTIFY_POLICY_CHANGES_DATE = "LAST_NOTIFY_POLICY_CHANGES_DATE";
    public static final String WIZARD_TYPE = "WIZARD_TYPE";
    public static final String REGISTRATION = "registration";

    public static final String REMIND_LATER_DATE = "REMIND_LATER_DATE";
    public static final String LAST_NOTIFY_APP_UPDATE = "LAST_NOTIFY_APP_UPDATE";

    // User_data
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * User data keys mix camelCase (userName, maxCharge), snake case (user_gender) and upper case
     * (BIRTHDATE_DAY), so the literal value, not the naming pattern, is the key.
     */
    public static final String USERNAME = "userName";
    public static final String BALANCE = "balance";
    public static final String MAX_CHARGE = "maxCharge";
    public static final String USER_PHOTO_PATH = "userPhoto";
    public static final String CURRENCY = "currency";
    public static final String DECIMAL_PLACES = "decimalPlaces";
    /**
     * USER_ID holds just id and WALLET_ID holds accountId, so the field names do not give the key
     * text.
     */
    public static final String USER_ID = "id";
    public static final String USER_EMAIL = "email";
    public static final String USER_FIRST_NAME = "firstName";
    public static final String USER_LAST_NAME = "lastName";
    /**
     * The birth date is kept under three separate keys for day, month and year rather than one
     * combined value.
     */
    public static final String BIRTHDATE_DAY = "BIRTHDATE_DAY";
    public static final String BIRTHDATE_MONTH = "BIRTHDATE_MONTH";
    public static final String BIRTHDATE_YEAR = "BIRTHDATE_YEAR";
    public static final String USER_GENDER = "user_gender";
    public static final String WALLET_ID = "accountId";
    public static final String DEVICE_READABLE_NAME = "DEVICE_NAME";
    public static final String WIZARD_WAS_SHOWN = "WIZARD_WAS_SHOWN";
    public static final String CREATE_WALLET_WIZARD_JUST_SHOWN = "CREATE_WALLET_WIZARD_JUST_SHOWN";
    public static final String WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD = "WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD";

    public static final String PRIVACY_ACCEPTANCE_STATUS = "PRIVACY_ACCEPTANCE_STATUS";
    public static final String USER_PHOTO_WAS_UPDATED = "userPhotoUpdated";
    /**
     * QR code and Braintree statuses come in parallel sets of four (400/401, 409, 500,
     * unexpected), and each value equals its field name.
     */
    public static final String QR_CODE_TASK_STATUS_400_401 = "QR_CODE_TASK_STATUS_400_401";
    public static final String QR_CODE_TASK_STATUS_409 = "QR_CODE_TASK_STATUS_409";
    public static final String QR_CODE_TASK_STATUS_500 = "QR_CODE_TASK_STATUS_500";
    public static final String QR_CODE_TASK_STATUS_UNEXPECTED = "QR_CODE_TASK_STATUS_UNEXPECTED";
    public static final String BRAINTREE_TASK_STATUS_400_401 = "BRAINTREE_TASK_STATUS_400_401";
    public static final String BRAINTREE_TASK_STATUS_409 = "BRAINTREE_TASK_STATUS_409";
    public static final String BRAINTREE_TASK_STATUS_500 = "BRAINTREE_TASK_STATUS_500";
    public static final String BRAINTREE_TASK_STATUS_UNEXPECTED = "BRAINTREE_TASK_STATUS_UNEXPECTED";
    public static final String DONT_ASK_AGAIN_GPS = "DONT_ASK_AGAIN_GPS";
    public static final String THERE_IS_A_PENDING_ZETA_PAYMENT = "THERE_IS_A_PENDING_ZETA_PAYMENT";


    //SEND MESSAGE
    public static final String SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS = "SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS";
    /**
     * The SEND_MSG and P2P groups each pair one key for display strings with one for wallet ids.
     */
    public static final String SEND_MSG_SELECTABLE_WALLETS_IDS = "SEND_MSG_SELECTABLE_WALLETS_IDS";

    // P2P
    public static final String P2P_SELECTABLE_WALLETS_STRINGS = "P2P_SELECTABLE_WALLETS_STRINGS";
    public static final String P2P_SELECTABLE_WALLETS_IDS = "P2P_SELECTABLE_WALLETS_IDS";
    public static final String P2P_TAPPED_RECHARGE_ID = "P2P_TAPPED_RECHARGE_ID";

    //Notification
    public static final String SEND_TRANSACTIONS_FROM_NOTIFICATIONS = "SYNC_NOTIFICATION";
    /**
     * The value SYNC_PROMOTION_NOTIFICATION does not match the field name, in the same way that
     * SYNC_NOTIFICATION does not match its field just above.
     */
    public static final String SEND_TRANSACTIONS_FROM_PROMOTION_NOTIFICATION = "SYNC_PROMOTION_NOTIFICATION";
    public static final String P2P_NOTIFICATION_RECEIVED = "P2P_NOTIFICATION_RECEIVED";
    public static final String PROMOTION_NOTIFICATION_RECEIVED = "PROMOTION_NOTIFICATION_RECEIVED";
    public static final String FRONT_END_BONUS_NOTIFICATION_RECEIVED = "FRONT_END_BONUS_NOTIFICATION_RECEIVED";
    public static final String UNKNOWN_NOTIFICATION_RECEIVED = "UNKNOWN_NOTIFICATION_RECEIVED";
    public static final String AVAILABLE_PROMOTION_TYPE = "AVAILABLE_PROMOTION_TYPE";
    /**
     * Type codes 1 to 6 sit beside FIREBASE_TYPE_INFO = 10; keep every code distinct so each
     * number maps to a single type.
     */
    public static final int FIREBASE_TYPE_RICARICA_DA_GESTORE = 1;
    public static final int FIREBASE_TYPE_RIMBORSO_DA_GESTORE = 2;
    public static final int FIREBASE_TYPE_RICARICA_P2P = 3;
    public static final int FIREBASE_TYPE_PROMOZIONE_GIORNALIERA = 4;
    public static final int FIREBASE_TYPE_PROMOZIONE_SETTIMANALE = 5;
    public static final int FIREBASE_TYPE_PROMOZIONE_MENSILE = 6;

    /**
     * Takes one tag. String.format does no URL encoding, so a tag containing spaces or & must be
     * encoded first or it alters the query; formatting with A1 ends the URL in ?tag=A1.
     */
    public static final String SPEAK_MACHINE_INFO = "https://machines.lookup-service.example/v1/info?tag=%s";

    /**
     * %d needs an integral argument and %s takes any object; passing a String for %d throws
     * IllegalFormatConversionException. For example, formatting with 7 and v2 ends the URL in
     * /users/7/user-conditions/v2.
     */
    public static final String USER_AGREEMENT_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/user-conditions/%s";
    public static final String PRIVACY_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/privacy/%s";
    public static final String USER_AGREEMENT_AND_PRIVACY_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/user-conditions-and-privacy/%s";
    /**
     * Templates with %s take exactly one argument; those without a placeholder, such as the
     * registration URL below, are used as written.
     */
    public static final String SELFBLUE_PAYMENT_METHOD_LIST = "https://api.wallet-backend.example/braintree/v2/payment/type/%s";
    public static final String SELFBLUE_REGISTER_URL = "https://api.wallet-backend.example/uaa/user/registration";
    public static final String SELFBLUE_ACTIVATE_WALLET = "https://api.wallet-backend.example/wallet/v5/accounts";
    public static final String SELFBLUE_QRCODE = "https://api.wallet-backend.example/wallet/v3/accounts/%s/qrCode";
    public static final String SELFBLUE_GET_MONTHLY_TOTALS = "https://api.wallet-backend.example/wallet/v1/accounts/activity/%s";
    public static final String SELFBLUE_FETCH_BRAINTREE_CLIENT_TOKEN = "https://api.wallet-backend.example/braintree/v1/token/%s";
    public static final String SELFBLUE_BRAINTREE_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/recharges/merchant/%s";
    public static final String SELFBLUE_CHANGE_PASSWORD = "https://api.wallet-backend.example/uaa/user/password";
    public static final String SELFBLUE_BRAINTREE_CHECKOUT_URL = "https://api.wallet-backend.example/braintree/v3/checkout";
    public static final String SELFBLUE_SEND_TOKEN_FIREBASE = "https://api.wallet-backend.example/wallet/v1/accounts/notification/token";
    /**
     * %1$s names its position explicitly; with a single argument it behaves the same as %s.
     */
    public static final String SELFBLUE_SEND_MSG_TO_THE_OPERATOR = "https://api.wallet-backend.example/wallet/v1/accounts/%1$s/notification";
    public static final String SELFBLUE_SEND_P2P_BONUS = "https://api.wallet-backend.example/wallet/v3/accounts/p2p/send/%s";
    /**
     * Positional placeholders fix the argument order: formatting with a then b gives
     * .../p2p/receive/a/recharge/b, and swapping the arguments swaps the path segments.
     */
    public static final String SELFBLUE_REDEEM_P2P_BONUS_URL = "https://api.wallet-backend.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s";
    public static final String SELFBLUE_ENABLE_MACHINE_GROUP = "https://api.wallet-backend.example/wallet/v3/accounts/%s/policy/qrcode";
    public static final String SELFBLUE_SEND_BACKUP_TRANSACTIONS = "https://api.wallet-backend.example/wallet/v3/accounts/transactions/recovery/%s";
    /**
     * Omitting the argument makes String.format throw MissingFormatArgumentException rather than
     * leave %s in the URL.
     */
    public static final String SELFBLUE_SEND_TRANSACTIONS_AND_GET_MERCHANT_BONUSES = "https://api.wallet-backend.example/wallet/v5/accounts/%s/requests";
    public static final String SELFBLUE_DELETE_ACCOUNT = "https://api.wallet-backend.example/wallet/v1/user/%s";

    /**
     * Both fidelity-card URLs take the same account argument, and the recharges URL only adds
     * /recharges to the path.
     */
    public static final String FIDELITY_CARD_RECHARGES_LIST = "https://api.wallet-backend.example/wallet/v5/accounts/%s/fidelity-card/recharges";
    public static final String FIDELITY_POINTS_DETAILS = "https://api.wallet-backend.example/wallet/v5/accounts/%s/fidelity-card";

    //PLAY
    public static final String SELFBLUE_SATISPAY_CHECKOUT = "https://api.wallet-backend.example/braintree/v1/satispay/checkout";
    /**
     * BRAINTREE_GET_TOKEN and BRAINTREE_GET_PAYMENT_METHODS are plain identifiers, not URLs, even
     * though they sit among the endpoint templates.
     */
    public static final String BRAINTREE_GET_TOKEN = "braintreeGetToken";
    public static final String BRAINTREE_GET_PAYMENT_METHODS = "braintreeGetPaymentMethods";
    /**
     * Like the Zeta, PayPal checkout and execute/create URLs, this one has no placeholder and
     * needs no formatting.
     */
    public static final String SELFBLUE_SATISPAY_GET_NEW_PACKET = "https://api.wallet-backend.example/braintree/v3/satispay/balance";
    public static final String SELFBLUE_ZETA_CHECKOUT = "https://api.wallet-backend.example/braintree/v1/zeta/checkout";
    public static final String SELFBLUE_ZETA_BALANCE = "https://api.wallet-backend.example/braintree/v3/zeta/balance";
    public static final String SELFBLUE_ZETA_SUCCESS = "https://api.wallet-backend.example/uaa/zeta/success";
    public static final String SELFBLUE_ZETA_FAILURE = "https://api.wallet-backend.example/uaa/zeta/failure";
    public static final String SELFBLUE_GET_ACCEPTED_PAYMENT_METHODS = "https://api.wallet-backend.example/braintree/v1/paymentMethods/%s";
    public static final String SELFBLUE_SATISPAY_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/satispay/recharges/merchant/%s";
    public static final String SELFBLUE_PAYPAL_CHECKOUT = "https://api.wallet-backend.example/uaa/paypal/checkout";
    public static final String SELFBLUE_PAYPAL_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/paypal/recharges/merchant/%s";
    public static final String SELFBLUE_PAYPAL_EXECUTE_PAYMENT = "https://api.wallet-backend.example/braintree/v3/paypal/payment/execute";
    public static final String SELFBLUE_PAYPAL_CREATE_PAYMENT = "https://api.wallet-backend.example/braintree/v1/paypal/payment/create";
    /**
     * Among the Stripe URLs only this publishable-key one takes an argument; the payment and
     * balance URLs are fixed.
     */
    public static final String STRIPE_GET_PUBLISHABLE_KEY = "https://api.wallet-backend.example/braintree/v1/stripe/public-key/%s";
    public static final String STRIPE_GET_PAYMENT_INTENT = "https://api.wallet-backend.example/braintree/v1/stripe/payment";
    public static final String STRIPE_UPDATE_WALLET = "https://api.wallet-backend.example/braintree/v1/stripe/balance";

    //Play field
    public static final String SERVICE_BRAINTREE = "BRAINTREE";
    /**
     * Service names are upper-case words, and String.equals is case-sensitive, so SATISPAY does
     * not match Satispay.
     */
    public static final String SERVICE_SATISPAY = "SATISPAY";
    public static final String SERVICE_ZETA = "ZETA";
    public static final String SERVICE_PAYPAL = "PAYPAL";
    public static final String SERVICE_STRIPE = "STRIPE";

}
