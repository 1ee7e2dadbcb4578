/*
 * Lists the payment types from App.getiData() and returns the one tapped to the target fragment as
 * PaymentTypeUno and PaymentTypeName extras under REQUEST_CODE_PAYMENT_TYPE, then dismisses
 * itself. It reuses the order-type dialog layout and its list id. ConfirmationFragment opens it
 * with the current PaymentTypeUno and reads back only that uno. As in the order-type dialog, the
 * current choice passes through a static field set by getInstance, so the value from the last call
 * applies.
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

import com.dt.ejobman.App;
import com.dt.ejobman.R;
import com.dt.ejobman.adapters.PaymentTypeAdapter;
import com.dt.ejobman.models.PaymentType;
import com.dt.ejobman.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Static, so it is shared by every instance and is not kept in the fragment's arguments.
     */
    static int selectedUno = 0;

    ListView paymentTypeLv;

    public static PaymentTypeDialogFragment getInstance(int _uno) {
        selectedUno = _uno;
        return new PaymentTypeDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar; the dialog shows only the list.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order-type layout serves here too, which is why the list is found by
        // orderTypeListView.
        View v = inflater.inflate(R.layout.dialog_order_type, container, false);
        List<PaymentType> payTypes = new ArrayList<>();
        // The types are copied into a new list, which stays empty when the data or its pTypes list
        // is null.
        if (App.getiData() != null && App.getiData().pTypes != null) {
            payTypes.addAll(App.getiData().pTypes);
        }
        paymentTypeLv = (ListView) v.findViewById(R.id.orderTypeListView);
        paymentTypeLv.setAdapter(new PaymentTypeAdapter(getActivity(), selectedUno, 0, payTypes));
        paymentTypeLv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PaymentType selPaymentType = (PaymentType) parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("PaymentTypeUno", selPaymentType.PaymentTypeUno);
        intent.putExtra("PaymentTypeName", selPaymentType.PaymentTypeName);
        // The reply goes straight to the target fragment's onActivityResult, so setTargetFragment
        // must be called before show or this call fails.
        getTargetFragment().onActivityResult(Constants.REQUEST_CODE_PAYMENT_TYPE, Activity.RESULT_OK, intent);
        getDialog().dismiss();
    }
}
