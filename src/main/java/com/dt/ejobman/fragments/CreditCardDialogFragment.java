/*
 * Lets the user pick a saved credit card, or start adding a new one, in an untitled dialog.
 * getInstance stores the currently selected card uno in a static field. onCreateView passes that
 * uno to CreditCardAdapter, together with the app's cached cards and a trailing entry whose uno is
 * -1. Choosing that entry opens the add-card activity. Choosing a real card sends its uno and
 * starred number to the target fragment's onActivityResult with REQUEST_CODE_CREDIT_CARD.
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

import com.dt.ejobman.AddCreditCardctivity;
import com.dt.ejobman.App;
import com.dt.ejobman.R;
import com.dt.ejobman.adapters.CreditCardAdapter;
import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class CreditCardDialogFragment extends DialogFragment implements ListView.OnItemClickListener {
    ListView cardsLv;
    View v;
    /**
     * Because the field is static, it is shared by every instance and keeps its value until the
     * next getInstance call. It is not saved in the fragment's arguments.
     */
    static int selectedUno=0;

    public CreditCardDialogFragment() {
    }

    public static CreditCardDialogFragment getInstance(int _uno) {
        selectedUno=_uno;
        CreditCardDialogFragment frag = new CreditCardDialogFragment();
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
        View v = inflater.inflate(R.layout.dialog_order_type, container, false);
        cardsLv = (ListView) v.findViewById(R.id.orderTypeListView);

        List<CreditCard> mCards=new ArrayList<>();
        // The cached cards go into a new list, so appending the add-card entry leaves App's own
        // card list unchanged.
        mCards.addAll(App.getiData().cards);
        // Last entry opens the screen for adding a new card
        mCards.add(new CreditCard(-1,getString(R.string.add_credit_card_label)));
        cardsLv.setAdapter(new CreditCardAdapter(getActivity(),selectedUno ,0,  mCards));

        cardsLv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CreditCard selCreditCard=(CreditCard) parent.getItemAtPosition(position);
        // -1 is the uno given to the add-card row in onCreateView. This branch only works if no
        // real card carries that uno.
        if(selCreditCard.PublicCreditCardUno==-1){
            startActivity(new Intent(getActivity(), AddCreditCardctivity.class));
            getDialog().dismiss();
        }else {
            Intent intent = new Intent();
            intent.putExtra("PublicCreditCardUno", selCreditCard.PublicCreditCardUno);
            intent.putExtra("CreditCardNo", selCreditCard.getStarredCreditCardNo());
            getTargetFragment().onActivityResult(Constants.REQUEST_CODE_CREDIT_CARD, Activity.RESULT_OK, intent);
            getDialog().dismiss();
        }
    }


}
