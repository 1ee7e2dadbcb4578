/*
 * Tests card rules: the Luhn check in Validator, the masking helpers in GenUtils and CreditCard,
 * and how the add-card screen refuses bad input. The screen test first submits an empty form,
 * where every field gets an error and no toast appears. It then submits four bad cases in turn,
 * each expected to show its own toast.
 */
package com.dt.ejobman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dt.ejobman.models.CreditCard;
import com.dt.ejobman.utils.GenUtils;
import com.dt.ejobman.utils.Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    @Test
    public void luhnCheck() {
        // Luhn check on 79927398713: doubling every second digit from the right (18 counts as 9)
        // and adding all digits gives 70, a multiple of 10. Ending in 0 gives 67 and fails. "59"
        // gives 9 + 1 = 10 and passes, while "95" gives 5 + 9 = 14 and fails.
        assertTrue(Validator.validate("4111111111111111"));
        assertTrue(Validator.validate("79927398713"));
        assertTrue(Validator.validate("59"));
        assertFalse(Validator.validate("4111111111111112"));
        assertFalse(Validator.validate("79927398710"));
        assertFalse(Validator.validate("95"));
        // Separators are not stripped, so the dashed form fails. Empty input and null return false
        // without throwing.
        assertFalse(Validator.validate("4111-1111-1111-1111"));
        assertFalse(Validator.validate(""));
        assertFalse(Validator.validate(null));
    }

    @Test
    public void cardMasking() {
        // Keeps the last four characters and stars the rest. Values of four characters or fewer
        // come back unchanged, and null stays null.
        assertEquals("************4444", GenUtils.maskValueByVisibility("4111222233334444", '*', 4));
        assertEquals("4444", GenUtils.maskValueByVisibility("4444", '*', 4));
        assertEquals("123", GenUtils.maskValueByVisibility("123", '*', 4));
        assertNull(GenUtils.maskValueByVisibility(null, '*', 4));
        // Stars indexes 2 to 5 inclusive, so "12345678" becomes "12****78". An end of 8, past the
        // last index 7, leaves the value unmasked.
        assertEquals("12****78", GenUtils.maskValueByRange("12345678", '*', 2, 5));
        assertEquals("12345678", GenUtils.maskValueByRange("12345678", '*', 2, 8));
        // An 11-digit number shows seven stars and its last four digits. A short number and the -1
        // entry's text come back as they are.
        assertEquals("*******1111", new CreditCard(3, "41111111111").getStarredCreditCardNo());
        assertEquals("123", new CreditCard(3, "123").getStarredCreditCardNo());
        assertEquals("Add a card", new CreditCard(-1, "Add a card").getStarredCreditCardNo());
    }

    @Test
    public void addCardRefusesInvalidInput() {
        AddCreditCardctivity a = Robolectric.buildActivity(AddCreditCardctivity.class).setup().get();
        a.findViewById(R.id.btnAddCC).performClick();
        for (int id : new int[]{R.id.cardNo, R.id.nameOnCard, R.id.expMonth, R.id.expyear, R.id.cvv})
            assertNotNull(((EditText) a.findViewById(id)).getError());
        assertEquals(0, ShadowToast.shownToastCount());

        // Each row holds card number, month, year, CVV and expected toast: a number too short, a
        // number failing Luhn, a two-digit CVV, and an expiry in the past.
        String[][] cases = {
                {"41111111111", "12", "30", "123", a.getString(R.string.invalid_card_msg)},
                {"4111111111111112", "12", "30", "123", a.getString(R.string.invalid_card_msg)},
                {"4111111111111111", "12", "30", "12", a.getString(R.string.invalid_cvv_toast)},
                {"4111111111111111", "01", "20", "123", a.getString(R.string.invalid_expiry_msg)}};
        for (String[] c : cases) {
            // The toast is reset per case, so each check reads only this submission's toast, and
            // the card number labels a failure.
            ShadowToast.reset();
            fill(a, R.id.cardNo, c[0]);
            fill(a, R.id.nameOnCard, "DEMO");
            fill(a, R.id.expMonth, c[1]);
            fill(a, R.id.expyear, c[2]);
            fill(a, R.id.cvv, c[3]);
            a.findViewById(R.id.btnAddCC).performClick();
            assertEquals(c[0], c[4], ShadowToast.getTextOfLatestToast());
        }
        // After all the refused submissions, the add button is still enabled.
        assertTrue(a.findViewById(R.id.btnAddCC).isEnabled());
    }

    private static void fill(AddCreditCardctivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
