/*
 * Runs dbgPsClient with the seventh settings field at 1, so that GPS fixes appear in failure
 * reasons and NMEA sentences are saved. Each test drives Robolectric's LocationManager shadow and,
 * where needed, fails a single-attempt call so that the service writes one result file whose text
 * can be read.
 */
package com.android.dbgPsService;

import static com.android.dbgPsService.Host.app;
import static com.android.dbgPsService.Host.await;
import static com.android.dbgPsService.Host.field;
import static com.android.dbgPsService.Host.fire;
import static com.android.dbgPsService.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemProperties;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** dbgPsClient with use_location_info on: GPS fixes in the failure reasons and the NMEA file. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    final List<String> before = Host.results();
    final LocationManager gps = app().getSystemService(LocationManager.class);
    /**
     * The NMEA file is named after today's date, so the test must build the name the same way the
     * service does.
     */
    final File nmea = new File(Host.PSLOG, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_nmea.txt");
    ServiceController<dbgPsClient> client;

    /**
     * Applies the settings at once by following the property change with an update broadcast.
     */
    private static void settings(String value) {
        SystemProperties.set("gsm.radio.mocalltimer", value);
        Host.update(0, 0);
    }

    /**
     * A fourth field of 1 means one setup failure ends the test and writes the result file. A
     * seventh field of 1 turns location use on.
     */
    @Before
    public void startWithLocationInfo() {
        client = Robolectric.buildService(dbgPsClient.class).create();
        idle();
        settings("28,10,7,1,0,0,1");
    }

    @After
    public void tearDown() {
        client.destroy();
        Host.clean(before);
        nmea.delete();
    }

    /**
     * Places an unanswered call, lets the setup timer expire and returns the single new result
     * file.
     */
    private String failedCallReason() throws Exception {
        ClientTest.dial(false);
        fire("SETUP_TIMER");
        return Host.result(before);
    }

    /**
     * The last fix is written in the form (latitude , longitude); here 37.5 and 127.25 give "(37.5
     * , 127.25)]".
     */
    @Test
    public void theLastFixIsInTheFailureReason() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        shadowOf(gps).simulateLocation(fix);
        idle();
        assertTrue(failedCallReason().contains("(37.5 , 127.25)]"));
    }

    /**
     * With both GPS and network providers disabled, no fix is available and the reason carries the
     * invalid-status text instead of coordinates.
     */
    @Test
    public void withNoValidProviderTheReasonSaysInvalidStatus() throws Exception {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertTrue(failedCallReason().contains("GPS: [invalid status]"));
    }

    /**
     * The first GGA has empty position fields and a fix quality of 0, and the second sentence is
     * RMC, not GGA, so only the third sentence is written, followed by a newline.
     */
    @Test
    public void onlyCompleteGgaSentencesAreSavedToTheDaysFile() throws Exception {
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,0.0,0000*47";
        shadowOf(gps).simulateNmeaMessage("$GPGGA,123519,,,,,0,00,,,M,,M,,*66", 1);
        shadowOf(gps).simulateNmeaMessage("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 2);
        shadowOf(gps).simulateNmeaMessage(gga, 3);
        idle();
        // Waits until the file has been written, then checks its whole content.
        await(() -> nmea.length() > 0);
        assertEquals(gga + "\n", new String(Files.readAllBytes(nmea.toPath())));
    }

    /**
     * Setting the seventh field to 0 removes every location listener and clears the overlay's GPS
     * flag.
     */
    @Test
    public void locationInfoOffStopsTheUpdates() {
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        settings("28,10,7,1,0,0,0");
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertFalse(field(field(client.get(), "mView"), "is_gps_enabled"));
    }
}
