/*
 * These Robolectric tests check the orders tab's rows and the order dialog. Each test logs the
 * driver in through Phone.logIn and closes that session afterwards. Rows are read through
 * Phone.row, which binds the matching item of SecondaryActivity.comenziDataAdapter, or returns
 * null when the order is not listed. Dialogs are opened by clicking a row's ticket view and are
 * then looked up by fragment tag on SecondaryActivity.fm. After an action that ends or changes an
 * order, Phone.unlockScreen reloads the list, so the following row check sees the server's new
 * state.
 */
package com.beldabex.bigbellytelefon;

import static com.beldabex.bigbellytelefon.Phone.row;
import static com.beldabex.bigbellytelefon.Phone.text;
import static com.beldabex.bigbellytelefon.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.vipulasri.ticketview.TicketView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The orders tab and the order dialog, with driver 7's orders on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Set fresh before each test and closed after it, so no test inherits another's orders screen.
     */
    private Phone.Session session;

    @Before
    public void logIn() throws Exception {
        // Returns only once the orders screen's search and api requests have finished, so the
        // adapter is already filled when a test starts.
        session = Phone.logIn(Phone.DRIVER);
    }

    @After
    public void close() throws Exception {
        // Destroys the activity if it is still alive, stops the GPS service and waits up to 30
        // seconds for the MQTT thread. Skipping this would leave that thread running into the next
        // test.
        session.close();
    }

    /**
     * Waits first for the fragment to be attached, then until the client-name field is not empty.
     * Reads that follow therefore see a filled dialog, and waitFor fails with "timed out" after 20
     * seconds. An order that is not listed gives a null row here.
     */
    private DialogFragment openOrder(int orderId, String tag) {
        row(orderId).findViewById(R.id.ticketView).performClick();
        waitFor(() -> SecondaryActivity.fm.findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) SecondaryActivity.fm.findFragmentByTag(tag);
        waitFor(() -> !text(dialog.getView(), R.id.dialog_SO_nume_client).isEmpty());
        return dialog;
    }

    @Test
    public void listsTheDriversOrders() {
        View order = row(101);

        // The address is compared after trim, so whitespace around it does not matter.
        assertEquals("Strada Memorandumului 10; interfon 12", text(order, R.id.adresa).trim());
        assertEquals("85.50 lei", text(order, R.id.de_plata));
        assertEquals("Cash", text(order, R.id.tip_plata));
        assertEquals("2", text(order, R.id.numar_pachete));
    }

    @Test
    public void theRowBuildsTheAddressFromItsPartsAndTheAmountDue() {
        View allParts = row(102);
        assertEquals("Florești - Strada Eroilor 5 bl. B2 sc. 1 ap. 14 et.3", text(allParts, R.id.adresa).trim());
        // The tips icon shows on order 102 and stays INVISIBLE, still taking its space, on order
        // 101.
        assertEquals(View.VISIBLE, allParts.findViewById(R.id.imageTips).getVisibility());
        assertEquals(View.INVISIBLE, row(101).findViewById(R.id.imageTips).getVisibility());
        // Order 103 is paid online, so nothing is left to collect.
        assertEquals("0.00 lei", text(row(103), R.id.de_plata));
        assertEquals("Online", text(row(103), R.id.tip_plata));
        // 70 with 20 already paid
        assertEquals("50.00 lei", text(row(104), R.id.de_plata));
    }

    @Test
    public void opensAnOrderWithItsClientProductsAndAmountDue() {
        View order = openOrder(101, "ShowOrderDialog").getView();

        assertEquals("Comanda nr. 12", text(order, R.id.dialog_SO_nr_comanda));
        assertEquals("Ana Pop", text(order, R.id.dialog_SO_nume_client));
        assertEquals("0751000001", text(order, R.id.dialog_SO_telefon_client));
        assertEquals("Strada Memorandumului 10", text(order, R.id.dialog_SO_adresa_client));
        assertEquals("interfon 12", text(order, R.id.dialog_SO_mentiuni_adresa));
        assertEquals("De încasat       85.50 lei  cash", text(order, R.id.dialog_SO_de_incasat));
        String products = text(order, R.id.dialog_SO_produse);
        // "%-30s" pads the name to 30 characters: "Pizza Margherita" has 16, so 14 spaces come
        // before " x 2".
        assertTrue(products, products.contains(String.format("%-30s x 2", "Pizza Margherita")));
        assertTrue(products, products.contains(String.format("%-30s x 1", "Sos picant")));
        assertTrue(products, products.contains(String.format("%-30s x 2", "Cola 0.5l")));
        // a long name with no space to cut at is cut at 30
        assertTrue(products, products.contains(String.format("%-30s x 1", "Limonada-cu-menta-si-ghimbir-0")));
        // a cash order offers the change to card only
        assertEquals(View.VISIBLE, order.findViewById(R.id.dialog_SO_confirma_card).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.dialog_SO_confirma_cash).getVisibility());
    }

    @Test
    public void theOrderShowsWhatIsLeftToCollectAndTheFittingPaymentButtons() {
        View partial = openOrder(104, "ShowOrderDialog").getView();
        assertEquals("De încasat       50.00 lei  cash", text(partial, R.id.dialog_SO_de_incasat));
        assertEquals(View.VISIBLE, partial.findViewById(R.id.dialog_SO_confirma_card).getVisibility());
        assertEquals(View.GONE, partial.findViewById(R.id.dialog_SO_confirma_cash).getVisibility());
        // Closes this dialog before opening another under the same tag, since openOrder looks that
        // tag up and should find only the new one.
        partial.findViewById(R.id.dialog_SO_inchide).performClick();

        View online = openOrder(103, "ShowOrderDialog").getView();
        // For the online order the payment word is empty, which leaves only the trailing space
        // after "lei".
        assertEquals("De încasat       0.00 lei ", text(online, R.id.dialog_SO_de_incasat));
        assertEquals(View.VISIBLE, online.findViewById(R.id.dialog_SO_confirma_card).getVisibility());
        assertEquals(View.VISIBLE, online.findViewById(R.id.dialog_SO_confirma_cash).getVisibility());
    }

    @Test
    public void confirmingTheDeliveryEndsTheOrder() throws Exception {
        openOrder(106, "ShowOrderDialog").getView().findViewById(R.id.dialog_SO_confirma).performClick();
        // Reloads the list so the next check reflects the server after the confirmation.
        Phone.unlockScreen();

        assertNull(row(106));
    }

    @Test
    public void aFailedDeliveryNeedsAReasonThenTellsTheServerAndTheClient() throws Exception {
        openOrder(108, "ShowOrderDialog").getView().findViewById(R.id.dialog_SO_standby).performClick();
        waitFor(() -> SecondaryActivity.fm.findFragmentByTag("DialogMotivNelivrare") != null);
        View reason = ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("DialogMotivNelivrare")).getView();

        ((EditText) reason.findViewById(R.id.dialog_MN_motiv_nelivrare)).setText("x");
        // The one-character reason "x" is rejected with a toast, and no SMS is checked at this
        // step.
        reason.findViewById(R.id.dialog_MN_trimite).performClick();
        assertEquals("Completa\u021bi motivul nelivr\u0103rii !", ShadowToast.getTextOfLatestToast());

        ((EditText) reason.findViewById(R.id.dialog_MN_motiv_nelivrare)).setText("Clientul nu r\u0103spunde");
        reason.findViewById(R.id.dialog_MN_trimite).performClick();
        // The SMS goes to order 108's client number.
        assertEquals("0751000008",
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Runs the pending main-looper work so the reason dialog's dismissal is done before its
        // absence is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SecondaryActivity.fm.findFragmentByTag("DialogMotivNelivrare"));
        Phone.unlockScreen();
        // status 7: still open, highlighted
        assertEquals(0xfff7fa92, ((TicketView) row(108).findViewById(R.id.ticketView)).getBackgroundColor());
    }

    @Test
    public void changingThePaymentMethodEndsTheOrderWithIt() throws Exception {
        openOrder(107, "ShowOrderDialog").getView().findViewById(R.id.dialog_SO_confirma_cash).performClick();
        waitFor(() -> SecondaryActivity.fm.findFragmentByTag("DialogSMP") != null);
        View confirm = ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("DialogSMP")).getView();
        // The confirmation text asks about changing the payment method to cash.
        assertTrue(text(confirm, R.id.dialog_SMP_text).endsWith("metoda de plat\u0103 \u00een CASH?"));

        confirm.findViewById(R.id.dialog_SMP_confirmare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SecondaryActivity.fm.findFragmentByTag("DialogSMP"));
        Phone.unlockScreen();

        assertNull(row(107));
    }

    @Test
    public void withoutTheOrderTheLinkIsNotSent() {
        // Cleared so the final null check counts only sends made in this test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // Swaps Comun.smartQueue for one whose network throws NoConnectionError for every request.
        Phone.loseConnection();
        // openOrder is not used here because it waits for the client name, which would not fill
        // without a connection.
        row(101).findViewById(R.id.ticketView).performClick();
        waitFor(() -> SecondaryActivity.fm.findFragmentByTag("ShowOrderDialog") != null);

        ((DialogFragment) SecondaryActivity.fm.findFragmentByTag("ShowOrderDialog")).getView()
                .findViewById(R.id.dialog_SO_sms_plata).performClick();
        // Without the order loaded, tapping the payment-link button sends no SMS.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void sendsThePaymentLinkAndCallsTheClient() {
        View order = openOrder(101, "ShowOrderDialog").getView();

        order.findViewById(R.id.dialog_SO_sms_plata).performClick();
        // The payment link goes by SMS to order 101's client number.
        assertEquals("0751000001",
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        order.findViewById(R.id.dialog_SO_apeleaza).performClick();
        TelecomManager telecom = Phone.app().getSystemService(TelecomManager.class);
        // The call is placed through TelecomManager to the same number, as a tel: URI, and a toast
        // is shown as well.
        assertEquals("tel:0751000001", shadowOf(telecom).getLastOutgoingCall().address.toString());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
