/*
 * Turns the data Bundle of a push message, or a P2P DTO, into a FirebaseNotification record with
 * the fields filled in for its kind. Each setDefault...From method validates and parses its
 * inputs, chains the private setters on a fresh builder and returns that builder, so the caller
 * finishes with build(); the builder the method was called on is left untouched. Missing or empty
 * required strings and a zero sent time raise IOException. Malformed numbers raise the unchecked
 * NumberFormatException from the parse calls.
 */
package it.garnotix.myapplication.firebase;

import android.os.Bundle;

import it.garnotix.myapplication.dto.FirebaseP2PNotificationDTO;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.util.Util;

import java.io.IOException;

public class FirebaseNotificationsBuilder {
    /**
     * Each builder owns exactly one notification; every private setter writes into it and returns
     * this for chaining.
     */
    private final FirebaseNotification notification = new FirebaseNotification();

    /**
     * Reads the text from the "message" key, takes the type from the caller, and parses only
     * walletId from the bundle; amount, recharge id and merchant id are zeroed, and the record
     * starts unread and unused.
     */
    public FirebaseNotificationsBuilder setDefaultPromotionNotificationFrom(Bundle data, int promotionNotificationType) throws IOException {
        String defaultMessage = data.getString("message", "");
        if (defaultMessage.isEmpty()) {
            throw new IOException("setDefaultPromotionNotificationFrom(Bundle bundle)");
        }
        // Bundle.getLong returns 0 when the key is absent or holds another type, so zero counts as
        // missing; the value is then kept as its decimal string, so 42 becomes "42".
        long sentTime = data.getLong("google.sent_time");
        if (sentTime == 0L) {
            throw new IOException("setDefaultPromotionNotificationFrom(Bundle bundle)");
        }
        String timestamp = String.valueOf(sentTime);
        String title = "";
        String walletIdS = data.getString("walletId", "");
        if (walletIdS.isEmpty()) {
            throw new IOException("setDefaultPromotionNotificationFrom(Bundle bundle)");
        }
        // A non-numeric walletId such as "abc" throws NumberFormatException, which is not caught
        // here and does not surface as IOException.
        long walletId = Long.parseLong(walletIdS);

        // Starting from a new builder instead of this one keeps fields from any earlier call out
        // of the result.
        return new FirebaseNotificationsBuilder().setTitle(title)
                .setMerchantMessage(defaultMessage)
                .setTimestamp(timestamp)
                .setDatedTitleWithMessage(title, defaultMessage, timestamp)
                .setType(promotionNotificationType)
                .setAmount(0L)
                .setRead(0)
                .setUsed(0)
                .setMerchantName("")
                .setWalletId(walletId)
                .setRechargeId(0L)
                .setMerchantId(0L);
    }

    /**
     * Besides the sent time, this needs defaultMessage, merchantMessage, type, amount, merchant,
     * walletId and rechargeId; any empty one throws IOException before anything is built.
     */
    public FirebaseNotificationsBuilder setDefaultBonusNotificationFrom(Bundle data) throws IOException {
        String defaultMessage = data.getString("defaultMessage", "");
        if (defaultMessage.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        String merchantMessage = data.getString("merchantMessage", "");
        if (merchantMessage.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        String message = defaultMessage;
        // Prepend the merchant's own message, quoted, when it differs from the default one
        if (!message.equals(merchantMessage)) {
            // For example, merchantMessage Thanks! with defaultMessage Bonus added gives Thanks!
            // in double quotes, a blank line, then Bonus added; when both strings are equal, only
            // the default text remains.
            message = "\"" + merchantMessage + "\"\n\n" + message;
        }
        long sentTime = data.getLong("google.sent_time");
        if (sentTime == 0L) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        String timestamp = String.valueOf(sentTime);
        String title = "";
        String typeS = data.getString("type", "");
        if (typeS.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        // Type and amount arrive as strings, so "7" parses to 7 while "7.5" throws
        // NumberFormatException.
        int type = Integer.parseInt(typeS);
        String amountS = data.getString("amount", "");
        if (amountS.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        long amount = Long.parseLong(amountS);
        String merchantName = data.getString("merchant", "");
        if (merchantName.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        String walletIdS = data.getString("walletId", "");
        if (walletIdS.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        long walletId = Long.parseLong(walletIdS);
        String rechargeIdS = data.getString("rechargeId", "");
        if (rechargeIdS.isEmpty()) {
            throw new IOException("setDefaultBonusNotificationFrom(Bundle bundle)");
        }
        long rechargeId = Long.parseLong(rechargeIdS);

        // Unlike the promotion and info variants, merchantId is not set here, so it keeps the
        // value the new FirebaseNotification starts with.
        return new FirebaseNotificationsBuilder().setTitle(title)
                .setMerchantMessage(message)
                .setTimestamp(timestamp)
                .setDatedTitleWithMessage(title, message, timestamp)
                .setType(type)
                .setAmount(amount)
                .setRead(0)
                .setUsed(0)
                .setMerchantName(merchantName)
                .setWalletId(walletId)
                .setRechargeId(rechargeId);
    }

    /**
     * Only message, sent time and merchant are required, and title may be empty. Info records
     * always get Constants.FIREBASE_TYPE_INFO, are stored as already used (1), and have wallet,
     * recharge and merchant ids zeroed.
     */
    public FirebaseNotificationsBuilder setDefaultInfoNotificationFrom(Bundle data) throws IOException {
        String title = data.getString("title", "");
        String message = data.getString("message", "");
        if (message.isEmpty()) {
            throw new IOException("setDefaultInfoNotificationFrom(Bundle bundle)");
        }
        long sentTime = data.getLong("google.sent_time");
        if (sentTime == 0L) {
            throw new IOException("setDefaultInfoNotificationFrom(Bundle bundle)");
        }
        String timestamp = String.valueOf(sentTime);
        String merchantName = data.getString("merchant", "");
        if (merchantName.isEmpty()) {
            throw new IOException("setDefaultInfoNotificationFrom(Bundle bundle)");
        }
        return new FirebaseNotificationsBuilder().setTitle(title)
                .setMerchantMessage(message)
                .setTimestamp(timestamp)
                .setDatedTitleWithMessage(title, message, timestamp)
                .setType(Constants.FIREBASE_TYPE_INFO)
                .setAmount(0L)
                .setRead(0)
                .setUsed(1)
                .setMerchantName(merchantName)
                .setWalletId(0L)
                .setRechargeId(0L)
                .setMerchantId(0L);
    }

    /**
     * P2P bundles name the sender under "merchantName" and carry a numeric "merchantId", whereas
     * bonus bundles use "merchant"; the title is always empty.
     */
    public FirebaseNotificationsBuilder setDefaultP2PNotificationFrom(Bundle data) throws IOException {
        String message = data.getString("message", "");
        if (message.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }

        long sentTime = data.getLong("google.sent_time");
        if (sentTime == 0L) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }
        String timestamp = String.valueOf(sentTime);

        String title = "";

        String typeS = data.getString("type", "");
        if (typeS.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }
        int type = Integer.parseInt(typeS);

        String amountS = data.getString("amount", "");
        if (amountS.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }
        long amount = Long.parseLong(amountS);

        String merchantName = data.getString("merchantName", "");
        if (merchantName.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }

        String rechargeIdS = data.getString("rechargeId", "");
        if (rechargeIdS.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }
        long rechargeId = Long.parseLong(rechargeIdS);

        String merchantIdS = data.getString("merchantId", "");
        if (merchantIdS.isEmpty()) {
            throw new IOException("setDefaultP2PNotificationFrom(Bundle bundle)");
        }
        long merchantId = Long.parseLong(merchantIdS);


        // walletId is not set on this path, so it keeps the notification's initial value, whereas
        // the DTO overload sets it to 0.
        return new FirebaseNotificationsBuilder().setTitle(title)
                .setMerchantMessage(message)
                .setTimestamp(timestamp)
                .setDatedTitleWithMessage(title, message, timestamp)
                .setType(type)
                .setAmount(amount)
                .setRead(0)
                .setUsed(0)
                .setMerchantName(merchantName)
                .setRechargeId(rechargeId)
                .setMerchantId(merchantId);
    }

    /**
     * Package-private overload for a DTO whose values are already typed: it makes no null or empty
     * checks and uses the caller's timestamp as given.
     */
    FirebaseNotificationsBuilder setDefaultP2PNotificationFrom(FirebaseP2PNotificationDTO item, String timestamp) {
        return new FirebaseNotificationsBuilder().setTitle("")
                .setMerchantMessage(item.getMessage())
                .setTimestamp(timestamp)
                .setDatedTitleWithMessage("", item.getMessage(), timestamp)
                .setType(item.getType())
                .setAmount(item.getAmount())
                .setRead(0)
                .setUsed(0)
                .setMerchantName(item.getMerchantName())
                .setWalletId(0L)
                .setRechargeId(item.getRechargeId())
                .setMerchantId(item.getMerchantId());
    }

    /**
     * Returns the builder's own instance rather than a copy, so calling build() twice yields the
     * same object.
     */
    public FirebaseNotification build() {
        return notification;
    }

    private FirebaseNotificationsBuilder setTitle(String title) {
        notification.setTitle(title);
        return this;
    }

    private FirebaseNotificationsBuilder setMerchantMessage(String merchantMessage) {
        notification.setMerchantMessage(merchantMessage);
        return this;
    }

    private FirebaseNotificationsBuilder setTimestamp(String timestamp) {
        notification.setTimestamp(timestamp);
        return this;
    }

    private FirebaseNotificationsBuilder setDatedTitleWithMessage(String title, String merchantMessage,
                                                                   String timestamp) {
        // Every factory passes the same title, message and timestamp here as to setTitle,
        // setMerchantMessage and setTimestamp, which keeps the dated text in step with those
        // fields.
        notification.setDatedMessage(Util.composeDatedTitleWithMessage(timestamp, title, merchantMessage));
        return this;
    }

    private FirebaseNotificationsBuilder setType(int type) {
        notification.setType(type);
        return this;
    }

    private FirebaseNotificationsBuilder setAmount(Long amount) {
        notification.setAmount(amount);
        return this;
    }

    private FirebaseNotificationsBuilder setRead(int read) {
        // Every factory starts read at 0, and used is 1 only for info notifications.
        notification.setRead(read);
        return this;
    }

    private FirebaseNotificationsBuilder setUsed(int used) {
        notification.setUsed(used);
        return this;
    }

    private FirebaseNotificationsBuilder setMerchantName(String merchantName) {
        notification.setMerchantName(merchantName);
        return this;
    }

    private FirebaseNotificationsBuilder setWalletId(long walletId) {
        notification.setWalletId(walletId);
        return this;
    }

    private FirebaseNotificationsBuilder setRechargeId(Long id) {
        notification.setRechargeId(id);
        return this;
    }

    private FirebaseNotificationsBuilder setMerchantId(Long id) {
        notification.setMerchantId(id);
        return this;
    }
}
