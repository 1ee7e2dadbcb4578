/*
 * Shows the vehicle groups loaded in App.getiData() as a list dialog with no title and hands the
 * tapped group back to the fragment that opened it. getInstance stores the uno that is passed to
 * the adapter. onCreateView builds the list from a copy of vGTypes. onItemClick reports the choice
 * through the target fragment's onActivityResult with REQUEST_CODE_VEHICLE_GROUP_TYPE, then
 * dismisses the dialog.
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
import com.dt.ejobman.adapters.VehicleGroupAdapter;
import com.dt.ejobman.models.VehicleGroup;
import com.dt.ejobman.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class VehicleGroupDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * This field is static, so every instance shares it: the value from the most recent
     * getInstance call is the one the adapter gets when a view is built.
     */
    static int selectedUno = 0;

    ListView vehicleGroupLv;

    public static VehicleGroupDialogFragment getInstance(int _uno) {
        selectedUno = _uno;
        return new VehicleGroupDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_order_type, container, false);
        List<VehicleGroup> groups = new ArrayList<>();
        // With no data or no vGTypes, the dialog shows an empty list instead of failing.
        if (App.getiData() != null && App.getiData().vGTypes != null) {
            groups.addAll(App.getiData().vGTypes);
        }
        vehicleGroupLv = (ListView) v.findViewById(R.id.orderTypeListView);
        vehicleGroupLv.setAdapter(new VehicleGroupAdapter(getActivity(), selectedUno, 0, groups));
        vehicleGroupLv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VehicleGroup selVehicleGroup = (VehicleGroup) parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("VehicleGroupUno", selVehicleGroup.VehicleGroupUno);
        intent.putExtra("VehicleGroupName", selVehicleGroup.VehicleGroupName);
        // The opener must call setTargetFragment before showing the dialog, because the result
        // goes straight to that fragment's onActivityResult and not through the activity.
        getTargetFragment().onActivityResult(Constants.REQUEST_CODE_VEHICLE_GROUP_TYPE, Activity.RESULT_OK, intent);
        getDialog().dismiss();
    }
}
