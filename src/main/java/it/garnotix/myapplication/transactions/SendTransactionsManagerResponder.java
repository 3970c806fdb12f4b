/*
 * Callback interface through which the transaction-sending code reports its outcomes to the
 * caller. Successes arrive as parsed DTOs for regular, backup, Stripe pending and Satispay
 * requests. Failures arrive as either an HTTP status code or an exception. Two further callbacks
 * mark the start and end of a task queue. The failure and queue callbacks carry the
 * SendTransactionsTaskAction involved, so one implementer can tell concurrent triggers apart.
 */
package it.garnotix.myapplication.transactions;

import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.self_db.model.StripePendingTransaction;

public interface SendTransactionsManagerResponder
{
   /**
    * The fields object is the one supplied when the request was built, so the implementer can read
    * action-specific data such as notification ids.
    */
   void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, SendTransactionsTaskFields fields);

   void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO);

   /**
    * The pending transaction that produced the request is handed back together with the response.
    */
   void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripePendingTransaction pendingTransactionToDeleteAfterSuccess);

   void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction sendTransactionsTaskAction);

   void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayGetNewPacketTaskParameters parameters);

   /**
    * Alongside the exception, the implementer is told whether the failed send may be retried
    * through the backup path.
    */
   void onTaskFailedWithException(Exception exception, boolean retryWithBackup, SendTransactionsTaskAction sendTransactionsTaskAction);

   void onTaskQueueStarted(SendTransactionsTaskAction sendTransactionsTaskAction);

   void onTaskQueueTerminated(SendTransactionsTaskAction sendTransactionsTaskAction);
}
