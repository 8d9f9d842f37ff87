/*
 * Takes a female user's home screen through going available, one incoming call and the drawer,
 * under Robolectric. Firestore must hold her as online and requested, and a second Sinch client
 * calls her. The test answers and ends the call on her screen, then checks the call's details, the
 * restored buttons and the activities the drawer starts.
 */
package com.obdetra.app;

import android.support.design.widget.NavigationView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.obdetra.app.activity.CallHistoryActivity;
import com.obdetra.app.activity.LoginActivity;
import com.obdetra.app.activity.WomenDrawerActivity;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;
import com.obdetra.app.utils.SinchUtil;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;

import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WomenHomeTest extends Host {

    @Test
    public void sheGoesAvailableAndTakesACallOnHerScreen() throws Exception {
        User woman = user("Female");
        logIn(woman);
        FirebaseDBUtils.updateFirebaseRecord(woman, true);
        WomenDrawerActivity home = open(WomenDrawerActivity.class);
        click(home, R.id.women_btn_available);
        assertTrue(matches(FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("online", true).whereEqualTo("state", "REQUESTED").whereEqualTo("userid", woman.getId())));

        SinchClient man = SinchUtil.initializeSinch(app, "a man");
        man.start();
        Call call = man.getCallClient().callUser(woman.getId());
        // callUser only posts the lookup and the ringing to the main looper, so the call screen
        // can show only after this idle runs that task.
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(home, R.id.women_call_lay) && shown(home, R.id.fab_answer));
        assertFalse(shown(home, R.id.women_btn_available));

        click(home, R.id.fab_answer);
        // 20,500 ms of looper time passes the 20-second mark without reaching 21, so the timer
        // should read 00:20 and the details should give a duration of 20.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20500));
        assertEquals("00:20", ((android.widget.TextView) home.findViewById(R.id.call_duration)).getText().toString());
        click(home, R.id.fab_end);
        shadowOf(getMainLooper()).idle();

        // His Call shares its details with her side, so her hang-up is seen here; HUNG_UP rather
        // than CANCELED shows that answering set the established time.
        assertEquals(CallEndCause.HUNG_UP, call.getDetails().getEndCause());
        assertEquals(20, call.getDetails().getDuration());
        assertTrue(shown(home, R.id.women_btn_available) && !shown(home, R.id.women_call_lay));

        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_call_history));
        // getNextStartedActivity takes each started intent off the queue, so the two checks see
        // the two activities in the order they started.
        assertEquals(CallHistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(Constants.USER);
    }
}
