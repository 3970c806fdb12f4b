/*
 * Fields object that tags a send-transactions run with the PERCENT_PROMOTION_DEACTIVATION action
 * by passing only that action to the superclass.
 */
package it.garnotix.myapplication.transactions;

public class PerCentDiscountDeactivationFields extends SendTransactionsTaskFields {

    public PerCentDiscountDeactivationFields(){
        super(SendTransactionsTaskAction.PERCENT_PROMOTION_DEACTIVATION);
    }
}
