package com.beldabex.bigbellytelefon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensTheLoginScreenAndAsksForThePermissions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("v. 2.0.27", ((TextView) main.findViewById(R.id.versiuneAplicatie)).getText().toString());
        assertEquals("CONECTARE", ((Button) main.findViewById(R.id.conectare)).getText().toString());
        assertEquals("SETĂRI", ((Button) main.findViewById(R.id.setari)).getText().toString());
        assertEquals("ÎNCHIDE", ((Button) main.findViewById(R.id.inchide)).getText().toString());
        assertFalse(main.findViewById(R.id.conectare).isEnabled());

        // the driver allows every permission that Dexter asks for
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(Phone.app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        dexter.onRequestPermissionsResult(42, asked, granted);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void airplaneModeShowsItsDialogAndNoCheckRuns() {
        Phone.setUp();
        ShadowSettings.setAirplaneMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.connectMobileData();

        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("lipsa indicativ");
        assertEquals("MODUL AVION ESTE ACTIV", shadowOf(dialog.getDialog()).getTitle().toString());
        assertFalse(main.findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void closeFinishesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.inchide).performClick();

        assertTrue(main.isFinishing());
    }

    @Test
    public void logsInAndOpensTheOrdersScreenWithTheDriver() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            SecondaryActivity orders = session.activity();
            assertEquals(" Ion Popescu (0740000001) ", SecondaryActivity.afisareNumeSofer.getText().toString());
            assertEquals("CJ-01-ABC", SecondaryActivity.afisareNumarInmatriculare.getText().toString());
            assertEquals(7, Comun.idSofer);
            assertNotNull(orders.getActionBar());
        }
    }

    @Test
    public void anUnknownPhoneGetsTheErrorAndConnectIsEnabledAgain() throws Exception {
        ActivityController<MainActivity> login = Phone.openLogin("0799999999");

        assertNull(Phone.clickConnect(login.get()));
        DialogFragment dialog = (DialogFragment) login.get().getFragmentManager().findFragmentByTag("eroare conectare");
        assertEquals("Eroare", shadowOf(dialog.getDialog()).getTitle().toString());
        assertTrue(login.get().findViewById(R.id.conectare).isEnabled());
    }
}
