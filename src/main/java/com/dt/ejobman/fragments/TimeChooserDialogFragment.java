/*
 * Shows a dialog with two choices, date (id -1) and time (id -2), and reports the tapped one to
 * the target fragment under REQUEST_CODE_DATE_TIME_TYPE before dismissing itself. The id to mark
 * as selected is kept in a static field set by getInstance, so every instance shares the value
 * from the latest call.
 */
package com.dt.ejobman.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dt.ejobman.R;
import com.dt.ejobman.adapters.OrderTypeAdapter;
import com.dt.ejobman.models.OrderType;
import com.dt.ejobman.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class TimeChooserDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

    static int selectedUno = 0;
    View v;

    ListView dateTimeLv;

    /**
     * Stores _uno before the fragment exists. onCreateView later reads it and passes it to
     * OrderTypeAdapter.
     */
    public static TimeChooserDialogFragment getInstance(int _uno) {
        selectedUno = _uno;
        return new TimeChooserDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_order_type, container, false);
        List<OrderType> orders = new ArrayList<>();
        orders.add(new OrderType(-1,getString(R.string.date_btn_label)));
        orders.add(new OrderType(-2,getString(R.string.time_btn_label)));
        dateTimeLv = (ListView)v.findViewById(R.id.orderTypeListView);
        dateTimeLv.setAdapter( new OrderTypeAdapter(getActivity(),selectedUno,0,orders));
        dateTimeLv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderType selOrderType = (OrderType)parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("DateTimeType", selOrderType.OrderTypeUno);
        intent.putExtra("DateTimeName", selOrderType.OrderTypeName);
        // The caller must have set a target fragment. It receives "DateTimeType" as -1 or -2 and
        // "DateTimeName" as the label text.
        getTargetFragment().onActivityResult(Constants.REQUEST_CODE_DATE_TIME_TYPE,Activity.RESULT_OK,intent);
        getDialog().dismiss();
    }
}
