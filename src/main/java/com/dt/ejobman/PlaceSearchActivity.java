/*
 * Lets the user type a place name, lists matching suggestions from a web service in the field's
 * drop-down, and on a pick looks up that place's coordinates. Each edit goes from afterTextChanged
 * to fetchSuggestions, which turns the "predictions" array of the response into models and hands
 * them to PlaceAdapter.setPlaces. A tap goes to onItemClick, which fetches the details for the
 * chosen place_id, reads result.geometry.location and ends the activity with that position.
 * mFutureSuggestions is the only request state kept between calls, and it is cancelled before any
 * new suggestion request and before the details lookup.
 */
package com.dt.ejobman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dt.ejobman.models.AutoCompletePlaceModel;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.MapType;
import com.dt.ejobman.utils.PlacesAutoComplete;
import com.dt.ejobman.utils.TransportManager;
import com.dt.ejobman.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Searches places by text. Picking a suggestion returns its description and position to the
 * caller as "placedesc", "lat" and "lon".
 */
public class PlaceSearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Used only to tag the logged request URLs.
     */
    private static final String TAG = PlaceSearchActivity.class.getName();

    PlacesAutoComplete placeSearch;
    PlaceAdapter mAdapter;
    /**
     * Holds the newest suggestion request, so a later edit or a pick can cancel it before a
     * slower, older response overwrites newer suggestions.
     */
    Future<JsonObject> mFutureSuggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // With no "MapType" extra the cast gives null, which is not DROPOFF, so the pickup title
        // is shown.
        MapType mapType = (MapType) getIntent().getSerializableExtra("MapType");
        String title = getString(mapType == MapType.DROPOFF ? R.string.dropoff_loc_title_label
                : R.string.pickup_title_loc_label);
        Utils.setSpannableTitle(this, getSupportActionBar(), null, title);

        placeSearch = (PlacesAutoComplete) findViewById(R.id.placeSearch);
        // The adapter starts empty; every response replaces its list whole rather than adding to
        // it.
        mAdapter = new PlaceAdapter(this, new ArrayList<AutoCompletePlaceModel>());
        placeSearch.setAdapter(mAdapter);
        placeSearch.setOnItemClickListener(this);
        placeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text a picked suggestion writes into the field is not searched again.
                if (placeSearch.isPerformingCompletion()) {
                    return;
                }
                // Trimming makes text of only spaces count as empty, which clears the list instead
                // of sending a request.
                fetchSuggestions(s.toString().trim());
            }
        });
    }

    private void fetchSuggestions(String text) {
        // A cancelled request can still reach its callback with a CancellationException; the
        // else-branch below keeps that from being reported as a connection error.
        if (mFutureSuggestions != null) {
            mFutureSuggestions.cancel(true);
        }
        // Empty text clears the drop-down and sends nothing, so deleting the whole query leaves no
        // stale suggestions.
        if (text.isEmpty()) {
            mAdapter.setPlaces(new ArrayList<AutoCompletePlaceModel>());
            return;
        }
        String encoded;
        try {
            // The text is appended to a URL, so spaces and symbols must be encoded; for example
            // "Main St" becomes "Main+St". UTF-8 is a charset every Java runtime must support, so
            // the fallback to the raw text does not normally run.
            encoded = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = text;
        }
        // The encoded text follows the resource string directly, so that string must end just
        // where the query value begins; the key is then added as its own parameter.
        String url = getString(R.string.places_autocomplete_url) + encoded + "&key="
                + getString(R.string.places_api_key);
        GenUtils.Log(TAG, url);
        mFutureSuggestions = Ion.with(this).load(url).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Once the activity is closing, the response no longer updates the adapter
                        // or the field.
                        if (isFinishing()) {
                            return;
                        }
                        // A response without "predictions" changes nothing and shows no error;
                        // only a real request failure is reported.
                        if (e == null && result != null && result.has("predictions")) {
                            List<AutoCompletePlaceModel> places = new ArrayList<>();
                            JsonArray predictions = result.get("predictions").getAsJsonArray();
                            // Each prediction supplies its description, which is shown, and its
                            // place_id, which onItemClick needs for the details lookup.
                            for (int i = 0; i < predictions.size(); i++) {
                                JsonObject jobj = predictions.get(i).getAsJsonObject();
                                AutoCompletePlaceModel place = new AutoCompletePlaceModel();
                                place.placeDesc = jobj.get("description").getAsString();
                                place.place_id = jobj.get("place_id").getAsString();
                                places.add(place);
                            }
                            mAdapter.setPlaces(places);
                            // The adapter's filter does not open the list by itself, so it is
                            // opened here. It opens only if there is something to show and the
                            // field is still attached to a window, since getWindowToken is null
                            // when it is not.
                            if (!places.isEmpty() && placeSearch.getWindowToken() != null) {
                                placeSearch.showDropDown();
                            }
                        } else if (e != null && !(e instanceof java.util.concurrent.CancellationException)) {
                            TransportManager.onError(PlaceSearchActivity.this);
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current list, which is the list the user was looking
        // at when they tapped.
        final AutoCompletePlaceModel place = mAdapter.getItem(position);
        // A suggestion response arriving after the pick would reopen the drop-down over a finished
        // choice, so the pending request is cancelled.
        if (mFutureSuggestions != null) {
            mFutureSuggestions.cancel(true);
        }
        String url = getString(R.string.places_details_url) + place.place_id + "&key="
                + getString(R.string.places_api_key);
        GenUtils.Log(TAG, url);
        // This call with 1 is matched by the call with 0 that the callback makes before it checks
        // the outcome, so the same pair runs on success and on failure.
        App.showProgressDialog(1, this, null);
        Ion.with(this).load(url).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        App.showProgressDialog(0, PlaceSearchActivity.this, null);
                        if (e == null && result != null) {
                            try {
                                // If any level of result.geometry.location is missing, the get
                                // chain throws; the catch reports this as a connection error and
                                // the activity stays open.
                                JsonObject location = result.get("result").getAsJsonObject()
                                        .get("geometry").getAsJsonObject()
                                        .get("location").getAsJsonObject();
                                Intent intent = new Intent();
                                intent.putExtra("placedesc", place.placeDesc);
                                intent.putExtra("lat", location.get("lat").getAsDouble());
                                // The service names the longitude "lng", but the caller receives
                                // it under "lon".
                                intent.putExtra("lon", location.get("lng").getAsDouble());
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (Exception ex) {
                                TransportManager.onError(PlaceSearchActivity.this);
                            }
                        } else {
                            TransportManager.onError(PlaceSearchActivity.this);
                        }
                    }
                });
    }

    /**
     * Shows each suggestion's description. Its filter keeps every suggestion, because the
     * service has already matched them to the text.
     */
    static class PlaceAdapter extends ArrayAdapter<AutoCompletePlaceModel> {
        /**
         * All the overrides read this list rather than ArrayAdapter's own storage, which the
         * constructor leaves empty; setPlaces swaps the reference.
         */
        private List<AutoCompletePlaceModel> places;
        private final LayoutInflater inflator;

        PlaceAdapter(Context context, List<AutoCompletePlaceModel> _places) {
            super(context, android.R.layout.simple_dropdown_item_1line);
            places = _places;
            inflator = LayoutInflater.from(context);
        }

        /**
         * notifyDataSetChanged makes an open drop-down redraw with the new list right away.
         */
        void setPlaces(List<AutoCompletePlaceModel> _places) {
            places = _places;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public AutoCompletePlaceModel getItem(int position) {
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because suggestions carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // convertView is reused when given; the cast below works because the root of
            // simple_dropdown_item_1line is a TextView.
            if (row == null) {
                row = inflator.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            ((TextView) row).setText(places.get(position).placeDesc);
            return row;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Every current suggestion passes, whatever the constraint, because the
                    // service has already matched them.
                    results.values = places;
                    results.count = places.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The results are not read here; a redraw is enough because getCount and
                    // getItem already use places.
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // This text is written into the field when a suggestion is picked. That write
                    // fires afterTextChanged while isPerformingCompletion is true, so it starts no
                    // new search.
                    return ((AutoCompletePlaceModel) resultValue).placeDesc;
                }
            };
        }
    }
}
