/*
 * Runs the transactions HTTP request through BaseHttpAsyncTask and, on completion, routes the
 * NetworkTaskResult to a SendTransactionsObserver. The observer is held through a weak reference,
 * so the task does not keep it alive. The fields object given at construction is passed back with
 * the success callback, tying the raw response to the action that started it.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

public class SendTransactionsTask extends BaseHttpAsyncTask<String>
{

   private final WeakReference<SendTransactionsObserver> observerWeakReference;
   private final SendTransactionsTaskFields attributes;

   SendTransactionsTask(Context context, SendTransactionsTaskFields attributes, SendTransactionsObserver sendTransactionsObserver)
   {
      super(context);
      this.attributes = attributes;
      observerWeakReference = new WeakReference<>(sendTransactionsObserver);
   }

   @Override
   protected void onPostExecute(NetworkTaskResult<String> result)
   {
      super.onPostExecute(result);

      // If the observer has been garbage-collected, the result is dropped without any callback.
      SendTransactionsObserver observer = observerWeakReference.get();
      if (observer != null)
      {
         // Checks run in priority order: a non-null body counts as success even if a status code
         // is also set, and a status code wins over an exception. If all three are null, no
         // callback fires.
         if (result.getResults() != null)
         {
            observer.sendTransactionsTaskSuccessful(result.getResults(), attributes);
         }
         else
         {
            if (result.getHttpStatusCode() != null)
            {
               observer.sendTransactionsTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            }
            else
            {
               if (result.getException() != null)
               {
                  observer.sendTransactionsTaskFailedWithException(result.getException());
               }
            }
         }
      }
   }

}
