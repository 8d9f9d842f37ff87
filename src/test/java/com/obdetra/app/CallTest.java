/*
 * Drives a man's call to a woman from start to finish through the home screen, using Host's
 * server, login and main-looper helpers. A test first marks a woman online with state REQUESTED
 * through FirebaseDBUtils. If she must be reachable, it also starts a Sinch client under her id.
 * It then opens the man's home screen with audio permission granted and a proximity sensor
 * present. Each call starts from the first row of the women list. Virtual main-looper time is then
 * advanced past the app's timers, and results are read from views, toasts, the audio and power
 * shadows, and the server's balance and call history.
 */
package com.obdetra.app;

import android.Manifest;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obdetra.app.activity.CallHistoryActivity;
import com.obdetra.app.activity.MenDrawerActivity;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.SinchUtil;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends Host {
    /**
     * Counts MediaPlayer instances made while the low-balance test runs; a field is used because
     * the anonymous create listener cannot change a local.
     */
    private int played;

    /**
     * A woman on the men's list, with a Sinch client under her id that answers if asked to.
     */
    private User availableWoman(final boolean answers) throws Exception {
        User woman = user("Female");
        FirebaseDBUtils.updateFirebaseRecord(woman, true);
        FirebaseDBUtils.updateFirebaseState(woman, "REQUESTED");
        // The client is registered under the woman's id, so a call placed to that id reaches the
        // listener below; with answers false the call is left ringing.
        SinchClient client = SinchUtil.initializeSinch(app, woman.getId());
        client.getCallClient().addCallClientListener(new CallClientListener() {
            @Override
            public void onIncomingCall(CallClient callClient, Call call) {
                if (answers) {
                    call.answer();
                }
            }
        });
        // Started only after the listener is attached, so an incoming call always finds it.
        client.start();
        return woman;
    }

    /**
     * Sets up what the home screen needs before it opens: a logged-in user, RECORD_AUDIO granted
     * so calls are not held back by a permission request, and a proximity sensor for the in-call
     * screen lock; settle lets the list and balance requests finish.
     */
    private MenDrawerActivity manHome(User man) throws Exception {
        logIn(man);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        MenDrawerActivity home = open(MenDrawerActivity.class);
        settle();
        return home;
    }

    private static void callFirstWoman(MenDrawerActivity home) throws Exception {
        RecyclerView list = home.findViewById(R.id.rv_womenlist);
        // The RecyclerView binds no rows until it is measured and laid out, here in a 480x800 box;
        // without this, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_call).performClick();
        settle();
    }

    /**
     * Delivers one proximity reading in centimetres to every registered listener; the tests use 0
     * for near and 8 for far.
     */
    private void sense(float distance) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[]{distance}).build());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void answeredCallIsTimedRecordedAndCharged() throws Exception {
        User woman = availableWoman(true);
        User man = user("Male");
        pay(man, 100);
        MenDrawerActivity home = manHome(man);
        // ₹100 shows as 10 minutes, so 100 buys 600 seconds, or 6 seconds a rupee; the 30-second
        // call below leaves 00:09:30 and 570 seconds, while the rupee figure stays at 100.0.
        assertEquals("Rem.Time: 00:10:00 (\u20B9100.0)", text(home, R.id.men_home_spending));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        sense(0);
        // Outside a call a near reading must not take the wake lock; getLatestWakeLock is null if
        // no lock was ever made, so the assertion accepts both cases.
        assertTrue(ShadowPowerManager.getLatestWakeLock() == null || !ShadowPowerManager.getLatestWakeLock().isHeld());
        callFirstWoman(home);
        assertTrue(shown(home, R.id.men_call_lay));
        assertFalse(shown(home, R.id.men_relay1));
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // During a call, near (0) holds the proximity wake lock and far (8) releases it.
        sense(0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        sense(8);
        assertFalse(wakeLock.isHeld());
        click(home, R.id.fab_mute);
        click(home, R.id.fab_speaker);
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());

        // 30.5 rather than 30 seconds of virtual time, so the tick at the 30-second mark has run
        // before the duration label is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30500));
        assertEquals("00:30", text(home, R.id.call_duration));
        // Hanging up while near checks that ending the call releases the lock, not only a far
        // reading.
        sense(0);
        click(home, R.id.fab_end);
        settle();
        assertFalse(wakeLock.isHeld());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home, R.id.men_relay1) && !shown(home, R.id.men_call_lay));
        // Mute and speakerphone, both switched on during the call, must be reset once it ends.
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
        assertEquals("Rem.Time: 00:09:30 (\u20B9100.0)", text(home, R.id.men_home_spending));
        assertEquals(570, server.getBalance(man.getId()).execute().body().getTime().intValue());

        // Call history shows each side the other party
        Activity history = open(CallHistoryActivity.class);
        settle();
        RecyclerView rows = history.findViewById(R.id.callhistory_recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(shown(history, R.id.img_noresult));
        assertEquals(woman.getName(), text(history, R.id.call_history_name));
        assertEquals("00:00:30", text(history, R.id.call_history_duration));
        assertEquals("just now", text(history, R.id.call_history_time));
        // History is opened again as the woman, by switching Constants.USER, to check that her row
        // names the man.
        Constants.USER = woman;
        history = open(CallHistoryActivity.class);
        settle();
        assertEquals(man.getName(), text(history, R.id.call_history_name));
    }

    @Test
    public void lowBalanceWarnsOnceThenHangsUpAtZero() throws Exception {
        // Every media source reports 500 ms length and no preparation delay, so a sound can
        // prepare and play; the create listener counts each player made.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                played++;
            }
        });
        availableWoman(true);
        User man = user("Male");
        // ₹5 buys 30 seconds at 6 seconds a rupee, which sets the checks below: no sound at 10.5
        // s, exactly one by 11.5 s, the call still up at 29.5 s and ended by 30.5 s.
        pay(man, 5);
        MenDrawerActivity home = manHome(man);
        callFirstWoman(home);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(0, played);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, played);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertTrue(shown(home, R.id.men_call_lay));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();

        // Still one sound, so the warning is not repeated; both the app's cached balance and the
        // server's end at zero seconds.
        assertEquals(1, played);
        assertFalse(shown(home, R.id.men_call_lay));
        assertEquals(0, Constants.balance.getTime().intValue());
        assertEquals(0, server.getBalance(man.getId()).execute().body().getTime().intValue());
    }

    @Test
    public void unreachableAndUnansweredWomenAreNotCharged() throws Exception {
        // This woman is listed but has no Sinch client, so the call reaches no one.
        User woman = user("Female");
        FirebaseDBUtils.updateFirebaseRecord(woman, true);
        FirebaseDBUtils.updateFirebaseState(woman, "REQUESTED");
        User man = user("Male");
        pay(man, 100);
        MenDrawerActivity home = manHome(man);

        callFirstWoman(home);
        settle();
        assertEquals("User not available. Try to call some other person", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(home, R.id.men_call_lay));

        // A second woman who never answers is added and the first is taken offline, so position 0
        // is now the one who rings; idle delivers the list change.
        availableWoman(false);
        FirebaseDBUtils.updateFirebaseRecord(woman, false);
        shadowOf(getMainLooper()).idle();
        callFirstWoman(home);
        // The call still rings after 44 s and has ended by 45 s; afterwards the list is empty and
        // neither the ₹100 nor its 600 seconds are touched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(shown(home, R.id.men_call_lay));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();

        assertEquals("User not available. Try to call some other person", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(home, R.id.men_call_lay));
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_womenlist)).getAdapter().getItemCount());
        assertTrue(shown(home, R.id.img_noresult));
        assertEquals(100f, Constants.balance.getBalance(), 0);
        assertEquals(600, server.getBalance(man.getId()).execute().body().getTime().intValue());
    }

    @Test
    public void noBalanceOrNoMicrophoneStopsTheCallBeforeItIsSent() throws Exception {
        // The man never pays, so the first click is refused with a toast, and with
        // Constants.balance null the second click is refused too, making two toasts.
        availableWoman(true);
        User man = user("Male");
        MenDrawerActivity home = manHome(man);
        callFirstWoman(home);
        assertEquals("You don't have sufficient balance.Please add money on your wallet", ShadowToast.getTextOfLatestToast());
        Constants.balance = null;
        callFirstWoman(home);
        assertEquals(2, ShadowToast.shownToastCount());

        pay(man, 100);
        // With money but RECORD_AUDIO denied, the click asks for the permission instead of
        // calling, and no call reaches the server's history.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        callFirstWoman(home);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        assertFalse(shown(home, R.id.men_call_lay));
        assertTrue(server.getCallHistory(man.getId()).execute().body().isEmpty());
    }
}
