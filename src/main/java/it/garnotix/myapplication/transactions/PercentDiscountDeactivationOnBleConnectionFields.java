/*
 * Fields object that tags a send-transactions run with the
 * PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION action; it carries nothing else.
 */
package it.garnotix.myapplication.transactions;

public class PercentDiscountDeactivationOnBleConnectionFields extends SendTransactionsTaskFields {

    public PercentDiscountDeactivationOnBleConnectionFields(){
        super(SendTransactionsTaskAction.PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION);
    }
}
