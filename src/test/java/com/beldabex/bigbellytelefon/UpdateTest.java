/*
 * Robolectric tests of what the app does on its first mobile-data connection, run against a local
 * update site in Phone.WWW: it downloads a missing map, keeps the login closed when that download
 * fails, leaves an up-to-date phone alone, and deletes an update it cannot verify. Each test
 * builds MainActivity through start(). Tests that change the site's files undo the change in a
 * finally block, so later tests see the site unchanged.
 */
package com.beldabex.bigbellytelefon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The checks of the first mobile-data connection, against the stubs' update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Phone is reset and given the driver's number before the activity is built, and mobile data
     * is connected only afterwards, so the connection finds a live activity.
     */
    private static MainActivity start() {
        Phone.setUp();
        Phone.setPhoneNumber(Phone.DRIVER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.connectMobileData();
        return main;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // Signum 1 keeps a digest whose first byte is 0xff positive, and %032x pads with zeros, so
        // a digest starting with byte 0x00 still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void withoutAMapTheMapIsDownloadedThenTheLoginIsAllowed() throws Exception {
        MainActivity main = start();

        // The first line of checksum_nou holds the expected MD5 of the downloaded map.
        String checksum = Files.readAllLines(new File(Phone.WWW, "checksum_nou").toPath()).get(0);
        assertEquals(checksum, md5(Phone.mapFile()));
        Intent orders = Phone.clickConnect(main);
        assertEquals(SecondaryActivity.class.getName(), orders.getComponent().getClassName());
    }

    @Test
    public void aFailedMapDownloadKeepsTheLoginClosed() throws Exception {
        File map = new File(Phone.WWW, "harta_out_nou.map");
        File away = new File(Phone.WWW, "harta_out_nou.map.away");
        // Asserting the rename makes sure the download really has nothing to fetch.
        assertTrue(map.renameTo(away));
        try {
            MainActivity main = start();

            main.findViewById(R.id.conectare).performClick();
            // Runs the work the click posted to the main thread before the dialog is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(main.getFragmentManager().findFragmentByTag("lipsa harta"));
        } finally {
            assertTrue(away.renameTo(map));
        }
    }

    @Test
    public void anUpToDatePhoneDownloadsAndInstallsNothing() throws Exception {
        Phone.putCurrentMap();
        // A fixed timestamp that can only survive if the map is never rewritten.
        Phone.mapFile().setLastModified(1_000_000_000_000L);
        MainActivity main = start();

        assertEquals(1_000_000_000_000L, Phone.mapFile().lastModified());
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertFalse(new File(main.getExternalFilesDir("/"), "update_bigbelly.apk").exists());
        assertNotEquals("Harta a fost desc\u0103rcat\u0103 cu succes.", ShadowToast.getTextOfLatestToast());
        Intent orders = Phone.clickConnect(main);
        assertEquals(SecondaryActivity.class.getName(), orders.getComponent().getClassName());
    }

    @Test
    public void anUpdateNotSignedLikeTheAppIsDeleted() throws Exception {
        File update = new File(Phone.WWW, "bbtel28.apk");
        // Bytes that are not an APK, so the update cannot pass the signature check.
        Files.write(update.toPath(), "not an apk".getBytes());
        try {
            Phone.putCurrentMap();
            MainActivity main = start();

            assertFalse(new File(main.getExternalFilesDir("/"), "update_bigbelly.apk").exists());
            assertEquals("Actualizarea nu a putut fi verificat\u0103.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).peekNextStartedActivity());
        } finally {
            update.delete();
        }
    }
}
