/*
 * Seeds three saved places through Preference, opens MyLocatScreen and uses its delete icon and
 * the confirm dialog, reading the rows off the RecyclerView after each step and checking the
 * stored list. The helpers rows and delete work on the same list view, and rows idles the main
 * looper first so the adapter's refresh has landed before the children are read. The back key is
 * tried twice: once with nothing saved and auto-detect off, then again after the auto-detect
 * toggle.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.db.Preference;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyLocatScreen: delete asks, removes the row it was asked for and refreshes; leaving with no place at all is refused. */
@RunWith(RobolectricTestRunner.class)
public class MyLocatScreenTest extends WithServer {

    /**
     * Reads only the child views that are laid out, not the adapter's data, so a refresh that
     * never reached the screen shows up as a mismatch.
     */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return names;
    }

    /**
     * Taps the row's delete icon, then answers whichever dialog opened last; button is one of
     * DialogInterface's BUTTON_ constants. The row is a position among visible children, so the
     * indexes shift after each removal.
     */
    private static void delete(RecyclerView list, int row, int button) {
        list.getChildAt(row).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void deleteAsksRemovesAndRefreshesAndLeavingWithNoPlaceIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // Insertion order is the order the screen is expected to list them in.
        for (String name : new String[]{"Paris, France", "Rome, Italy", "Tokyo, Japan"}) {
            Preference.addDataBase(context, place(name, 1, 2));
        }
        MyLocatScreen screen = Robolectric.buildActivity(MyLocatScreen.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_my_location);
        // toString joins with ", " as well, so the names' own commas blend in: the expected string
        // holds three names, not six.
        assertEquals("[Paris, France, Rome, Italy, Tokyo, Japan]", rows(list).toString());

        // Negative button: the dialog goes away and the store still holds all 3.
        delete(list, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, Preference.getAddressList(context).size());
        // Positive on row 1 removes Rome, so Tokyo moves up to row 1: the next call with 1 removes
        // Tokyo, then row 0 removes Paris.
        delete(list, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Paris, France, Tokyo, Japan]", rows(list).toString());
        delete(list, 1, DialogInterface.BUTTON_POSITIVE);
        delete(list, 0, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(list).isEmpty());
        assertTrue(Preference.getAddressList(context).isEmpty());

        // No place and auto-detect off: back is refused with its message.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(screen.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        // Not finishing shows the key was consumed instead of closing the screen.
        assertFalse(screen.isFinishing());

        // Auto-detect on: back leaves, telling the caller the list changed.
        screen.findViewById(R.id.tg_current_location).performClick();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }
}
