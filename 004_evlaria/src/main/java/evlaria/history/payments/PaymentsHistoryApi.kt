/*
 * Declares lookups of driver payment history for a day, week or month, each giving a parsed
 * response or null; the companion holds the matching request paths.
 */
package evlaria.history.payments

import evlaria.history.payments.models.PaymentsHistoryResponse

interface PaymentsHistoryApi {
    fun getDailyPaymentsHistory(): PaymentsHistoryResponse?

    fun getWeeklyPaymentsHistory(): PaymentsHistoryResponse?

    fun getMonthlyPaymentsHistory(): PaymentsHistoryResponse?

    companion object {
        /** API Paths */
        const val PAYMENTS_HISTORY_DAILY_PATH = "/driver_payment_history/daily?version=1"
        // All three paths ask for version 1 through a query parameter.
        const val PAYMENTS_HISTORY_WEEKLY_PATH = "/driver_payment_history/weekly?version=1"
        const val PAYMENTS_HISTORY_MONTHLY_PATH = "/driver_payment_history/monthly?version=1"
    }
}
