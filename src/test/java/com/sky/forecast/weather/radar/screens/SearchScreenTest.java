/*
 * Covers place search end to end: MainScreen's title opens MyLocatScreen for a result, and
 * MyLocatScreen's add button opens SearchScreen for a result. Because activities built here are
 * not linked, each screen's result code and intent are passed back by hand with receiveResult.
 * throughMyLocations and search wrap those two round trips, and shown reads SearchScreen's list
 * through its adapter. The first test checks pages being added to and removed from MainScreen's
 * pager; the second tests SearchScreen on its own.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching from MainScreen through MyLocatScreen to SearchScreen and back, against the stand-in; SearchScreen's
 * rules: local matches first, the server on request or when nothing matches, "no result", the close button.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest extends WithServer {

    /**
     * Reads the adapter, not the child views, so rows that are not laid out still count; with no
     * adapter set it returns an empty list.
     */
    static List<String> shown(SearchScreen screen) {
        ListView list = screen.findViewById(R.id.lv_search_location);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        }
        return names;
    }

    /** Opens MyLocatScreen from MainScreen's title, lets the step act on it, leaves it and hands its answer back. */
    private static void throughMyLocations(MainScreen main, Consumer<MyLocatScreen> step) {
        // A second of looper time lets MainScreen's pending work finish before the title is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MyLocatScreen locations = Robolectric.buildActivity(MyLocatScreen.class, intent).setup().get();
        step.accept(locations);
        shadowOf(Looper.getMainLooper()).idle();
        // Sends back only if the step has not already finished the screen, as tapping a row does
        // in the first test.
        if (!locations.isFinishing()) {
            locations.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // MainScreen gets MyLocatScreen's result code and intent, which is how it learns the list
        // changed.
        shadowOf(main).receiveResult(intent, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
    }

    /** From MyLocatScreen's add button: types the query, waits for the place and picks it. */
    private static void search(MyLocatScreen locations, String query, String place) {
        locations.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult request = shadowOf(locations).getNextStartedActivityForResult();
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search_location)).setText(query);
        // Polls because matches can come from the server after a delay.
        waitFor(() -> shown(search).contains(place));
        ListView list = search.findViewById(R.id.lv_search_location);
        // getView builds the row for that position and clicks it, so the row does not have to be
        // on screen.
        list.getAdapter().getView(shown(search).indexOf(place), null, list).findViewById(R.id.ll_item_search).performClick();
        // The pick reaches MyLocatScreen only through this hand-off of SearchScreen's result.
        shadowOf(locations).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @Test
    public void searchedPlacesGetPagesWithWeatherAndDeletingRemovesThem() {
        Context context = RuntimeEnvironment.getApplication();
        // With auto-detect on, MainScreen has a page before any place is saved, and pages below
        // includes it.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        // The baseline count; each saved place adds one page.
        int pages = pager.getAdapter().getCount();
        TextView title = main.findViewById(R.id.tvTitle);

        // London from the shipped list, Reykjavik only from the stand-in, London again is not added twice;
        // then tapping Reykjavik's row returns to its page.
        throughMyLocations(main, locations -> {
            search(locations, "London", "London, United Kingdom");
            search(locations, "Reykjavik", "Reykjavik, Capital Region, Iceland");
            // Lower-case london finds the same place and is not stored again, as the count of 2
            // below shows.
            search(locations, "london", "London, United Kingdom");
            RecyclerView rows = locations.findViewById(R.id.rv_my_location);
            shadowOf(Looper.getMainLooper()).idle();
            // Row 1 is Reykjavik because London was saved first.
            rows.getChildAt(1).performClick();
        });
        assertEquals(2, Preference.getAddressList(context).size());
        // Two new pages, for London and Reykjavik, on top of the baseline.
        assertEquals(pages + 2, pager.getAdapter().getCount());
        TextView temperature = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.tvTemperature);
        // The temperature fills in only after the page's weather arrives.
        waitFor(() -> temperature.getText().length() > 0);
        assertEquals("Reykjavik, Capital Region, Iceland", title.getText().toString());

        // Deleting Reykjavik and turning auto-detect off in MyLocatScreen take both their pages away.
        throughMyLocations(main, locations -> {
            shadowOf(Looper.getMainLooper()).idle();
            ((RecyclerView) locations.findViewById(R.id.rv_my_location)).getChildAt(1).findViewById(R.id.ivDelete).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            locations.findViewById(R.id.tg_current_location).performClick();
        });
        // Back to the baseline: Reykjavik's page and the auto-detect page are gone, and London's
        // page has taken one of their places.
        assertEquals(pages, pager.getAdapter().getCount());
        // With auto-detect off, the page shown is London's.
        assertEquals("London, United Kingdom", title.getText().toString());
        assertEquals(1, Preference.getAddressList(context).size());
    }

    @Test
    public void localMatchesComeFirstAndTheServerIsAskedOnRequest() {
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class).setup().get();
        EditText input = search.findViewById(R.id.et_search_location);
        View serverLabel = search.findViewById(R.id.tv_recent_address_searched);
        View progress = search.findViewById(R.id.progressBar);
        // Famous cities load asynchronously, and local matching needs them first.
        waitFor(() -> !ApplicationModules.getInstants().getFamousCities(search).isEmpty());

        // Typed text with a trailing space: the shipped famous city, no server yet, the label offered.
        input.setText("London ");
        waitFor(() -> !shown(search).isEmpty());
        // The trailing space does not stop the match, and only the shipped entry is listed.
        assertEquals("[London, United Kingdom]", shown(search).toString());
        assertEquals(View.VISIBLE, serverLabel.getVisibility());

        // The label asks the stand-in: its answer joins the list and the progress bar goes.
        serverLabel.performClick();
        // The progress bar shows right after the tap, before any answer arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> shown(search).contains("London, Ontario, Canada"));
        assertEquals(View.GONE, progress.getVisibility());

        // The keyboard's search key for a place nobody knows: an empty list and the "no result" message.
        input.setText("Xyzzy");
        // The keyboard's search action goes to the server without the label being tapped.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(search).isEmpty());

        // Close: first clears the text, then goes back.
        search.findViewById(R.id.iv_close).performClick();
        // With text present, the first tap only clears it and the screen stays open.
        assertEquals("", input.getText().toString());
        search.findViewById(R.id.iv_close).performClick();
        // With the field empty, the second tap closes the screen.
        assertTrue(search.isFinishing());
    }
}
