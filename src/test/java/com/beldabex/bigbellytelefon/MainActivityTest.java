/*
 * Drives the login screen with Robolectric: its labels, the Dexter permission request and the
 * airplane-mode dialog. It also covers the checks that connect makes in order, a login with the
 * number saved in settings, and the failures that enable connect again. Most tests prepare the
 * phone through Phone before building MainActivity. A check that runs at start-up therefore sees
 * the prepared state, while changes made afterwards affect only later clicks.
 */
package com.beldabex.bigbellytelefon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldabex.bigbellytelefon.services.SmsSendService;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensTheLoginScreenAndAsksForThePermissions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The labels come from the layout's resources. Connect starts disabled and waits for the
        // permission result.
        assertEquals("v. 2.0.27", ((TextView) main.findViewById(R.id.versiuneAplicatie)).getText().toString());
        assertEquals("CONECTARE", ((Button) main.findViewById(R.id.conectare)).getText().toString());
        assertEquals("SETĂRI", ((Button) main.findViewById(R.id.setari)).getText().toString());
        assertEquals("ÎNCHIDE", ((Button) main.findViewById(R.id.inchide)).getText().toString());
        assertFalse(main.findViewById(R.id.conectare).isEnabled());

        // the driver allows every permission that Dexter asks for
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // Dexter asks through its own activity, so the intent that MainActivity started is built
        // into a real DexterActivity to get at the requested permissions.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(Phone.app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        // Each entry of granted is 0, which is PERMISSION_GRANTED, so Dexter hears that every
        // permission it asked for was allowed.
        dexter.onRequestPermissionsResult(42, asked, granted);
        // Dexter's result reaches MainActivity through the main looper, which has to run before
        // connect becomes enabled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void airplaneModeShowsItsDialogAndNoCheckRuns() {
        Phone.setUp();
        // Set before the activity is built, so the check that runs at start-up finds airplane mode
        // on.
        ShadowSettings.setAirplaneMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mobile data comes up only after start-up, yet the dialog stays and connect stays
        // disabled.
        Phone.connectMobileData();

        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("lipsa indicativ");
        assertEquals("MODUL AVION ESTE ACTIV", shadowOf(dialog.getDialog()).getTitle().toString());
        assertFalse(main.findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void closeFinishesTheApp() {
        Phone.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.inchide).performClick();

        assertTrue(main.isFinishing());
    }

    @Test
    public void logsInAndOpensTheOrdersScreenWithTheDriver() throws Exception {
        try (Phone.Session session = Phone.logIn(Phone.DRIVER)) {
            SecondaryActivity orders = session.activity();
            // The name and phone number are shown padded with one space on each side; the seed
            // driver's id is 7.
            assertEquals(" Ion Popescu (0740000001) ", SecondaryActivity.afisareNumeSofer.getText().toString());
            assertEquals("CJ-01-ABC", SecondaryActivity.afisareNumarInmatriculare.getText().toString());
            assertEquals(7, Comun.idSofer);
            assertNotNull(orders.getActionBar());
        }
    }

    @Test
    public void anUnknownPhoneGetsTheErrorAndConnectIsEnabledAgain() throws Exception {
        ActivityController<MainActivity> login = Phone.openLogin("0799999999");

        // A null result means connect opened no other screen.
        assertNull(Phone.clickConnect(login.get()));
        DialogFragment dialog = (DialogFragment) login.get().getFragmentManager().findFragmentByTag("eroare conectare");
        assertEquals("Eroare", shadowOf(dialog.getDialog()).getTitle().toString());
        assertTrue(login.get().findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void withoutAConnectionTheLoginShowsTheErrorAndConnectIsEnabledAgain() throws Exception {
        ActivityController<MainActivity> login = Phone.openLogin(Phone.DRIVER);
        // The link drops after the login screen is open, so only the login request itself fails.
        Phone.loseConnection();

        assertNull(Phone.clickConnect(login.get()));
        // No wait dialog is left behind after the failure.
        assertNull(login.get().getFragmentManager().findFragmentByTag("Wait_Dialog"));
        assertTrue(login.get().findViewById(R.id.conectare).isEnabled());
    }

    @Test
    public void aPasswordKeptOnThePhoneIsTheOneSentAtLogin() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // commit writes synchronously, so the login screen reads this password when it opens.
        settings.edit().putString("prefParola", "654321").commit();
        ActivityController<MainActivity> login = Phone.openLogin(Phone.DRIVER);

        // the seed driver's password is 123456, so the server refuses this one
        assertNull(Phone.clickConnect(login.get()));
        // A refused login leaves the stored password as it was.
        assertEquals("654321", settings.getString("prefParola", ""));
    }

    @Test
    public void connectChecksThePhoneNumberThenTheMapThenTheBatteryOptimisation() throws Exception {
        Phone.setUp();
        // Battery optimisation is left on for the app, so the last check has something to ask for.
        shadowOf(Phone.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(Phone.app().getPackageName(), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View connect = main.findViewById(R.id.conectare);

        connect.performClick();
        // The dialog fragment is committed on the main looper, which has to run before the tag
        // lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        // With no phone number set, connect stops at the first check and shows "lipsa
        // nrInmatriculare".
        assertNotNull(main.getFragmentManager().findFragmentByTag("lipsa nrInmatriculare"));

        Phone.setPhoneNumber(Phone.DRIVER);
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a number but no map file, it stops at the second check and shows "lipsa harta".
        assertNotNull(main.getFragmentManager().findFragmentByTag("lipsa harta"));

        Phone.putCurrentMap();
        Phone.connectMobileData();
        connect.performClick();
        // With a number, the current map and mobile data, connect reaches the battery check and
        // opens the system request to ignore optimisations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theNumberSetInSettingsIsTheOneThatLogsIn() throws Exception {
        Phone.setUp();
        Phone.putCurrentMap();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.connectMobileData();

        main.findViewById(R.id.setari).performClick();
        SetariActivity settings = Robolectric.buildActivity(SetariActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditTextPreference number = (EditTextPreference) settings.findPreference("prefTelefon");
        // Opens the phone-number preference's dialog, types the number and presses OK, as a driver
        // would in settings.
        number.performClick(settings.getPreferenceScreen());
        number.getEditText().setText(Phone.DRIVER);
        ((AlertDialog) number.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the preference write finish before the login screen reads it.
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();

        // The login uses the number stored in settings and opens SecondaryActivity with the
        // driver's name in Comun.
        Intent orders = Phone.clickConnect(main);
        assertEquals(SecondaryActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("Ion Popescu", Comun.numeSofer);
    }

    @Test
    public void theRespondViaMessageServiceIsDeclaredForTheSmsRole() {
        // A RESPOND_VIA_MESSAGE intent with an smsto URI, as the system sends when the phone
        // replies to a call with a text.
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:0751000001"));

        List<ResolveInfo> services = Phone.app().getPackageManager().queryIntentServices(respond, 0);

        // The first service that resolves must be SmsSendService, guarded by the
        // SEND_RESPOND_VIA_MESSAGE permission.
        assertEquals(SmsSendService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.SEND_RESPOND_VIA_MESSAGE, services.get(0).serviceInfo.permission);
    }
}
