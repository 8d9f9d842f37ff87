/*
 * Tests buying talk time: the wallet's package list and buy button, then the payment screen's GPay
 * and Paytm paths. GPay goes out as a UPI intent whose result the test feeds back, and Paytm goes
 * through PaytmPGService, whose static paid flag the test switches. Each path is checked by its
 * toast and by the talk time the server then reports, with ₹100 worth 600 seconds.
 */
package com.obdetra.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obdetra.app.activity.MenWalletActivity;
import com.obdetra.app.activity.PaymentActivity;
import com.obdetra.app.activity.TransactionHistoryActivity;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.paytm.pgsdk.PaytmPGService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends Host {

    /**
     * The list must already be measured and laid out, or the view holder is null.
     */
    private static String text(RecyclerView rows, int position, int id) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Opens the payment screen for ₹100, passed as display text with the rupee sign.
     */
    private PaymentActivity payment(User man) throws Exception {
        logIn(man);
        PaymentActivity payment = open(new Intent(app, PaymentActivity.class).putExtra(Constants.AMOUNT, "\u20B9100"), PaymentActivity.class);
        settle();
        return payment;
    }

    /**
     * Pays by GPay; the UPI app answers with the given status, or with nothing.
     */
    private void gpay(PaymentActivity payment, String status) throws Exception {
        click(payment, R.id.pay_gpay);
        settle();
        ShadowActivity.IntentForResult upi = shadowOf(payment).getNextStartedActivityForResult();
        // The UPI request must target that app package, with the fixed payee and an amount of
        // 100.0 parsed from the ₹100 text.
        assertEquals("com.google.android.apps.nbu.paisa.user", upi.intent.getPackage());
        assertEquals("obdetra@upi", upi.intent.getData().getQueryParameter("pa"));
        assertEquals("100.0", upi.intent.getData().getQueryParameter("am"));
        // A null status sends back RESULT_OK with no data intent at all.
        shadowOf(payment).receiveResult(upi.intent, Activity.RESULT_OK, status == null ? null : new Intent().putExtra("Status", status));
        settle();
    }

    /**
     * Talk time in seconds, as the server reports it.
     */
    private int talkTime(User man) throws Exception {
        return server.getBalance(man.getId()).execute().body().getTime();
    }

    @Test
    public void walletListsPackagesAndBuysThePickedOne() throws Exception {
        User man = user("Male");
        logIn(man);
        pay(man, 50);
        Activity wallet = open(MenWalletActivity.class);
        settle();
        // A ₹50 payment shows as ₹50.0 in the wallet header.
        assertEquals("\u20B950.0", ((TextView) wallet.findViewById(R.id.men_wallet_balance)).getText().toString());
        RecyclerView rows = wallet.findViewById(R.id.rv_men_wallet);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Three packages; position 1 is Silver at 17% off.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Silver", text(rows, 1, R.id.pack_row_name));
        assertEquals("17%", text(rows, 1, R.id.pack_row_discount));

        // Buying with nothing picked shows a toast and starts no screen.
        click(wallet, R.id.tv_wallet_buy);
        assertEquals("Please select the package", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wallet).getNextStartedActivity());

        // Picking Silver and buying opens the payment screen at ₹100.00 and finishes the wallet.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(wallet, R.id.tv_wallet_buy);
        Activity payment = follow(wallet);
        assertEquals("\u20B9100.00", ((TextView) payment.findViewById(R.id.tv_pay_amount)).getText().toString());
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void gpaySuccessCreditsAndUnpaidPaytmFailsBothListed() throws Exception {
        User man = user("Male");
        PaymentActivity payment = payment(man);
        gpay(payment, "SUCCESS");
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        // One successful ₹100 payment gives 600 seconds.
        assertEquals(600, talkTime(man));

        // Paytm is unpaid by default, so this payment fails and the time stays at 600.
        click(payment, R.id.pay_paytm);
        settle();
        assertEquals("Payment failed.Try again later!!", ShadowToast.getTextOfLatestToast());
        assertEquals(600, talkTime(man));

        Activity history = open(TransactionHistoryActivity.class);
        settle();
        RecyclerView rows = history.findViewById(R.id.transactionhistory_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Newest first: the failed Paytm row is at position 0 and the completed GPay row at 1.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("PAYTM FAILED", text(rows, 0, R.id.transaction_history_type) + " " + text(rows, 0, R.id.transaction_history_status));
        assertEquals("GPAY COMPLETED", text(rows, 1, R.id.transaction_history_type) + " " + text(rows, 1, R.id.transaction_history_status));
        assertEquals("\u20B9100.0", text(rows, 1, R.id.transaction_history_amount));
    }

    @Test
    public void abandonedGpayFailsAndPaidPaytmCredits() throws Exception {
        User man = user("Male");
        PaymentActivity payment = payment(man);
        // No result data counts as a failure and credits nothing.
        gpay(payment, null);
        assertEquals("Payment failed.Try again later!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, talkTime(man));

        // The paid flag is static, so finally resets it even if the click throws, keeping later
        // tests on the unpaid default.
        PaytmPGService.setPaidForTest(true);
        try {
            click(payment, R.id.pay_paytm);
            settle();
        } finally {
            PaytmPGService.setPaidForTest(false);
        }
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        // Only the Paytm payment counted: 600 seconds from ₹100.
        assertEquals(600, talkTime(man));
    }
}
