/*
 * Supplies a ListView with country rows and narrows them by a case-insensitive search on country
 * names. Rows show getCountryText from the list given to the constructor and are recycled through
 * a TextHolder tag. CountryFilter builds the list of matches on a worker thread. In
 * publishResults, on the UI thread, it wraps that list in a new CountryAdapter and installs it on
 * the stored ListView, so a search replaces the adapter rather than changing this one. A later
 * search through the new adapter's filter covers only the narrowed list, while one through this
 * adapter covers the full list again.
 */
package com.dt.ejobman.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dt.ejobman.R;
import com.dt.ejobman.models.Country;
import com.dt.ejobman.utils.TypeFacedTextView;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
    int progress;
    Typeface tf;
    private LayoutInflater inflator;
    int total;
    private List<Country> countries;
    /**
     * Starts as a copy of every country. publishResults later points it at the filter's result
     * list, and it is handed to the adapter that replaces this one.
     */
    private List<Country> filteredCountries;
    private Activity context;
    private int layoutResourceId;
    private CountryFilter filter;
    int selectedUno = 0;
    /**
     * The list whose adapter publishResults replaces, so it must be the ListView this adapter is
     * attached to.
     */
    ListView lv;

    public CountryAdapter(Activity _context,
                          ListView _lv,
                          int _selectedUno,
                          int textViewResourceId,
                          List<Country> countries) {
        super(_context, textViewResourceId);
        selectedUno = _selectedUno;
        lv = _lv;
        this.countries = countries;
        filteredCountries = new ArrayList<Country>();
        filteredCountries.addAll(countries);
        inflator = _context.getLayoutInflater();
        context = _context;
        layoutResourceId = textViewResourceId;
        // Creates the single CountryFilter up front, so every later getFilter call returns that same
        // instance.
        getFilter();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        TextHolder holder;

        // A row is inflated only when the ListView has none to recycle, and its child views are
        // looked up once and kept in the holder.
        if (row == null) {

            if (inflator != null) {
                row = inflator.inflate(R.layout.country_row, parent, false);
            }

            holder = new TextHolder();

            holder.text = (TypeFacedTextView) row.findViewById(R.id.dialogText);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);

        } else {

            // A recycled row still carries the holder it was tagged with when inflated, so no
            // findViewById is needed.
            holder = (TextHolder) row.getTag();
        }

        // Text comes from countries, the list this adapter was built with. Filtered rows appear
        // only through the adapter that publishResults installs.
        holder.text.setText(countries.get(position).getCountryText());

        return row;
    }


    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new CountryFilter();
        return filter;
    }

    /**
     * The super constructor gets no items, so count and items must come from countries rather than
     * ArrayAdapter's own storage.
     */
    public int getCount() {
        return countries.size();
    }

    public Country getItem(int item) {
        return countries.get(item);
    }

    public void notifyDataSetChanged() {
        // refresh your Adapter data.
        super.notifyDataSetChanged();
    }

    /**
     * Ids are positions, so they change when a search renumbers rows: with Oman, Qatar and Japan,
     * the query "an" leaves Oman and Japan, and Japan's id drops from 2 to 1.
     */
    public long getItemId(int position) {
        return position;
    }


    public class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the query and each name are lowercased, so "OM" finds "Oman".
            CharSequence filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // A blank query returns the countries list itself as the result, which restores the
            // full set.
            if (filterString != null && filterString.toString().length() > 0) {

                ArrayList<Country> filterList = new ArrayList<Country>();

                for (int i = 0, l = countries.size(); i < l; i++) {
                    Country country = countries.get(i);
                    // The match is a substring anywhere in Name, so "man" also finds "Oman".
                    if (country.Name.toLowerCase().contains(filterString)) filterList.add(country);

                }
                results.count = filterList.size();
                results.values = filterList;

            } else {
                synchronized (this) {
                    results.values = countries;
                    results.count = countries.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            filteredCountries = (ArrayList<Country>) results.values;
            // The replacement gets 0 for both the selection and the resource id. Its getView
            // always inflates country_row, so the zero id does not change the layout.
            CountryAdapter adapter = new CountryAdapter(context, lv, 0, 0, filteredCountries);
            // Setting a new adapter makes the ListView rebuild its rows from the matches, starting
            // at position 0.
            lv.setAdapter(adapter);
        }
    }


    // to prevent lookup for findViewById()
    static class TextHolder {
        TypeFacedTextView text;
        ImageView icon;
    }
}
