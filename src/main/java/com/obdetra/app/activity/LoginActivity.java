/*
 * Signs a user in with a mobile number and password, then opens the home screen for their gender.
 * The login button checks, in order, that the terms box is ticked, that both fields are filled and
 * that the number is at least ten characters long; only then is a User sent to the server. On
 * success the returned user is saved as JSON in private shared preferences under
 * Constants.userInfo, placed in Constants.USER and marked online in Firebase. navigateToHome then
 * picks the screen and the FCM topic. The register button opens RegisterActivity on top of this
 * screen.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Utils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    EditText mobilenumber, password;
    Button login, register;
    Context context;
    /**
     * Private preferences file named after the app_name string; the saved login JSON is written
     * here.
     */
    SharedPreferences mPrefs;
    Gson gson;
    CheckBox terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = getApplicationContext();
        mPrefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        gson = new Gson();
        terms = findViewById(R.id.chk_terms);
        String checkBoxText = "I agree with <a href='https://static-pages.example/privacypoliccy.html' > Terms and Conditions</a>";
        // Html.fromHtml turns the anchor into a link span inside the checkbox label.
        terms.setText(Html.fromHtml(checkBoxText));
        // Without the link movement method the link would be drawn but would not respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        mobilenumber = findViewById(R.id.lgn_etmobilenumber);
        password = findViewById(R.id.lgn_etpassword);
        login = findViewById(R.id.lgn_btnlogin);
        register = findViewById(R.id.lgn_btnregister);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms are checked first, so an unticked box is reported even when both fields
                // are empty.
                if (!terms.isChecked()) {
                    Toast.makeText(context, "You need to accept terms and conditions", Toast.LENGTH_LONG).show();
                } else {
                    String strMobilenumber = mobilenumber.getText().toString();
                    String strPassword = password.getText().toString();
                    if (strMobilenumber.isEmpty() || strPassword.isEmpty()) {
                        Toast.makeText(context, "Enter mobilnumber and password", Toast.LENGTH_LONG).show();
                    } else {
                        // Only the length is checked here: 9 characters is rejected, while 10 or
                        // more goes on to the server.
                        if (strMobilenumber.length() < 10) {
                            Toast.makeText(context, "Enter valid mobile number", Toast.LENGTH_LONG).show();
                        } else {
                            final ProgressDialog progressDialog = Utils.getProgressDialog(LoginActivity.this);
                            // The request body carries only the mobile number and password; the
                            // server's reply supplies the full user.
                            User user = new User();

                            user.setMobilenumber(strMobilenumber);
                            user.setPassword(strPassword);

                            progressDialog.show();
                            HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
                            Call<User> response = service.login(user);
                            response.enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    progressDialog.dismiss();
                                    if (response.isSuccessful()) {
                                        User user = response.body();
                                        String json = gson.toJson(user);
                                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                                        prefsEditor.putString(Constants.userInfo, json);
                                        // commit writes synchronously, so the saved login is on
                                        // disk before this screen navigates away.
                                        prefsEditor.commit();
                                        // Set before the Firebase update and navigation, so the
                                        // home screens and the lifecycle observer in the
                                        // application class see the signed-in user.
                                        Constants.USER = user;
                                        FirebaseDBUtils.updateFirebaseRecord(user, true);
                                        navigateToHome(user);
                                    } else {
                                        Gson gson = new Gson();
                                        // A failed reply's body is read as an Error JSON object
                                        // and its message is shown in the toast; a body that isn't
                                        // one shows the unreachable-server message.
                                        String message = Utils.errorMessage(gson, response.errorBody());
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                    progressDialog.dismiss();
                                    // A transport failure, as opposed to an error status, always
                                    // shows this fixed message.
                                    Toast.makeText(context, "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        });
    }


    /**
     * A male user gets MenDrawerActivity, subscribes to the male topic and notifies the female
     * topic; any other gender gets WomenDrawerActivity with the two topics swapped. finish takes
     * login off the back stack, so pressing back on the home screen does not return here.
     */
    private void navigateToHome(User user) {
        if (user.getGender().equalsIgnoreCase("male")) {
            startActivity(new Intent(context, MenDrawerActivity.class));
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_MALE);
            FirebaseDBUtils.notifyOppositeGender(Constants.FCM_TOPIC_FEMALE);
            finish();
        } else {
            startActivity(new Intent(context, WomenDrawerActivity.class));
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_FEMALE);
            FirebaseDBUtils.notifyOppositeGender(Constants.FCM_TOPIC_MALE);
            finish();
        }
    }
}
