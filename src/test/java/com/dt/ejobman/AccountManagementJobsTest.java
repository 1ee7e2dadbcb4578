/*
 * Robolectric tests of the signed-in account screens reached from the home side menu: saved cards,
 * adding a card by hand or by scan, settings and profile. openFromMenu signs in the demo user,
 * clicks a menu row on HomeActivity and builds the activity that click started. Row 0 is the
 * profile, row 2 the cards and row 3 the settings. Each test starts its own BookingServer and
 * keeps it in the static server, so the assertions can read back what the app stored there.
 */
package com.dt.ejobman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import stubserver.BookingServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementJobsTest {

    /**
     * Replaced on every openFromMenu call, so it only holds the server of the test that made that
     * call.
     */
    static BookingServer server;

    /** Signs in, opens home and picks the side menu row; returns the screen it starts. */
    static <T extends Activity> T openFromMenu(int row, Class<T> screen) {
        server = TestSupport.server();
        Intent home = TestSupport.signInDemo();
        Activity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ListView menu = (ListView) h.findViewById(R.id.menuList);
        menu.performItemClick(null, row, row);
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String rowText(ListView lv, int i) {
        // Builds the row view directly through the adapter, so a row can be read without the list
        // having been laid out.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.dialogText)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static Intent openAddCard() {
        PaymentActivity p = openFromMenu(2, PaymentActivity.class);
        shadowOf(p).clickMenuItem(R.id.add);
        // Returns the started intent, not an activity, so each test builds AddCreditCardctivity
        // from it itself.
        return shadowOf(p).getNextStartedActivity();
    }

    @Test
    public void cardsListSelectDeleteAndAdd() {
        final PaymentActivity p = openFromMenu(2, PaymentActivity.class);
        final ListView lv = (ListView) p.findViewById(R.id.orderTypeListView);
        // The demo user starts with one card, shown masked down to its last four digits.
        assertEquals("************1111", rowText(lv, 0));

        lv.performItemClick(null, 0, 0);
        // Tapping a card makes it the chosen one by storing its uno, 1 here, in preferences.
        assertEquals(1, App.getmPrefs().getInt("credit_card_uno", 0));

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.delete_credit_card_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion is a service call. First the local card list empties, then the list shows its
        // single no-card message row, and the server no longer holds a card for user 1.
        TestSupport.waitFor(() -> App.getiData().cards.isEmpty());
        TestSupport.waitFor(() -> p.getString(R.string.no_credit_card_add_msg).equals(rowText(lv, 0)));
        assertTrue(server.cardsOf(1).isEmpty());

        shadowOf(p).clickMenuItem(R.id.add);
        assertEquals(AddCreditCardctivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addValidCard() {
        AddCreditCardctivity a = Robolectric.buildActivity(AddCreditCardctivity.class, openAddCard()).setup().get();
        // The number passes the Luhn check, and the expiry is 12/31.
        type(a, R.id.cardNo, "5555555555554444");
        type(a, R.id.nameOnCard, "Demo Customer");
        type(a, R.id.expMonth, "12");
        type(a, R.id.expyear, "31");
        type(a, R.id.cvv, "123");
        String service = App.base_url;
        // Nothing listens on port 1, so this attempt fails. The error toast must show and the
        // button must be enabled again for a retry before the real URL is restored.
        App.base_url = "http://127.0.0.1:1/";
        a.findViewById(R.id.btnAddCC).performClick();
        TestSupport.waitForToast(a.getString(R.string.error_conn));
        assertTrue(a.findViewById(R.id.btnAddCC).isEnabled());
        App.base_url = service;
        a.findViewById(R.id.btnAddCC).performClick();
        TestSupport.waitForToast(a.getString(R.string.added_credit_card_msg));
        // The server now holds the existing card plus the new one, and locally the new card is
        // appended after index 0.
        assertEquals(2, server.cardsOf(1).size());
        assertEquals("5555555555554444", App.getiData().cards.get(1).CreditCardNo);
        // The screen closes by itself after a delay, so the looper is advanced one second before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void scannedCardFillsFormAndServiceRefusalToasts() {
        AddCreditCardctivity a = Robolectric.buildActivity(AddCreditCardctivity.class, openAddCard()).setup().get();
        ViewGroup form = (ViewGroup) a.findViewById(R.id.btnAddCC).getParent();
        // The scan button is reached by position, as the sibling just before btnAddCC in the same
        // parent.
        form.getChildAt(form.indexOfChild(a.findViewById(R.id.btnAddCC)) - 1).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        CreditCard card = new CreditCard("4111111111111111", 12, 2030, null, null, null);
        shadowOf(a).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        assertEquals("4111111111111111", ((EditText) a.findViewById(R.id.cardNo)).getText().toString());
        assertEquals("12", ((EditText) a.findViewById(R.id.expMonth)).getText().toString());
        // The scanned year 2030 is shown as its last two digits.
        assertEquals("30", ((EditText) a.findViewById(R.id.expyear)).getText().toString());

        type(a, R.id.nameOnCard, "Demo Customer");
        type(a, R.id.cvv, "123");
        a.findViewById(R.id.btnAddCC).performClick();
        // The server refuses this number as already saved. Its message is toasted, and no card is
        // added.
        TestSupport.waitForToast("This card is already saved");
        assertEquals(1, server.cardsOf(1).size());
    }

    @Test
    public void settingsChooseAndSave() {
        final PreferenceActivity s = openFromMenu(3, PreferenceActivity.class);
        // The choices are loaded from the service, so the test waits until the payment list has
        // entries.
        TestSupport.waitFor(() -> ((ListPreference) s.findPreference("payment_type_uno")).getEntries() != null);
        assertEquals("v1.0", s.findPreference("version_uno").getSummary().toString());
        // With the payment type removed, saving is refused with the incomplete-settings toast.
        App.getmPrefs().edit().remove("payment_type_uno").commit();
        shadowOf(s).clickMenuItem(R.id.action_settings);
        assertEquals(s.getString(R.string.settings_incomplete_msg), ShadowToast.getTextOfLatestToast());

        String[][] picks = {{"ordertype_uno", "Zone Transfer"}, {"vehicle_group_uno", "Van"}, {"payment_type_uno", "Credit Card"}};
        for (int i = 0; i < 3; i++) {
            ListPreference lp = (ListPreference) s.findPreference(picks[i][0]);
            assertEquals(2, lp.getEntries().length);
            // List rows 1 to 3 open the three preferences in the order of picks. Choosing the
            // second entry stores the value "2" and the picked name under the matching _name key.
            s.getListView().performItemClick(null, i + 1, i + 1);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getListView().performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(picks[i][1], lp.getSummary().toString());
            assertEquals("2", App.getmPrefs().getString(picks[i][0], ""));
        }
        assertEquals("Zone Transfer", App.getmPrefs().getString("ordertype_name", ""));
        assertEquals("Van", App.getmPrefs().getString("vehicle_group_name", ""));
        assertEquals("Credit Card", App.getmPrefs().getString("payment_type_name", ""));
        // With all three set, saving toasts the update message and closes the screen.
        shadowOf(s).clickMenuItem(R.id.action_settings);
        assertEquals(s.getString(R.string.settings_updated_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
    }

    @Test
    public void profileShowsCustomer() {
        ProfileActivity p = openFromMenu(0, ProfileActivity.class);
        assertEquals("Demo Customer", ((EditText) p.findViewById(R.id.userFullName)).getText().toString());
        assertEquals("demo", ((EditText) p.findViewById(R.id.emailAddress)).getText().toString());
        assertEquals("+971501234567", ((EditText) p.findViewById(R.id.mobileNo)).getText().toString());
    }
}
