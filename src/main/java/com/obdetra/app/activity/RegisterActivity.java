/*
 * Shows a sign-up form, checks its input, and sends a new user to the backend through a Retrofit
 * client. A successful reply is saved as JSON in private preferences, kept in Constants.USER,
 * pushed to Firebase, and then opens a home screen chosen by gender. onCreate also sets
 * Constants.BASE_URL from Firebase Remote Config according to the package name. If preferences
 * already hold a saved user, the form is skipped and the app goes straight home. navigateToHome is
 * the shared exit for both the new-registration path and the saved-user path, and it finishes this
 * activity.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    EditText fullname, mobilenumber, password;
    RadioGroup gender;
    RadioButton female, male;
    Button register, login;
    SharedPreferences mPrefs;
    Gson gson;
    Context context;

    private Spinner lang_spinner;
    CheckBox terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = getApplicationContext();
        gson = new Gson();
        // The preferences file is named by the app_name string. The same file is written after a
        // successful registration and read at the end of onCreate, so both paths must use this
        // same name.
        mPrefs = getSharedPreferences(getApplicationContext().getString(R.string.app_name), MODE_PRIVATE);
        terms = findViewById(R.id.chk_terms);

String checkBoxText = "I agree with <a href='https://static-pages.example/privacypolicy.html' > Terms and Conditions</a>";
// Html.fromHtml turns the anchor tag into a clickable span inside the checkbox label.
terms.setText(Html.fromHtml(checkBoxText));
// Without LinkMovementMethod the link span in the label would not react to taps.
terms.setMovementMethod(LinkMovementMethod.getInstance());
        fullname = findViewById(R.id.reg_etfullname);
        mobilenumber = findViewById(R.id.reg_etmobilenumber);
        password = findViewById(R.id.reg_etpassword);
        gender = findViewById(R.id.reg_rggender);
        male = findViewById(R.id.reg_rdmale);
        female = findViewById(R.id.reg_rdfemale);
        register = findViewById(R.id.reg_btnregister);
        login = findViewById(R.id.reg_btnlogin);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is opened without calling finish, so this activity stays on the back stack
                // beneath it.
                startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
            }
        });
        // Male is pre-selected, so the radio group normally has a checked button when the gender
        // is read.
        male.setChecked(true);
        lang_spinner = findViewById(R.id.spinner_lang);
        lang_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                ((TextView) view).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance of the terms is checked first, so no other field is looked at until
                // the box is ticked.
                if(!terms.isChecked()){
                    Toast.makeText(context,"You need to accept terms and conditions", Toast.LENGTH_LONG).show();
                }else{
                final String strFullname = fullname.getText().toString();
                final String strMobilenumber = mobilenumber.getText().toString();
                final String strPassword = password.getText().toString();
                if (!strFullname.isEmpty() && !strMobilenumber.isEmpty() && !strPassword.isEmpty()) {
                    // Only a minimum length is enforced. A 9-character entry is rejected, while
                    // "0123456789" (10 characters) passes, and neither an upper limit nor a
                    // digits-only rule is applied.
                    if(strMobilenumber.length()<10){
                        Toast.makeText(context,"Enter valid mobile number", Toast.LENGTH_LONG).show();
                    }else{
                    int genderId = gender.getCheckedRadioButtonId();
                    final String strGender;
                    // Any checked id other than the male button, including no selection (-1), maps
                    // to "Female".
                    if (genderId == male.getId()) {
                        strGender = "Male";
                    } else {
                        strGender = "Female";
                    }
                    final User user = new User();
                    user.setName(strFullname);
                    user.setPassword(strPassword);
                    user.setGender(strGender);
                    // The language stored is the toString of the spinner's selected item, exactly
                    // as it is shown.
                    user.setLanguage(lang_spinner.getSelectedItem().toString());
                    user.setMobilenumber(strMobilenumber);
                    user.setCreatedBy("APP");
                    user.setModifiedBy("APP");
                    final ProgressDialog progressDialog = Utils.getProgressDialog(RegisterActivity.this);
                    progressDialog.show();
                    final HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
                    Call<User> response = service.createUser(user);
                    // enqueue runs the request in the background and calls back on the main
                    // thread. Both callbacks dismiss the progress dialog, so it never stays on
                    // screen after the call ends.
                    response.enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            progressDialog.dismiss();
                            // isSuccessful covers only HTTP 2xx replies. Every other status goes
                            // to the error-body branch.
                            if(response.isSuccessful()){
                                User user = response.body();
                                Gson gson = new Gson();
                                // The user returned by the server, not the one built locally, is
                                // serialized. Any fields the server fills in are therefore kept.
                                String json = gson.toJson(user);
                                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                                prefsEditor.putString(Constants.userInfo, json);
                                // commit writes synchronously, so the saved user is on disk before
                                // navigation finishes this activity. On the next launch, the check
                                // at the end of onCreate finds it and skips the form.
                                prefsEditor.commit();
                                Constants.USER = user;
                                FirebaseDBUtils.updateFirebaseRecord(user, true);
                                navigateToHome(user);
                            }else{
                                Gson gson = new Gson();
                                // The server's error message; an empty or non-JSON body gets the
                                // unreachable-server message.
                                String message = Utils.errorMessage(gson, response.errorBody());
                                Toast.makeText(context,message, Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            progressDialog.dismiss();
                            // Reached when no HTTP response arrives at all, for example on a
                            // network error. The server's own message is not available here.
                            Toast.makeText(context,"Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
                        }
                    });
                }}else{
                    Toast.makeText(context,"Enter fullname, mobile number and password", Toast.LENGTH_LONG).show();
                }}
            }
        });

        //Remote config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The argument is the cache expiry in seconds. Values fetched here take effect only after
        // the listener activates them, so the reads below see previously activated values or the
        // defaults.
        mFirebaseRemoteConfig.fetch(3600)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(
                            @NonNull
                                    Task<Void> task
                    ) {
                        if (task.isSuccessful()) {

                            mFirebaseRemoteConfig.activateFetched();
                        }

                    }
                });
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Each read returns the active remote value, or otherwise the default from
        // remote_config_defaults.
        String prodUrl = mFirebaseRemoteConfig.getString("PROD_SERVER_URL");
        String stageUrl = mFirebaseRemoteConfig.getString("LOCAL_SERVER_URL");
        if(context.getPackageName().equalsIgnoreCase("com.obdetra.app")){
            Constants.BASE_URL = prodUrl + ":8090/dating/v1/";
        }else{
            Constants.BASE_URL = stageUrl + ":8090/dating/v1/";
        }

        // A saved user means registration already happened. The stored JSON is restored into
        // Constants.USER and the form is bypassed, after the UI setup above has already run.
        String userInformation = mPrefs.getString(Constants.userInfo, null);
        if(userInformation!=null){
            User user = gson.fromJson(userInformation, User.class);
            Constants.USER = user;
            FirebaseDBUtils.updateFirebaseRecord(user, true);
            navigateToHome(user);
        }
    }

    /**
     * The gender string is compared case-insensitively with "male", and anything else takes the
     * women's branch. Each branch subscribes this device to its own gender's messaging topic and
     * notifies the opposite topic. It then finishes, so back does not return to registration.
     */
    private void navigateToHome(User user){
        if(user.getGender().equalsIgnoreCase("male")){
            startActivity(new Intent(context, MenDrawerActivity.class));
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_MALE);
            FirebaseDBUtils.notifyOppositeGender(Constants.FCM_TOPIC_FEMALE);
            finish();
        }else{
            startActivity(new Intent(context, WomenDrawerActivity.class));
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_FEMALE);
            FirebaseDBUtils.notifyOppositeGender(Constants.FCM_TOPIC_MALE);
            finish();
        }
    }
}
