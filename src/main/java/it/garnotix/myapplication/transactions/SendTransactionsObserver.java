/*
 * Callback interface for raw HTTP outcomes: success delivers the unparsed response string, and
 * failure delivers a status code or an exception, with separate methods for regular and backup
 * sends.
 */
package it.garnotix.myapplication.transactions;

public interface SendTransactionsObserver
{
   void sendTransactionsTaskSuccessful(String httpTaskResultString, SendTransactionsTaskFields fields);

   void sendTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

   void sendBackupTransactionsTaskSuccessful(String httpTaskResultString);

   void sendBackupTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

   void sendTransactionsTaskFailedWithException(Exception exception);

   void sendBackupTransactionsTaskFailedWithException(Exception exception);
}
