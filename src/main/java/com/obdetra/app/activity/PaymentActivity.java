/*
 * Takes the package amount from the intent, loads server config and lets the user pay with Google
 * Pay or Paytm. Either button first creates an INITIATED transaction on the server; the returned
 * copy is kept in transactionRef and drives the chosen flow. Google Pay runs as a UPI intent whose
 * result arrives in onActivityResult, while Paytm first fetches a checksum from the server, then
 * runs the Paytm SDK, whose callbacks report the outcome. Each outcome sets transactionRef to
 * COMPLETED or FAILED and sends it through updateTransactionData, which shows the final toast.
 * processGpay and preparePayTmParams read config and the merchant id, which getConfigValue fills.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.Transaction;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Status;
import com.obdetra.app.utils.Utils;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentActivity extends AppCompatActivity {

    Context context;
    ProgressDialog progressDialog;
    TextView tvAmount;
    RelativeLayout gpay ,rl_paytm;
    /**
     * Matched in onActivityResult to recognise the result of the UPI intent started in
     * processGpay.
     */
    private static final int TEZ_REQUEST_CODE = 123;
    private static final String GOOGLE_TEZ_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user";
    /**
     * The transaction id is appended per order in preparePayTmParams.
     */
    private static final String PAYTM_CALLBACK_URL = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=";


    /**
     * Holds the string passed by MenWalletActivity, ₹ sign included, or "0" when the intent
     * carries no extras.
     */
    String amount = "0";
    /**
     * Static, so shared by all instances; filled by getConfigValue and read by processGpay for the
     * GPAY payee.
     */
    static Map<String, String> config;

    /**
     * Copied from the config response; preparePayTmParams sends it as MID.
     */
    private static String PAYTM_MERCHANT_ID;

    /**
     * Server-returned copy of the current transaction; the payment result handlers change its
     * status and send it back.
     */
    Transaction transactionRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        context = getApplicationContext();
        gpay = findViewById(R.id.pay_gpay);
        rl_paytm = findViewById(R.id.pay_paytm);
        progressDialog = Utils.getProgressDialog(this);
        tvAmount = findViewById(R.id.tv_pay_amount);

        Toolbar toolbar = findViewById(R.id.cart_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Cart");

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            this.amount = b.getString(Constants.AMOUNT);  //get the parameter
        }

        // The amount still has its ₹ sign, so an extra of "₹499" shows as "₹499.00".
        tvAmount.setText(this.amount+".00");


        gpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiatePayment("GPAY");
            }
        });

        rl_paytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiatePayment("PAYTM");
            }
        });

        // Config loads asynchronously after the payment listeners are attached.
        getConfigValue();
    }


    /**
     * Fetches the server's key/value config; on a 2xx response stores the whole map and extracts
     * the Paytm merchant id, otherwise only dismisses the dialog or shows a toast on transport
     * failure.
     */
    private void getConfigValue() {
        progressDialog.show();
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        Call<Map<String, String>> response = service.getConfig();
        response.enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    config = response.body();
                    PAYTM_MERCHANT_ID = config.get("PAYTM_MERCHANT_ID").toString();
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PaymentActivity.this.context,
                        "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates the server-side record before any payment starts, because both flows need the id the
     * server assigns. mode is "GPAY" or "PAYTM" from the two click handlers; any value other than
     * GPAY takes the Paytm path. The user id fills userid, createdBy and modifiedBy alike.
     */
    private void initiatePayment(final String mode) {
        Transaction transaction = new Transaction();
        // Strips the ₹ sign before parsing: "₹499" becomes "499" and then 499.0; Float.valueOf
        // throws NumberFormatException if what remains is not a number.
        transaction.setAmount(Float.valueOf(amount.replace("₹", "")));
        transaction.setStatus(Status.INITIATED.toString());
        transaction.setType(mode);
        transaction.setUserid(Constants.USER.getId());
        transaction.setCreatedBy(Constants.USER.getId());
        transaction.setModifiedBy(Constants.USER.getId());

        progressDialog.show();
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        Call<Transaction> response = service.createTransaction(transaction);
        response.enqueue(new Callback<Transaction>() {
            @Override
            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // The server's copy replaces the local object and supplies the id used as UPI
                    // tr and Paytm ORDER_ID.
                    transactionRef = response.body();
                    if ("GPAY".equalsIgnoreCase(mode)) {
                        processGpay(transactionRef);
                    } else {
                        processPaytm(transactionRef);
                    }

                }
            }

            @Override
            public void onFailure(Call<Transaction> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PaymentActivity.this.context,
                        "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }


    private void processGpay(Transaction transaction) {
        Uri uri = new Uri.Builder()
                .scheme("upi")
                .authority("pay")
                .appendQueryParameter("pa", config.get("GPAY"))
                .appendQueryParameter("pn", "Obdetra")
                .appendQueryParameter("mc", transaction.getId())
                .appendQueryParameter("tr", transaction.getId())
                .appendQueryParameter("tn", "Buy me a coffeee ☺")
                .appendQueryParameter("am", transaction.getAmount().toString())
                .appendQueryParameter("cu", "INR")
                .build();


        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setPackage(GOOGLE_TEZ_PACKAGE_NAME);
        startActivityForResult(intent, TEZ_REQUEST_CODE);
    }

    /**
     * Asks the server for a checksum over the order parameters without CHECKSUMHASH;
     * redirectToPaytm then rebuilds the same parameters from the same transaction and adds the
     * checksum, so both maps must agree. This is given transactionRef, the object the SDK
     * callbacks later update.
     */
    private void processPaytm(final Transaction transaction) {
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        Call<Map<String, String>> response = service.getCheckSum(preparePayTmParams(null, transaction));
        response.enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // The server returns the checksum under key CHECKSUM; Paytm expects it under
                    // CHECKSUMHASH.
                    String checkSum = response.body().get("CHECKSUM");
                    redirectToPaytm(checkSum, transaction);
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PaymentActivity.this.context,
                        "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }


    private void redirectToPaytm(String checksum, final Transaction transaction) {
        // Uses the Paytm SDK's production environment.
        PaytmPGService Service = PaytmPGService.getProductionService();
        // The cast holds because preparePayTmParams always builds a HashMap.
        PaytmOrder Order = new PaytmOrder((HashMap<String, String>) preparePayTmParams(checksum, transaction));
        Service.initialize(Order, null);
        // Each callback below marks transactionRef and sends it to updateTransactionData, so every
        // SDK outcome ends in exactly one server update.
        Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason(inErrorMessage);
                updateTransactionData(transactionRef);
            }

            @Override
            public void onTransactionResponse(Bundle inResponse) {
                Log.d("result", String.valueOf(inResponse));
                inResponse.getString("ORDERID");
                // Only STATUS equal to TXN_SUCCESS, in any letter case, counts as completed; the
                // whole response bundle's text is stored either as the response or as the failure
                // reason.
                String status = inResponse.getString("STATUS");
                if ("TXN_SUCCESS".equalsIgnoreCase(status)) {
                    transactionRef.setStatus(Status.COMPLETED.toString());
                    transactionRef.setResponse(inResponse.toString());
                    updateTransactionData(transactionRef);
                } else {
                    transactionRef.setStatus(Status.FAILED.toString());
                    transactionRef.setFailureReason(inResponse.toString());
                    updateTransactionData(transactionRef);
                }
            }


            @Override
            public void networkNotAvailable() {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason("Network not available");
                updateTransactionData(transactionRef);
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason(inErrorMessage);
                updateTransactionData(transactionRef);
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason(inErrorMessage);
                updateTransactionData(transactionRef);
            }

            @Override
            public void onBackPressedCancelTransaction() {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason("onBackPressedCancelTransaction");
                updateTransactionData(transactionRef);
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                transactionRef.setStatus(Status.FAILED.toString());
                transactionRef.setFailureReason(inErrorMessage);
                updateTransactionData(transactionRef);
            }
        });
    }


    /**
     * Called twice per Paytm payment: once with a null checksum to build the map the server signs,
     * once with the checksum to build the SDK order. For transaction id T1 and amount 499.0,
     * ORDER_ID is T1, TXN_AMOUNT is "499.0" and CALLBACK_URL ends with ORDER_ID=T1.
     */
    public Map<String, String> preparePayTmParams(String checksum, Transaction transaction) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("CALLBACK_URL", PAYTM_CALLBACK_URL + transaction.getId());
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("CUST_ID", Constants.USER.getId());
        paramMap.put("INDUSTRY_TYPE_ID", "Retail");
        paramMap.put("MID", PAYTM_MERCHANT_ID);
        paramMap.put("WEBSITE", "DEFAULT");
        paramMap.put("ORDER_ID", transaction.getId());
        paramMap.put("TXN_AMOUNT", transaction.getAmount().toString());
        if(checksum != null){
            paramMap.put("CHECKSUMHASH", checksum);
        }
        return paramMap;
    }

    /**
     * Back simply finishes the activity, same as the toolbar up arrow.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();// close this activity and return to the previous activity (if there is any)
        return true;
    }


    /**
     * Sends the updated transaction to the server with createdOn and modifiedOn cleared, then
     * reports the outcome. The toast reflects the status set locally before the call, not anything
     * in the server's reply body.
     */
    private void updateTransactionData(final Transaction transaction) {
        progressDialog.show();
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        transaction.setModifiedOn(null);
        transaction.setCreatedOn(null);
        Call<Transaction> response = service.updateTransaction(transaction);
        response.enqueue(new Callback<Transaction>() {
            @Override
            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Compares against the status string set by the caller, COMPLETED or FAILED.
                    if (transaction.getStatus().equalsIgnoreCase(Status.COMPLETED.toString())){
                        Toast.makeText(PaymentActivity.this.context,
                                "Payment successful", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(PaymentActivity.this.context,
                                "Payment failed.Try again later!!" , Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PaymentActivity.this.context,
                            "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Transaction> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PaymentActivity.this.context,
                        "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the UPI request is handled; the Status extra is compared case-insensitively, so
        // anything other than SUCCESS, including a missing extra, marks the transaction FAILED.
        if (requestCode == TEZ_REQUEST_CODE) {
            // data is null when the user backs out of the UPI app
            String status = data != null ? data.getStringExtra("Status") : null;
            if ("SUCCESS".equalsIgnoreCase(status)){
                transactionRef.setStatus(Status.COMPLETED.toString());
                updateTransactionData(transactionRef);
            }
            else
            {
                transactionRef.setStatus(Status.FAILED.toString());
                updateTransactionData(transactionRef);
            }
            Log.d("result", String.valueOf(status));
            Log.d("result", String.valueOf(data));
        }
    }
}
