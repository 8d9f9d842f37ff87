/*
 * Shows the signed-in user's call history as a scrolling list. onCreate sets up the toolbar and
 * the RecyclerView, shows a progress dialog and asks the server for the calls of Constants.USER
 * without blocking. The callback dismisses the dialog and, on success, wraps the returned list in
 * the inner CallHistoryAdapter. The no-result image stays visible unless the list has entries.
 * Constants.USER must already be set, because both the request and each row binding read it.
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
import com.obdetra.app.domain.CustomCallDetail;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallHistoryActivity extends AppCompatActivity {

    /**
     * Application context, set in onCreate before the request is sent; the failure toast and each
     * row's relative time both use it.
     */
    Context context;
    private RecyclerView recyclerView;
    private CallHistoryAdapter mAdapter;
    ProgressDialog progressDialog;
    /**
     * Stays null until a successful response arrives; the adapter receives this same list.
     */
    List<CustomCallDetail> customCallDetails;
    /**
     * Placeholder image, hidden only once a non-empty result comes back.
     */
    ImageView noresult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        Toolbar toolbar = findViewById(R.id.callhistory_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Call history");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        noresult = findViewById(R.id.img_noresult);

        recyclerView = findViewById(R.id.callhistory_recycler_view);
        // Lets the RecyclerView skip re-measuring itself whenever its rows change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        context = getApplicationContext();

        // The dialog is shown before the request and dismissed in both callbacks, so it closes
        // whether the call succeeds, is rejected or fails.
        progressDialog = Utils.getProgressDialog(CallHistoryActivity.this);
        progressDialog.show();

        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        Call<List<CustomCallDetail>> response = service.getCallHistory(Constants.USER.getId());
        response.enqueue(new Callback<List<CustomCallDetail>>() {
            @Override
            public void onResponse(Call<List<CustomCallDetail>> call, Response<List<CustomCallDetail>> response) {
                progressDialog.dismiss();
                // A non-success status only dismisses the dialog: no adapter is set and the
                // placeholder remains.
                if (response.isSuccessful()) {
                    customCallDetails = response.body();
                    // An empty list keeps the placeholder visible, yet the adapter is still
                    // attached and shows zero rows.
                    if(!customCallDetails.isEmpty()){
                        noresult.setVisibility(View.GONE);
                    }
                    mAdapter = new CallHistoryAdapter(customCallDetails);
                    recyclerView.setAdapter(mAdapter);
                }
            }

            @Override
            public void onFailure(Call<List<CustomCallDetail>> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back and the toolbar's up arrow both simply finish, returning to whatever screen lies
        // below on the stack.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Binds each CustomCallDetail to one inflated call_history_row; the row count follows the list
     * it is given.
     */
    public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> {
        private List<CustomCallDetail> customCallDetails;

        /**
         * Looks up the three text views once per inflated row, so that rebinding a recycled row
         * does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name, duration, timestamp;

            public ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.call_history_name);
                duration = v.findViewById(R.id.call_history_duration);
                timestamp = v.findViewById(R.id.call_history_time);
            }
        }


        public CallHistoryAdapter(List<CustomCallDetail> customCallDetails) {
            this.customCallDetails = customCallDetails;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.call_history_row, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            CustomCallDetail customCallDetail = customCallDetails.get(i);
            // A case-insensitive match on "male" shows the call's toname; any other gender value
            // shows its fromname.
            if (Constants.USER.getGender().equalsIgnoreCase("male")) {
                viewHolder.name.setText(customCallDetail.getToname());
            } else {
                viewHolder.name.setText(customCallDetail.getFromname());
            }
            // The duration is narrowed to an int with intValue before Utils.timeConversion formats
            // it.
            viewHolder.duration.setText(Utils.timeConversion(customCallDetail.getDuration().intValue()));
            // getTime gives the creation moment in epoch milliseconds, which Utils.getTimeAgo
            // turns into relative text using the stored application context.
            viewHolder.timestamp.setText(Utils.getTimeAgo(customCallDetail.getCreatedOn().getTime(), CallHistoryActivity.this.context));
        }

        @Override
        public int getItemCount() {
            return customCallDetails.size();
        }
    }
}
