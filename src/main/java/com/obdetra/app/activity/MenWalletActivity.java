/*
 * Shows the wallet screen: the balance and remaining time read from Constants.balance, plus a list
 * of packages fetched from the server into a RecyclerView. The inner PackageAdapter binds each
 * Package to a row with a radio button. Tapping a row or its button writes lastSelectedPosition
 * and that row's displayed offer text into selectedAmount, both fields of the enclosing activity.
 * The buy button hands selectedAmount to PaymentActivity under Constants.AMOUNT and finishes this
 * screen, so it is not left on the back stack behind the payment screen.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.Package;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenWalletActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private PackageAdapter mAdapter;

    Context context;
    ProgressDialog progressDialog;
    TextView buy, balance, time;

    List<Package> packages;

    /**
     * Adapter position of the chosen package; -1 matches no row, so no radio button is checked
     * until the user taps one.
     */
    private int lastSelectedPosition = -1;

    /**
     * Text of the chosen row's offer view, ₹ prefix included, e.g. "₹499"; the value "0" means
     * nothing is chosen and makes the buy button show a toast instead.
     */
    private String selectedAmount = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_men_wallet);


        recyclerView = findViewById(R.id.rv_men_wallet);
        buy = findViewById(R.id.tv_wallet_buy);

        balance = findViewById(R.id.men_wallet_balance);
        time = findViewById(R.id.men_wallet_remaining_time);

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring on each notifyDataSetChanged from a selection.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Application context used for the Toasts raised from the click listener and network
        // callbacks.
        context = getApplicationContext();
        progressDialog = Utils.getProgressDialog(this);

        Toolbar toolbar = findViewById(R.id.wallet_toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar, so these
        // calls act on it.
        getSupportActionBar().setTitle("Wallet");

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list stays empty until the asynchronous response installs an adapter; the buy
        // listener below is attached before the packages arrive.
        getPackagesDetails();

         buy.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 if (selectedAmount.equalsIgnoreCase("0"))
                 {
                     Toast.makeText(MenWalletActivity.this.context,
                             "Please select the package", Toast.LENGTH_LONG).show();
                 }else {
                     // The amount travels as a string extra still carrying the ₹ sign;
                     // PaymentActivity strips it before parsing. finish() removes this screen so
                     // leaving payment does not return here.
                     Intent intent = new Intent(MenWalletActivity.this, PaymentActivity.class);
                     Bundle b = new Bundle();
                     b.putString(Constants.AMOUNT, selectedAmount);
                     intent.putExtras(b);
                     startActivity(intent);
                     finish();
                 }

             }
         });

         // Both values come from the shared Constants.balance, which must already be loaded when
         // this screen opens; the time is narrowed to int for Utils.timeConversion.
         balance.setText("₹"+Constants.balance.getBalance().toString());
        time.setText("Remaining Time - "+ Utils.timeConversion(Constants.balance.getTime().intValue()));

    }


    /**
     * Shows the progress dialog, requests the package list through Retrofit and, on a 2xx
     * response, wraps the body in a new PackageAdapter. A non-2xx response only dismisses the
     * dialog, leaving the list empty; a transport failure also shows a toast.
     */
    private void getPackagesDetails() {
        progressDialog.show();
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        Call<List<Package>> response = service.getPackages();
        response.enqueue(new Callback<List<Package>>() {
            @Override
            public void onResponse(Call<List<Package>> call, Response<List<Package>> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    packages = response.body();

                    mAdapter = new PackageAdapter(packages);
                    recyclerView.setAdapter(mAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<Package>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(MenWalletActivity.this.context,
                        "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });

    }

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
     * Adapter over the fetched packages; its holders write the selection into the enclosing
     * activity's fields rather than keeping it themselves.
     */
    public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {
        private List<Package> packages;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView amount,plan,offer,discount;
            public RadioButton radioButton;
            public ViewHolder(View itemView) {
                super(itemView);
                amount =  itemView.findViewById(R.id.pack_row_amount);
                plan =  itemView.findViewById(R.id.pack_row_name);
                offer = itemView.findViewById(R.id.pack_row_offer);
                discount = itemView.findViewById(R.id.pack_row_discount);
                radioButton = itemView.findViewById(R.id.package_select);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notifyDataSetChanged rebinds every row so that only the row at the new
                        // lastSelectedPosition stays checked. The amount is taken from the offer
                        // view, so it carries the ₹ prefix set in onBindViewHolder.
                        lastSelectedPosition = getAdapterPosition();
                        notifyDataSetChanged();
                        selectedAmount = offer.getText().toString();
                    }
                });

                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same handler as the row click, so tapping the radio button itself
                        // selects identically.
                        lastSelectedPosition = getAdapterPosition();
                        notifyDataSetChanged();
                        selectedAmount = offer.getText().toString();
                    }
                });
            }
        }

        /**
         * Stores the given list reference; getItemCount reads its size on every layout pass.
         */
        public PackageAdapter(List<Package> dataset) {
            packages = dataset;
        }

        @Override
        @NonNull
        public PackageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.package_row, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PackageAdapter.ViewHolder viewHolder, int i) {
            Package packageObj = packages.get(i);
            viewHolder.amount.setText(packageObj.getOriginal_amount());
            viewHolder.plan.setText(packageObj.getName());
            // Prefixes the final amount with ₹; this exact text becomes selectedAmount when the
            // row is tapped.
            viewHolder.offer.setText("₹"+packageObj.getFinal_amount());
            viewHolder.discount.setText(packageObj.getDiscount_percentage()+"%");

            // Set on every bind, true or false, because a recycled holder keeps the checked state
            // of the row it showed before.
            viewHolder.radioButton.setChecked(lastSelectedPosition == i);
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }
    }
}
