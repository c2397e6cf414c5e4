package com.sky.forecast.weather.radar.screens;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.sky.forecast.weather.radar.WithServer;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.urapps.weather.forecast.apps.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SearchScreen's rules: local matches first, the server on request or when nothing matches, "no result". */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest extends WithServer {

    static List<String> shown(SearchScreen screen) {
        ListView list = screen.findViewById(R.id.lv_search_location);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        }
        return names;
    }

    @Test
    public void localMatchesComeFirstAndTheServerIsAskedOnRequest() {
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class).setup().get();
        EditText input = search.findViewById(R.id.et_search_location);
        View serverLabel = search.findViewById(R.id.tv_recent_address_searched);
        View progress = search.findViewById(R.id.progressBar);

        // Typed text with a trailing space: the shipped famous city, no server yet, the label offered.
        input.setText("London ");
        waitFor(() -> !shown(search).isEmpty());
        assertEquals("[London, United Kingdom]", shown(search).toString());
        assertEquals(View.VISIBLE, serverLabel.getVisibility());

        // The label asks the stand-in: its answer joins the list and the progress bar goes.
        serverLabel.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> shown(search).contains("London, Ontario, Canada"));
        assertEquals(View.GONE, progress.getVisibility());

        // The keyboard's search key for a place nobody knows: an empty list and the "no result" message.
        input.setText("Xyzzy");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(search).isEmpty());

        // Close: first clears the text, then goes back.
        search.findViewById(R.id.iv_close).performClick();
        assertEquals("", input.getText().toString());
        search.findViewById(R.id.iv_close).performClick();
        assertTrue(search.isFinishing());
    }
}
