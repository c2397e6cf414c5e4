/*
 * Lets the user look up a place by name and add it to the stored address list. Typed text is
 * trimmed, debounced and searched in the local store. If that finds nothing, or the user presses
 * the search key or taps the results label, the query goes to the geocoding server with a
 * ten-second timeout. A server response is parsed and saved to the local store, and a local search
 * then runs again to display it; lastQuery and pendingQuery are used to drop stale results and
 * skip repeat lookups. Picking an item stores it unless an address with the same name, ignoring
 * case, is already saved, and then the screen closes.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.adapters.AddressListAdapter;
import com.sky.forecast.weather.radar.units.FamousCitiesStore;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.FamousCity;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.ResultSearch;
import com.sky.forecast.weather.radar.datamodel.search.SearchAddress;
import com.sky.forecast.weather.radar.datamodel.search.SearchAddressEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.sky.forecast.weather.radar.internet.HttpRequester;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.UrlBuilder;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchScreen extends BaseScreen implements ForecastItemClickListener {
    private View containerView;
    private EditText searchInput;
    /**
     * Shown while local results are listed; tapping it sends the current text to the server.
     */
    private TextView recentAddressView;
    private View progressBar;
    /**
     * Backing list for the adapter; refreshResults wraps it in a new adapter, and onItemClick
     * reads it by list position.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private AddressListAdapter resultAdapter;
    private ListView resultList;
    private ImageView closeButton;
    Toolbar toolbar;

    /**
     * Holds the trimmed text from every change. Callbacks compare their query against it and drop
     * results for text the user has since replaced.
     */
    private String lastQuery = "";

    /**
     * Gets each non-empty trimmed query from the text watcher; initSearchSubject debounces it.
     */
    private PublishSubject<String> searchSubject;

    /**
     * Updated by the layout listener; the close button uses it to choose between hiding the
     * keyboard and leaving.
     */
    private boolean keyboardShown = false;

    /**
     * True from sending a server request until its response is handled or the timeout fires;
     * whichever comes first clears it, so only one of the two updates the screen.
     */
    private boolean serverSearchPending = false;

    private Handler handler;

    /**
     * Query last sent to the server. searchLocal skips a local search for this exact query while
     * it is set. It returns to "" after the server result is shown or the timeout fires.
     */
    private String pendingQuery = "";

    /**
     * Fires 10 seconds after the latest server request. If the response has not been handled yet,
     * it hides the progress bar, runs searchLocal on the current text and then clears
     * pendingQuery.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (SearchScreen.this.serverSearchPending) {
                SearchScreen.this.serverSearchPending = false;
                DebugLog.loge("Time out search address");
                SearchScreen.this.progressBar.setVisibility(View.GONE);
                SearchScreen.this.searchLocal(SearchScreen.this.searchInput.getText().toString().trim());
                SearchScreen.this.pendingQuery = "";
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed on here either.
        super.onCreate(null);

        // Load famous cities in the background
        Thread thread = new Thread() {
            public void run() {
                try {
                    loadFamousCities();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        setContentView(R.layout.city_search_screen);

        initViews();
    }

    private void initViews() {
        containerView = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);

        closeButton = findViewById(R.id.iv_close);

        recentAddressView = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultList = findViewById(R.id.lv_search_location);

        recentAddressView.setVisibility(View.GONE);

        // The subject must exist before the text watcher added below starts pushing queries into
        // it.
        initSearchSubject();

        registerLayoutListener();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press does one step: clear the text if there is any; with empty text, hide
                // the keyboard if it is shown, otherwise leave the screen.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardShown) {
                        UtilsLib.hideKeyboard(getContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }


            }
        });

        recentAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                recentAddressView.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Stored trimmed, as server searches use trimmed text, so a response for "Paris"
                // matches the typed "Paris ".
                lastQuery = searchInput.getText().toString().trim();
                // Only truly empty text clears the list at once. Text of only spaces is not empty
                // here, so it is pushed as "" and the subscriber ignores it.
                if (searchInput.getText().toString().isEmpty()) {
                    recentAddressView.setVisibility(View.GONE);
                    addresses.clear();
                    refreshResults();
                } else {
                    searchSubject.onNext(lastQuery);

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; other actions return false so default
                // handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentAddressView.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }

                return false;
            }
        });

        toolbar = findViewById(R.id.toolbar_edit);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                closeScreen();
            }
        });
    }

    // Debounces typed text before running a local search
    private void initSearchSubject() {
        searchSubject = PublishSubject.create();
        // Only the last query in each 400 ms pause is searched: typing "Lon" then "Lond" within
        // 400 ms runs one search for "Lond". Results come back on the main thread because
        // searchLocal updates views.
        searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String query) {
                if (query != null && !query.isEmpty()) {
                    searchLocal(query);
                }
            }
        });
    }

    private void registerLayoutListener() {
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The difference between the root and container heights is taken as the
                        // keyboard height. A root of 1920 with a container of 1100 gives 820,
                        // above the 200 threshold, so the keyboard counts as shown.
                        int screenHeight = containerView.getRootView().getHeight();
                        int keypadHeight = screenHeight - containerView.getHeight();

                        if (keypadHeight > 200) {
                            keyboardShown = true;
                        } else {
                            keyboardShown = false;
                        }

                    }
                });
    }


    public void refreshResults() {

        // A new adapter is built over the same list on every call.
        resultAdapter = new AddressListAdapter(this, addresses, this);
        resultList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }


    private void searchLocal(final String query) {

        // Text whose server request is still outstanding is not searched locally as well.
        if (pendingQuery.equals(query)){
            return;
        }

        DebugLog.loge("searchLocal");

        ApplicationModules.getInstants().searchLocal(this, query, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String oldQuery, List<Address> results) {
                // Results for a query the user has since changed are dropped.
                if (lastQuery.equals(oldQuery)) {
                    try {
                        SearchScreen.this.addresses.clear();
                        // At most 50 are shown: 73 matches show the first 50, copied out of
                        // results into a new list.
                        if (results.size() >= 50) {
                            addresses.addAll(new ArrayList<>(results.subList(0, 50)));
                        } else {
                            addresses.addAll(results);
                        }
                        refreshResults();

                        // With no local match the same query goes to the server; with any match
                        // the label lets the user ask the server anyway.
                        if (addresses.isEmpty()) {
                            recentAddressView.setVisibility(View.GONE);
                            searchOnServer(query);
                        } else {
                            recentAddressView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            }
        });

    }

    private void searchOnServer(final String query) {

        // Without a network only a toast appears; pendingQuery and the pending flag stay as they
        // were.
        if (WeatherUtils.isNetworkAvailable(this)) {

            // Set before the request so that searchLocal skips this text until the response or the
            // timeout.
            pendingQuery = query;

            progressBar.setVisibility(View.VISIBLE);
            serverSearchPending = true;

            DebugLog.loge("searchOnServer");

            String url = UrlBuilder.buildAddressGeocodeUrl(query);

            HttpRequester requester = new HttpRequester();
            // The query travels as the request's extra so onSuccess gets it back as searchText and
            // can compare it with lastQuery.
            requester.requestGetWithExtra(url, "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);

            startTimeout();

        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }

    }

    public void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the old callback first keeps only one timeout queued, counted from the latest
        // request.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 1 * 10 * 1000);
    }

    private void saveSearchResults(String query, ResultSearch resultSearch) {
        if (query == null || query.isEmpty()
                || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }

        SearchAddress searchAddress = new SearchAddress();
        // Results are stored under a key derived from the query text by WeatherUtils.toSearchKey.
        searchAddress.key = WeatherUtils.toSearchKey(query);

        List<SearchAddressEntity> results = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // An entry whose geometry or location cannot be read throws and is skipped; the other
            // entries are still saved.
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity searchAddressEntity = new SearchAddressEntity();
                searchAddressEntity.address_name = address.getFormatted_address();
                searchAddressEntity.country_name = "";
                searchAddressEntity.latitude = address.getGeometry().getLocation().getLat();
                searchAddressEntity.longitude = address.getGeometry().getLocation().getLng();
                results.add(searchAddressEntity);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        searchAddress.results = results;

        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }


    @Override
    public synchronized void finishOnce() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String searchText) {
        // The base implementation does nothing.
        super.onSuccess(requestType, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResults(response);
            if (resultSearch != null) {
                // Saved before the lastQuery check, so a response for text the user has since
                // changed is still kept for later local searches.
                saveSearchResults(searchText, resultSearch);

                // The response is shown only if it matches the current text and the timeout has
                // not fired; it is displayed through a fresh local search for that text.
                if (searchText.equals(lastQuery)) {
                    if (serverSearchPending) {
                        serverSearchPending = false;
                        ApplicationModules.getInstants().searchLocal(this, lastQuery, new ApplicationModules.SearchLocalListener() {
                            @Override
                            public void onSuccess(String oldQuery, List<Address> results) {
                                progressBar.setVisibility(View.GONE);
                                recentAddressView.setVisibility(View.GONE);
                                pendingQuery = "";

                                // Checked against the live text again because typing may have gone
                                // on while this lookup ran.
                                if (searchInput.getText().toString().trim().equals(oldQuery)) {
                                    try {
                                        addresses.clear();
                                        addresses.addAll(results);
                                        refreshResults();
                                    } catch (Exception e) {
                                        DebugLog.loge(e);
                                    }

                                    // An empty list after a server search means the place was not
                                    // found, so a toast says so.
                                    if (addresses.isEmpty()) {
                                        UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
                                    }
                                }
                            }
                        });
                    }

                }

            }

        }
    }


    /**
     * Parses twice, first to a JsonObject and then to ResultSearch; it returns null when the
     * response cannot be parsed or mapped, and then the caller neither saves nor shows anything.
     */
    private ResultSearch parseResults(String response) {
        try {
            Gson gson = new Gson();
            //Create a JsonObject from the server String.
            JsonObject object = gson.fromJson(response, JsonObject.class);
            Type searchType = new TypeToken<ResultSearch>() {
            }.getType();
            return gson.fromJson(object, searchType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(View view, int position, boolean longClick) {
        if (view.getId() == R.id.ll_item_search) {
            // A stored address counts as a duplicate when its name is non-null and equals the
            // chosen name ignoring case; the loop stops at the first match.
            boolean isDuplicate = false;

            List<Address> allAddress = Preference.getAddressList(getContext());
            if (allAddress != null) {
                for (int i = 0; i < allAddress.size(); i++) {
                    Address storedAddress = allAddress.get(i);
                    isDuplicate = storedAddress.getFormatted_address() != null;
                    isDuplicate &= addresses.get(position).getFormatted_address().equalsIgnoreCase(storedAddress.getFormatted_address());
                    if (isDuplicate) {
                        break;
                    }
                }
            }

            // Only a new address is stored and gets RESULT_OK; after a duplicate the screen closes
            // without setting a result.
            if (!isDuplicate) {
                Preference.addDataBase(this, addresses.get(position));
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                returnIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
            }

            finish();
        }
    }

    /**
     * Runs on the background thread started in onCreate. The cities are seeded from the
     * "Famous_Cities" asset only when the store returns none, so later launches skip reading the
     * asset.
     */
    public void loadFamousCities() {
        List<FamousCity> list = ApplicationModules.getInstants().getFamousCities(this);
        if (list == null || list.isEmpty()) {
            FamousCitiesStore.save(this, WeatherUtils.readAsset(this, "Famous_Cities"));
        }
    }
}
