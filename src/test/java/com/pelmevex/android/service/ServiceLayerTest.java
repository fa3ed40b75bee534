/*
 * Exercises the service layer under Robolectric against a local AdServer that records every
 * request the code under test sends. Each test starts the service for app "app-1" with external
 * storage mounted and a fixed Android ID, then drives AppTrak, Attribution or Address. It then
 * checks the recorded requests, the click file on external storage, or the state read back through
 * PelmeVexService's static getters. The requests helper blocks until enough requests arrive and
 * then demands the exact count, so a stray extra send fails a test.
 */
package com.pelmevex.android.service;

import android.app.Activity;
import android.os.Environment;
import android.provider.Settings;

import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.Attribution;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import adserver.AdServer;
import helpers.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Backed by a fresh, empty temporary folder, so these tests look only at the requests the
        // server records, not at any content it returns.
        server = new AdServer(Files.createTempDirectory("served").toFile(), 0);
        server.becomeProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pins the Android ID so the tracking test can expect exactly this value after ecmd5= in
        // every URL.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        PelmeVexService.start(activity, "app-1");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Waits until at least count requests are recorded, then asserts exactly count, with the whole
     * list in the failure message; a second call with the same count returns the same list if
     * nothing more arrived.
     */
    private List<AdServer.Request> requests(int count) throws InterruptedException {
        Wait.until(() -> server.getRequests().size() >= count);
        List<AdServer.Request> requests = server.getRequests();
        assertEquals(requests.toString(), count, requests.size());
        return requests;
    }

    /**
     * Stored-click file for one app under external storage; tests delete it first so a file left
     * by an earlier run can't turn a first click into a second one.
     */
    private static File clickFile(String app) {
        return new File(Environment.getExternalStorageDirectory(), "temp/.atrb" + app);
    }

    @Test
    public void appTrackingSendsTheSessionAppAndDeviceIds() throws Exception {
        // Two tracking GETs, an install URL and an impression metrics URL, must both begin with
        // the session id followed by the app id.
        AppTrak.trackURL(AppTrak.createURL("install"));
        AppTrak.trackURL(AppTrak.createMetricsUrl("impression", "1", "rv-zone", "o-1", "a-1", "c-1", "video"));
        String ids = "eses=" + PelmeVexService.getSessionId() + "&mbpp=app-1";
        for (AdServer.Request request : requests(2)) {
            assertEquals("GET", request.method);
            assertTrue(request.uri, request.uri.startsWith("http://tracker.example/apptrak?" + ids));
            assertTrue(request.uri, request.uri.contains("ecmd5=a1b2c3d4e5f60789"));
        }
        // Only the metrics URL, the second request, carries the zone, the three ids and the
        // action, in this order.
        assertTrue(requests(2).get(1).uri.contains("mbzn=rv-zone&euui=o-1&mbai=a-1&mbci=c-1&eact=impression"));
    }

    @Test
    public void aClickIsStoredAndPostedWithTheEarlierOne() throws Exception {
        clickFile("com.target").delete();
        Attribution attribution = new Attribution();
        // Two clicks for the same target: the first creates the file, and the second is posted
        // together with the stored first click, so request 1 lists cr-1 first and tx-2 second.
        assertTrue(attribution.appendAttributionData("com.target", "cr-1", "tx-1", "li", "or", "a", "b", "c", "d"));
        assertTrue(attribution.appendAttributionData("com.target", "cr-2", "tx-2", "li", "or", "a", "b", "c", "d"));
        assertTrue(clickFile("com.target").isFile());

        List<AdServer.Request> requests = requests(2);
        assertEquals("POST", requests.get(1).method);
        assertEquals("https://conversions.example/cpi/attribution", requests.get(1).uri);
        JSONObject posted = new JSONObject(requests.get(1).body);
        assertEquals("com.target", posted.getString("trg"));
        assertEquals("guid", posted.getJSONArray("attrs").getJSONObject(0).getString("name"));
        JSONArray clicks = posted.getJSONArray("clicks");
        assertEquals("cr-1", clicks.getJSONObject(0).getString("cr_id"));
        assertEquals("tx-2", clicks.getJSONObject(1).getString("transaction"));
        assertEquals("app-1", clicks.getJSONObject(1).getString("src"));
    }

    @Test
    public void aClickWithoutItsIdsOrWithoutSdCardIsRefused() throws Exception {
        clickFile("com.other").delete();
        Attribution attribution = new Attribution();
        // Refusals: an empty cr id, a null transaction and, below, a removed SD card each return
        // false.
        assertFalse(attribution.appendAttributionData("com.other", "", "tx-1", null, null, null, null, null, null));
        assertFalse(attribution.appendAttributionData("com.other", "cr-1", null, null, null, null, null, null, null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(attribution.appendAttributionData("com.other", "cr-1", "tx-1", null, null, null, null, null, null));
        assertFalse(clickFile("com.other").exists());
        // Settling before counting gives a wrongly queued send time to arrive, so zero requests
        // really means none was sent.
        Wait.settle();
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void activationPostsThisAppsStoredClickOrANewRecord() throws Exception {
        Attribution attribution = new Attribution();
        assertTrue(attribution.appendAttributionData("app-1", "cr-9", "tx-9", "li", "or", "a", "b", "c", "d"));
        // The first activate finds and consumes this app's stored click, so the file is gone and
        // the second activate posts a fresh record without cr_id; the append sent request 0, so
        // the activations are requests 1 and 2.
        assertTrue(attribution.activate());
        assertFalse(clickFile("app-1").exists());
        assertTrue(attribution.activate());

        List<AdServer.Request> requests = requests(3);
        assertEquals("https://conversions.example/cpi/activation", requests.get(1).uri);
        JSONObject stored = new JSONObject(requests.get(1).body);
        assertEquals("cr-9", stored.getString("cr_id"));
        assertEquals("app-1", stored.getString("trg"));
        JSONObject fresh = new JSONObject(requests.get(2).body);
        assertFalse(fresh.has("cr_id"));
        assertTrue(fresh.has("transaction") && fresh.has("activationts"));
    }

    @Test
    public void anAddressIsReadFromJson() throws Exception {
        Address address = new Address();
        address.read(new JSONObject("{\"properties\": {\"IpAddress\": \"198.51.100.9\", \"Address\": {"
                + "\"Country\": {\"IsoCode\": \"FR\", \"Name\": \"France\", \"names\": {\"de\": \"Frankreich\"}},"
                + "\"City\": {\"Name\": \"Lyon\"}, \"Postal\": {\"Code\": \"69001\"}, \"Location\": {\"TimeZone\": \"Europe/Paris\"}}}}"));
        assertEquals("198.51.100.9", address.ipAddress);
        assertEquals("FR", address.country.isoCode);
        // Fields absent from the JSON come back as empty strings, not null, here geoNameId and the
        // whole continent.
        assertEquals("", address.country.geoNameId);
        assertEquals("Frankreich", address.country.names.get("de"));
        assertEquals("Lyon", address.city.name);
        assertEquals("69001", address.postalCode);
        assertEquals("Europe/Paris", address.location.timeZone);
        assertEquals("", address.continent.name);
    }

    @Test
    public void headersFillTheAddressAndUnsetCoordinates() {
        // A latitude of 0 counts as unset and is taken from MBX-Lat (48.85), while the longitude
        // of 7.5 is already set, so MBX-Long 2.35 is ignored.
        PelmeVexService.setLatitude(0);
        PelmeVexService.setLongitude(7.5);
        PelmeVexService.setMbcdBool(false);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("MBX-Lat", "48.85");
        response.addHeader("MBX-Long", "2.35");
        response.addHeader("MBX-ClientIp", "198.51.100.7");
        response.addHeader("MBX-Country-Name", "France");
        Address address = new Address();
        address.parseHeaders(response);
        assertEquals(48.85, PelmeVexService.getLatitude(), 1e-9);
        assertEquals(7.5, PelmeVexService.getLongitude(), 1e-9);
        assertEquals("198.51.100.7", PelmeVexService.getIPAddress());
        assertEquals("France", address.country.name);
        // There is no city header, so the name stays empty.
        assertEquals("", address.city.name);

        PelmeVexService.setLatitude(0);
        // With setMbcdBool(true) the same headers leave latitude at 0, and the response without
        // headers keeps the IP address set earlier.
        PelmeVexService.setMbcdBool(true);
        new Address().parseHeaders(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"));
        new Address().parseHeaders(response);
        assertEquals(0, PelmeVexService.getLatitude(), 1e-9);
        assertEquals("198.51.100.7", PelmeVexService.getIPAddress());
        // PelmeVexService is reached through static methods, so the flag is reset before later
        // tests run.
        PelmeVexService.setMbcdBool(false);
    }
}
