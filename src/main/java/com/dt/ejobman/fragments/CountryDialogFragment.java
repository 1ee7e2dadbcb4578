/*
 * Presents a searchable country picker as an untitled dialog and hands the chosen country to the
 * target fragment. onCreateView builds Country entries from three parallel string arrays and gives
 * them to a CountryAdapter. It also wires the search field so that every text change runs the
 * adapter's filter. A tap sends the item's code and letter code to the target fragment's
 * onActivityResult with REQUEST_CODE_COUNTRY, hides the keyboard and dismisses the dialog. Whoever
 * shows the dialog must set a target fragment first.
 */
package com.dt.ejobman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dt.ejobman.R;
import com.dt.ejobman.adapters.CountryAdapter;
import com.dt.ejobman.models.Country;
import com.dt.ejobman.utils.Constants;
import com.dt.ejobman.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CountryDialogFragment extends DialogFragment implements ListView.OnItemClickListener {
    ListView countryLv;

    EditText countrySearchEt;

    View v;
    CountryAdapter countryAdapter;
    /**
     * onCreateView appends to this list on each call, so it grows if the view is created again on
     * the same instance.
     */
    List<Country> countryList=new ArrayList<>();

    public CountryDialogFragment() {
    }

    public static CountryDialogFragment getInstance() {
        CountryDialogFragment frag = new CountryDialogFragment();

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request a window without the title
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_choose_country, container, false);
        countryLv = (ListView) v.findViewById(R.id.countryListView);
        countrySearchEt = (EditText) v.findViewById(R.id.countrySearch);
        Utils.setFontforEditText(new EditText[]{countrySearchEt},getActivity());
        // The arrays are read in parallel, so index i of each describes the same country. The loop
        // length follows names, so the other two arrays must be at least as long, or
        // ArrayIndexOutOfBoundsException is thrown.
        String[] letterCodes=getResources().getStringArray(R.array.countryLetterCodes);
        String[] countryCodes =getResources().getStringArray(R.array.CountryCodes);
        String[] names=getResources().getStringArray(R.array.Country);
        for(int i=0;i<names.length;i++){
            countryList.add(new Country(names[i],countryCodes[i],letterCodes[i]));
        }
        countryAdapter = new CountryAdapter(getActivity(), countryLv, 0, 0, countryList);

        countrySearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is passed on every keystroke, so clearing the field
                // filters with an empty sequence.
                countryAdapter.getFilter().filter(s);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countryLv.setAdapter(countryAdapter);
        countryLv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result is delivered by calling the target fragment directly, with extras
        // "CountryCode" and "CountryLetterCode". A null target fragment would fail at that call.
        Country selCountry=(Country) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("CountryCode", selCountry.code);
        intent.putExtra("CountryLetterCode", selCountry.countryletterCode);
        getTargetFragment().onActivityResult(Constants.REQUEST_CODE_COUNTRY, Activity.RESULT_OK, intent);
        Utils.hideVirtualKeyboard(getActivity());
        getDialog().dismiss();
    }


}
