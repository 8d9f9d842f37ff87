/*
 * Serves as the signed-in caller's home screen: it lists users who are online and in the requested
 * state from a live Firestore query, shows the remaining call time, and places voice calls through
 * Sinch. onCreate needs a stored user. It then sets up the drawer and in-call controls, starts the
 * Sinch client, and begins both the list query and the balance fetch. Tapping a row's call button
 * checks the balance and microphone permission, creates a call record on the server, dials, and
 * runs a chronometer that hangs up when the time runs out. SinchOutgoingCallListener.onCallEnded
 * updates that record, reduces the balance locally, and restores audio and layout. A
 * proximity-sensor wake lock turns the screen off while a call exists.
 */
package com.obdetra.app.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.app.R;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.Balance;
import com.obdetra.app.domain.CallDetail;
import com.obdetra.app.domain.EmptyCallback;
import com.obdetra.app.domain.FirebaseUser;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.CallState;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.HttpUtil;
import com.obdetra.app.utils.SinchUtil;
import com.obdetra.app.utils.State;
import com.obdetra.app.utils.Utils;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public class MenDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SensorEventListener {

    /**
     * Preferences file named after the app; the Constants.userInfo key holds the stored user, and
     * its absence makes onCreate close the screen.
     */
    SharedPreferences mPrefs;
    RecyclerView womenList;
    SinchClient sinchClient;
    HttpClient service;
    /**
     * The current outgoing call: set when callUser returns and cleared in onCallEnded, so a
     * non-null value means a call is in progress for the end button and the proximity sensor.
     */
    private Call call;
    FirebaseFirestore db;
    /**
     * Built in getActiveWomenList and started and stopped with the visible lifecycle in onStart
     * and onStop.
     */
    private FirestoreRecyclerAdapter adapter;
    /**
     * A second listener on the same query as the adapter, used only to show or hide the
     * empty-state image; it is removed in onDestroy.
     */
    private ListenerRegistration noResultRegistration;
    RelativeLayout relativeLayout;
    LinearLayout linearLayout;
    LinearLayoutManager linearLayoutManager;
    AppCompatButton addfund;
    TextView spending;
    /**
     * Server record of the latest call; updateCallDetails reuses its id so the update lands on the
     * record created before dialing.
     */
    CallDetail callDetailResponse;
    ImageView noresult;
    View callLayout;
    AudioManager audioManager;
    FloatingActionButton fabmute;
    FloatingActionButton fabspeaker;
    FloatingActionButton fabcallend;
    TextView caller;
    Chronometer duration;
    ProgressBar progressBar;
    /**
     * Application context, assigned in onCreate and used for toasts and for starting other
     * screens.
     */
    Context context;
    private Sensor proximity;
    private SensorManager sensorManager;
    private PowerManager powerManager;
    /**
     * Created once with the proximity level and reused for every call, so holding it blanks the
     * screen while it is held; onSensorChanged and onCallEnded acquire and release it.
     */
    private PowerManager.WakeLock wakeLock;
    // Used when the reflective lookup fails
    private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

    /**
     * Id of the user last dialed; a call that ends by timeout uses it to set that user's Firestore
     * state back to idle.
     */
    private String toUserid = null;
    boolean oncall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_men_drawer);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        try {
            // The field is static, so getInt is given null as its instance.
            wakeLockLevel = PowerManager.class
                    .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignore) {

        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The tag is the activity's class name; the lock is not acquired here but only while a
        // call exists and the sensor reads near.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, getLocalClassName());

        addfund = findViewById(R.id.men_btn_addfund);

        // context is assigned further down in onCreate, but a click can only come after onCreate
        // returns, so it is set by then.
        addfund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MenWalletActivity.class));
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here.
        getSupportActionBar().setTitle(getString(R.string.app_name));

        mPrefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String userInformation = mPrefs.getString(Constants.userInfo, null);
        // finish() does not return from onCreate, so the rest of the setup, which needs the user,
        // is skipped here.
        if (userInformation == null) {
            finish();
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);
        TextView navName = header.findViewById(R.id.header_name);
        TextView navMobile = header.findViewById(R.id.header_mobile);

        // The header shows the static Constants.USER, whose id is also used later as the caller id
        // for Sinch, the balance and call records.
        navName.setText(Constants.USER.getName());
        navMobile.setText(Constants.USER.getMobilenumber());

        // Retrofit client shared by call-record creation in the row click and by
        // updateCallDetails.
        service = HttpUtil.retrofit.create(HttpClient.class);
        relativeLayout = findViewById(R.id.men_relay1);
        linearLayout = findViewById(R.id.lay1);

        womenList = findViewById(R.id.rv_womenlist);
        spending = findViewById(R.id.men_home_spending);
        progressBar = findViewById(R.id.progress_bar);
        context = getApplicationContext();

        //Initialize call view
        callLayout = findViewById(R.id.men_call_lay);
        fabmute = callLayout.findViewById(R.id.fab_mute);
        fabspeaker = callLayout.findViewById(R.id.fab_speaker);
        fabcallend = callLayout.findViewById(R.id.fab_end);
        caller = callLayout.findViewById(R.id.caller_name);
        duration = callLayout.findViewById(R.id.call_duration);
        noresult = findViewById(R.id.img_noresult);

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        // Toggles the microphone mute on each tap by reading the current state from AudioManager
        // itself, so the button needs no state of its own; onCallEnded unmutes.
        fabmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(true);
                } else {
                    audioManager.setMicrophoneMute(false);
                }
            }
        });

        // Same toggle pattern for the speakerphone; onCallEnded turns it off again.
        fabspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Does nothing when no call exists. hangup also leads to onCallEnded, which updates the
        // record and balance; the layout is switched here so the list returns at once.
        fabcallend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (call != null) {
                   call.hangup();
                   callLayout.setVisibility(View.GONE);
                   relativeLayout.setVisibility(View.VISIBLE);
                   linearLayout.setVisibility(View.VISIBLE);
               }
            }
        });

        // Initialize firestore
        db = FirebaseFirestore.getInstance();
        // Vertical, non-reversed list for the online users.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        womenList.setLayoutManager(linearLayoutManager);

        // The Sinch client is registered under the signed-in user's id, the same kind of id passed
        // to callUser when dialing; it is terminated in onDestroy.
        sinchClient = SinchUtil.initializeSinch(context, Constants.USER != null ? Constants.USER.getId() : null);
        sinchClient.setSupportCalling(true);
        sinchClient.startListeningOnActiveConnection();
        sinchClient.start();
        // Both run only on creation; afterwards the balance changes only through the local
        // reduction in onCallEnded.
        getActiveWomenList();
        getBalance();
    }

    /**
     * Fetches the balance asynchronously and stores it in the static Constants.balance, which the
     * call button and chronometer read. It then shows the remaining time and amount. An
     * unsuccessful response changes nothing, and a network failure shows a toast. In either case a
     * balance never fetched stays null, and the call button refuses calls.
     */
    private void getBalance() {
        HttpClient service = HttpUtil.retrofit.create(HttpClient.class);
        retrofit2.Call<Balance> response = service.getBalance(Constants.USER.getId());
        response.enqueue(new retrofit2.Callback<Balance>() {
            @Override
            public void onResponse(retrofit2.Call<Balance> call, Response<Balance> response) {
                if (response.isSuccessful()) {
                    Constants.balance = response.body();
                    spending.setText("Rem.Time: " + Utils.timeConversion(Constants.balance.getTime()) + " (\u20B9" + Constants.balance.getBalance().toString() + ")");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Balance> call, Throwable t) {
                Toast.makeText(context, "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.men_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item only opens a cancelable info dialog; the result still comes from the
        // superclass.
        if (id == R.id.action_settings) {
            AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.men_info).create();
            dialog.setCancelable(true);
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_wallet) {
            startActivity(new Intent(context, MenWalletActivity.class));
        }
        else if (id == R.id.nav_call_history) {
            startActivity(new Intent(context, CallHistoryActivity.class));
        }
        else if (id == R.id.nav_transaction_history) {
            startActivity(new Intent(context, TransactionHistoryActivity.class));
        }
        else if (id == R.id.nav_share) {
            // Plain-text share sent through a chooser so the user picks the target app.
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try " + getString(R.string.app_name) + " for Android!");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I'm using " + getString(R.string.app_name) + " and I recommend it. Click here: https://share.example/app");
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share Via"));
        }
        else if (id == R.id.nav_feedback) {
            // A mailto intent addressed to Constants.MAILID with a support subject, sent through a
            // chooser.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",Constants.MAILID, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+ " Support");
            startActivity(Intent.createChooser(emailIntent, "Send Mail"));
        }
        else if (id == R.id.nav_about) {
            final String appPackageName = getPackageName();
            // First tries the store app's scheme, and falls back to the store web page when no
            // activity can handle it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        }
        else if (id == R.id.nav_logout) {
            // commit writes synchronously, so the stored user is gone before the login screen
            // reads preferences; the static user is cleared as well.
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString(Constants.userInfo, null);
            prefsEditor.commit();
            Constants.USER = null;
            startActivity(new Intent(context, LoginActivity.class));

            // Subscribes the device to both FCM topic constants.
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_MALE);
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_FEMALE);

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Returns true when RECORD_AUDIO is granted or the device is below API 23. Otherwise it
     * requests the permission with request code 1 and returns false, so that tap places no call,
     * and a later tap after granting passes the check.
     */
    private boolean havePermission() {
        if( Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.RECORD_AUDIO ) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale( android.Manifest.permission.RECORD_AUDIO  ) ) {
                    Toast.makeText( this, "App required access to audio", Toast.LENGTH_SHORT ).show();
                }
                requestPermissions( new String[]{ android.Manifest.permission.RECORD_AUDIO   }, 1 );
                return false;
            }
        }
        return true;
    }

    private void getActiveWomenList() {

        // Users with online set to true and state equal to REQUESTED; the same query feeds both
        // the empty-state listener and the adapter.
        Query query = db.collection("users").whereEqualTo("online", true).whereEqualTo("state", State.REQUESTED.toString());

        noResultRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                // No snapshot is delivered when the listener fails
                if (documentSnapshots == null) {
                    return;
                }

                if(documentSnapshots.isEmpty()) {
                    noresult.setVisibility(View.VISIBLE);
                }
                else {
                    noresult.setVisibility(View.GONE);
                }
            }
        });

        // Each matching document is mapped onto FirebaseUser for binding.
        FirestoreRecyclerOptions<FirebaseUser> response = new FirestoreRecyclerOptions.Builder<FirebaseUser>().setQuery(query, FirebaseUser.class).build();

        adapter = new FirestoreRecyclerAdapter<FirebaseUser, WomenHolder>(response) {
            @Override
            public void onBindViewHolder(final WomenHolder holder, int position, final FirebaseUser firebaseUser) {
                // Row text is the name followed by the lowercased language.
                holder.textName.setText(firebaseUser.getName() + " - " + firebaseUser.getLanguage().toLowerCase());
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oncall = true;
                        // At least 10 seconds of balance time are needed to place a call; a balance
                        // that could not be fetched counts as none. oncall is set to true before
                        // this check and is not cleared when the check fails.
                        if (Constants.balance == null || Constants.balance.getTime() < 10) {
                            Toast.makeText(context, "You don't have sufficient balance.Please add money on your wallet", Toast.LENGTH_LONG).show();
                        } else if(havePermission()) {
                            // The progress dialog stays up until the create request answers, and
                            // both callbacks dismiss it.
                            final ProgressDialog progressDialog = Utils.getProgressDialog(MenDrawerActivity.this);
                            // The record is created on the server before dialing, with duration 0
                            // and state INITIALIZED, so its id exists for updateCallDetails when
                            // the call ends.
                            CallDetail callDetail = new CallDetail();
                            callDetail.setDuration(0);
                            callDetail.setFromuserid(Constants.USER.getId());
                            callDetail.setTouserid(firebaseUser.getUserid());
                            callDetail.setCallState(CallState.INITIALIZED.toString());
                            callDetail.setCreatedBy("APP");
                            callDetail.setModifiedBy("APP");

                            retrofit2.Call<CallDetail> response = service.createCallDetail(callDetail);
                            response.enqueue(new retrofit2.Callback<CallDetail>() {
                                @Override
                                public void onResponse(retrofit2.Call<CallDetail> callDetail, Response<CallDetail> response) {
                                    progressDialog.dismiss();
                                    if (response.isSuccessful()) {
                                        callDetailResponse = response.body();
                                        // Dials the callee by the user id from their Firestore
                                        // document.
                                        call = sinchClient.getCallClient().callUser(firebaseUser.getUserid());
                                        toUserid = firebaseUser.getUserid();
                                        // The listener drives all end-of-call handling, including
                                        // the record update, the balance reduction and the audio
                                        // reset.
                                        call.addCallListener(new SinchOutgoingCallListener());
                                        // In-call audio only while the call lasts; onCallEnded
                                        // switches it back.
                                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                                        callLayout.setVisibility(View.VISIBLE);
                                        relativeLayout.setVisibility(View.GONE);
                                        linearLayout.setVisibility(View.GONE);
                                        // The base is set when dialing, so ringing time counts
                                        // toward the balance limit as well as talk time.
                                        duration.setBase(SystemClock.elapsedRealtime());
                                        duration.start();
                                        duration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                            private boolean lowBalanceWarned = false;

                                            @Override
                                            public void onChronometerTick(Chronometer cArg) {
                                                // t is the milliseconds since dialing; toSeconds
                                                // below truncates, so 55,900 ms counts as 55 s.
                                                long t = SystemClock.elapsedRealtime() - cArg.getBase();
                                                // With 75 s of balance the warning plays at the
                                                // first tick where fewer than 20 s remain, at 56 s
                                                // elapsed. The flag belongs to this per-call
                                                // listener, so it plays once per call.
                                                if (!lowBalanceWarned && Constants.balance.getTime() - TimeUnit.MILLISECONDS.toSeconds(t) < 20) {
                                                    lowBalanceWarned = true;
                                                    // The player releases itself when the clip finishes.
                                                    MediaPlayer mPlayer = MediaPlayer.create(MenDrawerActivity.this, R.raw.lowbalance);
                                                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                        @Override
                                                        public void onCompletion(MediaPlayer mp) {
                                                            mp.release();
                                                        }
                                                    });
                                                    mPlayer.start();
                                                }
                                                // Hang up once no seconds remain. With 75 s of
                                                // balance that is the tick at 75 s elapsed, or the
                                                // first tick after it when the screen was away. The
                                                // balance itself is not changed here; it is reduced
                                                // in onCallEnded.
                                                if (Constants.balance.getTime() - TimeUnit.MILLISECONDS.toSeconds(t) <= 0) {
                                                    // hangup ends the call, so onCallEnded still runs
                                                    // for the record update and balance reduction.
                                                    call.hangup();
                                                    oncall = false;
                                                    callLayout.setVisibility(View.GONE);
                                                    relativeLayout.setVisibility(View.VISIBLE);
                                                    linearLayout.setVisibility(View.VISIBLE);

                                                }
                                            }
                                        });
                                    }
                                    else {
                                        oncall = false;
                                        Gson gson = new Gson();
                                        // A failed create carries a JSON error body with a
                                        // message, which is shown to the user as is; any other
                                        // body shows the unreachable-server message.
                                        String message = Utils.errorMessage(gson, response.errorBody());
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(retrofit2.Call<CallDetail> call, Throwable t) {
                                    progressDialog.dismiss();
                                    oncall = false;
                                    Toast.makeText(context, "Unable to reach server. Try again later!!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                });
                // Tapping the row itself does nothing; only the button dials.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            @Override
            public WomenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is inflated from women_list_row without attaching, which the
                // RecyclerView does itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.women_list_row, parent, false);
                return new WomenHolder(view);
            }

            // Firestore errors on the adapter's query are ignored, so the list simply stops
            // updating.
            @Override
            public void onError(FirebaseFirestoreException e) {
            }
        };
        // The list gets its data only after startListening in onStart.
        adapter.notifyDataSetChanged();
        womenList.setAdapter(adapter);
    }

    /**
     * Holds a row's name text and its call button, looked up once per inflated row.
     */
    public class WomenHolder extends RecyclerView.ViewHolder {

        TextView textName;
        AppCompatButton button;

        public WomenHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.tv_women_list_name);
            button = itemView.findViewById(R.id.btn_call);
        }
    }

    /**
     * The adapter listens only while the screen is visible, so Firestore updates stop in the
     * background.
     */
    @Override
    public void onStart() {
        super.onStart();
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are set up only when onCreate ran through with a stored user
        if (sinchClient != null) {
            sinchClient.terminate();
            noResultRegistration.remove();
        }
    }

    /**
     * Builds a new CallDetail carrying the id of the record created before dialing, then fills in
     * state, end reason, Sinch call id, duration and timing from the call. It sends the update
     * with EmptyCallback, so the result is ignored. It is reached only from onCallEnded, and a
     * call is placed only after a successful create, so callDetailResponse is set by then.
     */
    private void updateCallDetails(Call call, String callState, String endReason) {
        CallDetail callDetail = new CallDetail();
        callDetail.setId(this.callDetailResponse.getId());
        callDetail.setDuration(call.getDetails().getDuration());
        callDetail.setExtcallid(call.getCallId());
        callDetail.setCallState(callState);
        callDetail.setModifiedBy("APP");
        callDetail.setEndreason(endReason);
        callDetail.setStarttime(call.getDetails().getStartedTime());
        callDetail.setEndtime(call.getDetails().getEndedTime());
        callDetail.setEstablishedtime(call.getDetails().getEstablishedTime());
        service.updateCallDetail(callDetail).enqueue(new EmptyCallback<>());
    }

    /**
     * Attached to each outgoing call.
     */
    private class SinchOutgoingCallListener implements CallListener {

        @Override
        public void onCallProgressing(Call call) {
        }

        @Override
        public void onCallEstablished(Call call) {
            // Once connected, the volume keys adjust call volume instead of the default stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        @Override
        public void onCallEnded(Call call) {
            // Clear the field first, so onSensorChanged stops acting on the proximity sensor for
            // the ended call; a lock it still holds is let go here.
            MenDrawerActivity.this.call = null;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            oncall = false;
            SinchError error = call.getDetails().getError();
            // A Sinch error with code 4000 whose message contains UserNotFound cancels the record
            // and shows a toast; the balance is not reduced.
            if(error != null && error.getCode() == 4000 && error.getMessage().contains("UserNotFound")) {
                updateCallDetails(call, CallState.CANCELLED.toString(), "User not available");
                Toast.makeText(context, "User not available. Try to call some other person", Toast.LENGTH_SHORT).show();
            }
            else {
                call.getCallId();
                call.getRemoteUserId();
                call.getDetails().getDuration();
                call.getDetails().getStartedTime();
                call.getDetails().getEndedTime();
                call.getDetails().getEstablishedTime();
                // The end cause is matched by name, ignoring case.
                CallEndCause cause = call.getDetails().getEndCause();
                if (cause.name().equalsIgnoreCase("TIMEOUT")){
                    // On timeout the callee's Firestore state is set to IDLE, and the record is
                    // cancelled without a balance reduction.
                    User user = new User();
                    user.setId(toUserid);
                    FirebaseDBUtils.updateFirebaseState(user, State.IDLE.toString());
                    updateCallDetails(call, CallState.CANCELLED.toString(), "User not available");
                    Toast.makeText(context, "User not available. Try to call some other person", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Any other end counts as completed. The call's duration is subtracted from
                    // the time balance: with 300 s left and a 45 s call, 255 s remain and are
                    // shown.
                    updateCallDetails(call, CallState.COMPLETED.toString(), call.getDetails().getEndCause().toString());
                    if (call.getDetails() != null) {
                        Constants.balance.setTime(Constants.balance.getTime() - call.getDetails().getDuration());
                        spending.setText("Rem.Time: " + Utils.timeConversion(Constants.balance.getTime()) + " (\u20B9" + Constants.balance.getBalance().toString() + ")");
                    }
                    Toast.makeText(context, "Call ended", Toast.LENGTH_SHORT).show();
                }
            }
            // Switches back to the list view; this runs after a hangup from the end button or
            // chronometer, and also when the remote side ends the call.
            callLayout.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
            duration.stop();
            // Hand the volume keys and the audio mode back, and turn off the mute and speaker set
            // during the call, so the device and the next call start with normal audio.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if(audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            }
            if(audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // Acts only while a call exists, so the screen is never blanked when the app is idle.
        if (call != null) {
            // Readings below 5.0 count as near and take the lock, turning the screen off; any
            // farther reading lets it go. The isHeld checks keep each acquire matched by one
            // release, since the lock counts references by default.
            if (distance < 5.0f) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground; onPause unregisters, so the sensor is read only
        // while the screen is shown.
        sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }
}
