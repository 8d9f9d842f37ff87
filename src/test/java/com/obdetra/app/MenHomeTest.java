/*
 * Checks the men's home screen: which women its list shows and where its drawer and options menu
 * lead. Women are created on the server, and their online flag and state are written through
 * FirebaseDBUtils. The test idles the main looper so the list sees each change, and lays the list
 * out by hand so its rows are bound.
 */
package com.obdetra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obdetra.app.activity.CallHistoryActivity;
import com.obdetra.app.activity.LoginActivity;
import com.obdetra.app.activity.MenDrawerActivity;
import com.obdetra.app.activity.MenWalletActivity;
import com.obdetra.app.activity.TransactionHistoryActivity;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.FirebaseDBUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenHomeTest extends Host {

    /**
     * A null state leaves the woman's state unwritten.
     */
    private User woman(boolean online, String state) throws Exception {
        User woman = user("Female");
        FirebaseDBUtils.updateFirebaseRecord(woman, online);
        if (state != null) {
            FirebaseDBUtils.updateFirebaseState(woman, state);
        }
        return woman;
    }

    @Test
    public void listsExactlyTheOnlineWomenWhoAskedForCalls() throws Exception {
        // With no logged-in user, the home screen finishes itself during create.
        Constants.USER = null;
        assertTrue(Robolectric.buildActivity(MenDrawerActivity.class).create().destroy().get().isFinishing());
        logIn(user("Male"));
        MenDrawerActivity home = open(MenDrawerActivity.class);
        settle();
        RecyclerView list = home.findViewById(R.id.rv_womenlist);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(shown(home, R.id.img_noresult));
        // A man with no payment shows zero time and ₹0.0.
        assertEquals("Rem.Time: 00:00:00 (\u20B90.0)", ((TextView) home.findViewById(R.id.men_home_spending)).getText().toString());

        // Of these four women only the online one with state REQUESTED should be listed; a missing
        // state, IDLE, or being offline each keep a woman out.
        User asked = woman(true, "REQUESTED");
        woman(true, null);
        woman(true, "IDLE");
        woman(false, "REQUESTED");
        shadowOf(getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(shown(home, R.id.img_noresult));
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_women_list_name);
        // Row text is the name, a dash and the language in lower case, so Hindi shows as hindi.
        assertEquals(asked.getName() + " - hindi", row.getText().toString());
    }

    /**
     * Calls the drawer handler directly with the menu item and returns the intent it started, or
     * null if none.
     */
    private Intent pick(MenDrawerActivity home, int item) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(item));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerAndInfoMenuLeadToEveryScreen() throws Exception {
        User man = user("Male");
        logIn(man);
        MenDrawerActivity home = open(MenDrawerActivity.class);
        settle();
        assertEquals(man.getName(), ((TextView) home.findViewById(R.id.header_name)).getText().toString());

        assertEquals(MenWalletActivity.class.getName(), pick(home, R.id.nav_wallet).getComponent().getClassName());
        assertEquals(CallHistoryActivity.class.getName(), pick(home, R.id.nav_call_history).getComponent().getClassName());
        assertEquals(TransactionHistoryActivity.class.getName(), pick(home, R.id.nav_transaction_history).getComponent().getClassName());
        // Share and feedback start a chooser, so the inner intent is read from its EXTRA_INTENT.
        Intent share = pick(home, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Obdetra"));
        Intent mail = pick(home, R.id.nav_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.MAILID, mail.getData().getSchemeSpecificPart());
        assertEquals("market://details?id=com.obdetra.app", pick(home, R.id.nav_about).getData().toString());

        // The options menu's settings item shows an info dialog.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());

        // Logout clears the static user and the saved user info and leaves the messaging topics
        // set holding male and female; the login screen opened from its intent stays open.
        Activity login = open(pick(home, R.id.nav_logout), LoginActivity.class);
        assertNull(Constants.USER);
        assertNull(app.getSharedPreferences("Obdetra", 0).getString(Constants.userInfo, null));
        assertEquals(new HashSet<>(Arrays.asList("male", "female")),
                app.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", null));
        assertFalse(login.isFinishing());
    }
}
