/*
 * Retrofit declaration of the app's REST calls for login, registration, balance, packages, config,
 * payments and call records. Each method returns a Call for the caller to enqueue or execute.
 * Bodies are converted by the Gson that HttpUtil builds with Constants.DATE_FORMAT, and callbacks
 * run on the main thread.
 */
package com.obdetra.app.client;

import com.obdetra.app.domain.Balance;
import com.obdetra.app.domain.CallDetail;
import com.obdetra.app.domain.CustomCallDetail;
import com.obdetra.app.domain.Package;
import com.obdetra.app.domain.Transaction;
import com.obdetra.app.domain.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The app's REST server, relative to Constants.BASE_URL.
 */
public interface HttpClient {
    @POST("users/login")
    Call<User> login(@Body User user);

    @POST("users")
    Call<User> createUser(@Body User user);

    /**
     * The user id is placed in the URL path rather than sent as a body.
     */
    @GET("balance/{userid}")
    Call<Balance> getBalance(@Path("userid") String userid);

    @GET("packages")
    Call<List<Package>> getPackages();

    @GET("config")
    Call<Map<String, String>> getConfig();

    @POST("transactions")
    Call<Transaction> createTransaction(@Body Transaction transaction);

    @PUT("transactions")
    Call<Transaction> updateTransaction(@Body Transaction transaction);

    /**
     * Sends a map of payment parameters and receives a map back, keyed by whatever names the
     * server uses.
     */
    @POST("transactions/checksum")
    Call<Map<String, String>> getCheckSum(@Body Map<String, String> params);

    /**
     * TransactionHistoryActivity lists the result of this call.
     */
    @GET("transactions/user/{userid}")
    Call<List<Transaction>> getTransactions(@Path("userid") String userid);

    @POST("calls")
    Call<CallDetail> createCallDetail(@Body CallDetail callDetail);

    @PUT("calls")
    Call<CallDetail> updateCallDetail(@Body CallDetail callDetail);

    /**
     * Returns history rows that already carry both parties' names.
     */
    @GET("calls/user/{userid}")
    Call<List<CustomCallDetail>> getCallHistory(@Path("userid") String userid);
}
