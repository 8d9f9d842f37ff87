/*
 * The home screen for a woman, who marks herself available and answers incoming voice calls.
 * onCreate fills the drawer header from Constants.USER, wires the availability button to Firestore
 * and starts a Sinch client under her user id. An incoming call is stored in the call field and
 * swaps the availability button for the call panel. The answer, mute, speaker and end buttons act
 * on that field, and SinchIncomingCallListener starts the duration timer and restores the idle
 * layout and audio settings when the call ends. The Sinch client lives as long as this activity.
 */
package com.obdetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obdetra.app.R;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.SinchUtil;
import com.obdetra.app.utils.State;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

/**
 * A woman's home: she makes herself available to the men's list and takes their calls.
 */
public class WomenDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preferences that hold the cached user JSON under Constants.userInfo; logout clears it.
     */
    SharedPreferences mPrefs;
    SinchClient sinchClient;
    /**
     * The call in progress, or null when no call is ringing or connected; set by the incoming-call
     * listener and cleared in onCallEnded.
     */
    private Call call;
    Button available;
    /**
     * Panel with mute, speaker, end and duration, visible only while a call is ringing or
     * connected.
     */
    View callLayout;
    AudioManager audioManager;
    FloatingActionButton fabanswer;
    FloatingActionButton fabmute;
    FloatingActionButton fabspeaker;
    FloatingActionButton fabcallend;
    /**
     * Counts call time from the moment the call is established.
     */
    Chronometer duration;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_women_drawer);
        context = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // The preference file is named after the app name string, so the name must stay the same
        // for the cached login to be found.
        mPrefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // The toggle is registered as a drawer listener and synced so the hamburger icon reflects
        // whether the drawer is open.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.header_name)).setText(Constants.USER.getName());
        ((TextView) header.findViewById(R.id.header_mobile)).setText(Constants.USER.getMobilenumber());

        // The men's list shows only users who are online and in REQUESTED state.
        available = findViewById(R.id.women_btn_available);
        // Sets her Firestore state to REQUESTED by merging, which leaves her name, language and
        // online flag untouched.
        available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseDBUtils.updateFirebaseState(Constants.USER, State.REQUESTED.toString());
                Toast.makeText(context, "You are available for calls", Toast.LENGTH_SHORT).show();
            }
        });

        callLayout = findViewById(R.id.women_call_lay);
        fabanswer = findViewById(R.id.fab_answer);
        // Call controls are looked up inside the call panel; the answer button is found in the
        // whole layout.
        fabmute = callLayout.findViewById(R.id.fab_mute);
        fabspeaker = callLayout.findViewById(R.id.fab_speaker);
        fabcallend = callLayout.findViewById(R.id.fab_end);
        duration = callLayout.findViewById(R.id.call_duration);
        // The application's audio manager, so mute and speakerphone changes apply to the device,
        // not only to this screen.
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        fabanswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards taps made before any call arrives or after one ends, when call is null.
                if (call != null) {
                    call.answer();
                    // Hidden once answered so the call cannot be answered twice.
                    fabanswer.setVisibility(View.GONE);
                }
            }
        });

        fabmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the device microphone mute on each tap; onCallEnded turns it back off.
                audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
            }
        });

        fabspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips speakerphone on each tap; onCallEnded turns it back off.
                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
            }
        });

        fabcallend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hanging up ends the call through Sinch, which then triggers onCallEnded to reset
                // the screen.
                if (call != null) {
                    call.hangup();
                }
            }
        });

        // Men call her by her user id, which this client is started under.
        sinchClient = SinchUtil.initializeSinch(context, Constants.USER.getId());
        // Calling support and listening on the active connection are set before start, as the
        // builder's client needs them configured first.
        sinchClient.setSupportCalling(true);
        sinchClient.startListeningOnActiveConnection();
        // The incoming-call listener is added before start below, so a call that arrives as soon
        // as the client starts still reaches it.
        sinchClient.getCallClient().addCallClientListener(new CallClientListener() {
            @Override
            public void onIncomingCall(CallClient callClient, Call incomingCall) {
                // Keeps the call for the buttons and attaches the listener that handles its
                // establishment and end.
                call = incomingCall;
                call.addCallListener(new SinchIncomingCallListener());
                available.setVisibility(View.GONE);
                callLayout.setVisibility(View.VISIBLE);
                fabanswer.setVisibility(View.VISIBLE);
            }
        });
        // Starting is the last step, after all configuration and listeners are in place.
        sinchClient.start();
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
    protected void onDestroy() {
        super.onDestroy();
        // Terminating the client stops it receiving calls once this screen is gone.
        sinchClient.terminate();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_call_history) {
            startActivity(new Intent(context, CallHistoryActivity.class));
        } else if (id == R.id.nav_logout) {
            // Logout removes the cached user JSON with a synchronous commit, so a later start does
            // not log her back in.
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString(Constants.userInfo, null);
            prefsEditor.commit();
            // Clearing the shared user means any screen reading Constants.USER now sees nobody
            // logged in.
            Constants.USER = null;
            startActivity(new Intent(context, LoginActivity.class));
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_MALE);
            FirebaseMessaging.getInstance().subscribeToTopic(Constants.FCM_TOPIC_FEMALE);
        }

        // The drawer is closed after any item, including ones not handled above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reacts to the state of the call stored in the outer call field.
     */
    private class SinchIncomingCallListener implements CallListener {

        @Override
        public void onCallProgressing(Call call) {
        }

        @Override
        public void onCallEstablished(Call call) {
            // While connected, the volume keys adjust the call stream instead of the media stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // The base is set to the current elapsed time, so the chronometer starts at 00:00 when
            // the call connects.
            duration.setBase(SystemClock.elapsedRealtime());
            duration.start();
        }

        @Override
        public void onCallEnded(Call call) {
            // Clearing the field makes the answer and end buttons do nothing until the next call.
            WomenDrawerActivity.this.call = null;
            callLayout.setVisibility(View.GONE);
            fabanswer.setVisibility(View.GONE);
            available.setVisibility(View.VISIBLE);
            duration.stop();
            // Volume keys, microphone and speakerphone go back to their defaults so one call's
            // settings do not carry into the next.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(false);
            Toast.makeText(context, "Call ended", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    }
}
