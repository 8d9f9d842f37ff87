/*
 * Shows the logged-in user's payment history in a list. onCreate builds the toolbar and list,
 * shows a blocking spinner and asks the server for the transactions of Constants.USER. The reply
 * arrives on the main thread and installs the inner adapter, which turns each Transaction into a
 * row with amount, type, status and a relative time. Constants.USER and Constants.BASE_URL must
 * both be set before this screen opens.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.Transaction;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the logged-in user's payments, newest first as the server sends them.
 */
public class TransactionHistoryActivity extends AppCompatActivity {

    /**
     * Application context, kept so the callbacks and the adapter can show toasts and format times
     * without holding this activity.
     */
    Context context;
    private RecyclerView recyclerView;
    ProgressDialog progressDialog;
    /**
     * Image for an empty history; it is hidden only once a reply with at least one transaction
     * arrives.
     */
    ImageView noresult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        Toolbar toolbar = findViewById(R.id.transactionhistory_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Transaction history");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        noresult = findViewById(R.id.img_noresult);

        recyclerView = findViewById(R.id.transactionhistory_recycler_view);
        // Rows never change the list's own size, so the RecyclerView can skip relayout when its
        // contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        context = getApplicationContext();

        // The spinner cannot be cancelled, so each callback below must dismiss it or the screen
        // stays blocked.
        progressDialog = Utils.getProgressDialog(this);
        progressDialog.show();

        // Uses the shared Retrofit instance, so Constants.BASE_URL must already be set when
        // HttpUtil is first loaded.
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        // HttpUtil posts callbacks to the main looper, which is why the views can be touched
        // directly inside them.
        service.getTransactions(Constants.USER.getId()).enqueue(new Callback<List<Transaction>>() {
            @Override
            public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                // Dismissed first, so the spinner goes away whatever the reply holds.
                progressDialog.dismiss();
                // A non-2xx reply shows no message, installs no adapter and leaves the
                // empty-history image as it was.
                if (response.isSuccessful()) {
                    List<Transaction> transactions = response.body();
                    if (!transactions.isEmpty()) {
                        noresult.setVisibility(View.GONE);
                    }
                    // The adapter is installed even for an empty list, in which case it simply
                    // shows no rows.
                    recyclerView.setAdapter(new TransactionHistoryAdapter(transactions));
                }
            }

            @Override
            public void onFailure(Call<List<Transaction>> call, Throwable t) {
                progressDialog.dismiss();
                // Reached on network or parse failure; a toast is the only feedback and no retry
                // is made.
                Toast.makeText(context, "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Back simply finishes, returning to whichever screen opened this one.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Up navigation also just finishes, rather than rebuilding a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Inner class so rows can use the activity's application context when formatting times.
     */
    public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder> {
        /**
         * Kept as the reference the server reply produced; the row count and contents come
         * straight from it.
         */
        private List<Transaction> transactions;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView amount, type, status, timestamp;

            public ViewHolder(View v) {
                super(v);
                amount = v.findViewById(R.id.transaction_history_amount);
                type = v.findViewById(R.id.transaction_history_type);
                status = v.findViewById(R.id.transaction_history_status);
                timestamp = v.findViewById(R.id.transaction_history_time);
            }
        }

        public TransactionHistoryAdapter(List<Transaction> transactions) {
            this.transactions = transactions;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The row is inflated against the parent for layout parameters but not attached, since
            // RecyclerView attaches it itself.
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.transaction_history_row, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            Transaction transaction = transactions.get(i);
            // Prefixes the rupee sign to Float's own text, so an amount of 199 appears as
            // "₹199.0".
            viewHolder.amount.setText("\u20B9" + transaction.getAmount().toString());
            viewHolder.type.setText(transaction.getType());
            viewHolder.status.setText(transaction.getStatus());
            // Times are shown relative to now; for example, a payment made 90 minutes ago gives
            // 5,400,000 ms, which divided by an hour is 1, so "1 hours ago".
            viewHolder.timestamp.setText(Utils.getTimeAgo(transaction.getCreatedOn().getTime(), context));
        }

        @Override
        public int getItemCount() {
            return transactions.size();
        }
    }
}
