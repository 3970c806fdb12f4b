/*
 * Monthly totals of recharges and expenses as boxed Long values, which are null when absent.
 */
package it.garnotix.myapplication.dto;

public class GetMonthlySummaryTaskResponseDTO {
    private Long recharges;
    private Long expenses;

    public Long getExpenses() {
        return expenses;
    }

    public Long getRecharges() {
        return recharges;
    }
}
