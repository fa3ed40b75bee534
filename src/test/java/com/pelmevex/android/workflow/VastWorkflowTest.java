/*
 * Drives VastWorkflow end to end. Each test builds a VastAdState for developer "dev-42", runs the
 * workflow against a PelmeVexRuntime whose manifest was loaded from the local AdServer, and waits
 * for the listener to report the zone as ready or unavailable. The runtime subclass overrides
 * doStreamGet to record each ad-call URI and its headers before delegating, which lets tests count
 * wrapper hops and check macro substitution. Zones come either from the stub manifest (rv-zone,
 * is-zone) or from a one-zone manifest built by source, which can carry inline VAST via mediation.
 */
package com.pelmevex.android.workflow;

import android.app.Activity;
import android.os.Environment;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.VastAdSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adserver.AdServer;
import helpers.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VastWorkflowTest {
    /**
     * Holds only ready and unavailable events, as "ready <zone>" or "unavailable <zone>"; process
     * waits until this list is non-empty.
     */
    private final List<String> told = new ArrayList<>();
    private final List<URI> adCalls = new ArrayList<>();
    private final List<Map<String, String>> adCallHeaders = new ArrayList<>();
    private AdServer server;
    private PelmeVexRuntime runtime;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(new File("stubs/adserver/content"), 0);
        server.becomeProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PelmeVexService.start(Robolectric.buildActivity(Activity.class).setup().get(), "app-1");
        runtime = new PelmeVexRuntime(new IAdEventsListener() {
            public void onStarted(String zone) {
            }

            public void onAdReady(String zone) {
                told.add("ready " + zone);
            }

            public void onAdUnavailable(String zone) {
                told.add("unavailable " + zone);
            }

            public void onAdShown(String zone) {
            }

            public void onAdRewardConfirmation(String zone) {
            }

            public void onAdClosed(String zone) {
            }
        }) {
            // Records the URI and headers of each ad call, then does the real fetch through the
            // superclass.
            @Override
            public InputStream doStreamGet(URI uri, Map<String, String> headers) throws IOException {
                adCalls.add(uri);
                adCallHeaders.add(headers);
                return super.doStreamGet(uri, headers);
            }
        };
        // Loads the stub manifest before each test; the rv-zone and is-zone sources are taken from
        // it.
        runtime.getManifestManager().load(runtime.getHttpClient(), server.baseUrl());
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /**
     * After the first listener event, Wait.settle gives the rest of the work time to finish before
     * the state is inspected.
     */
    private VastAdState process(String zone, VastAdSource source) throws InterruptedException {
        VastAdState state = new VastAdState("dev-42", zone, source);
        new VastWorkflow().process(state, runtime);
        Wait.until(() -> !told.isEmpty());
        Wait.settle();
        return state;
    }

    /**
     * Wraps one zone's JSON as zone "z" in a minimal manifest that has a single template, id 7,
     * with no assets.
     */
    private VastAdSource source(String json) throws Exception {
        String manifest = "{\"developer\": {\"code\": \"dev-42\"}, \"templates\": [{\"id\": 7,"
                + " \"html\": \"http://ads.example/templates/video.html\", \"assets\": []}], \"zones\": {\"z\": " + json + "}}";
        return new com.pelmevex.android.service.manifest.Manifest(new JSONObject(manifest)).getAdSource("z");
    }

    /**
     * A zone whose inline VAST comes in the manifest, with these impressions and media files.
     */
    private VastAdSource mediation(String impressions, String mediaFiles) throws Exception {
        // Puts the inline VAST in the manifest payload with sourceType mediation;
        // aVastWithoutMp4IsUnavailable shows that no ad call is made for such a source.
        String vast = "<VAST><Ad><InLine>" + impressions + "<Creatives><Creative><Linear><MediaFiles>" + mediaFiles
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        return source(new JSONObject().put("adCallUri", "http://ads.example/none").put("templateId", 7)
                .put("sourceType", "mediation").put("payload", vast).toString());
    }

    @Test
    public void aWrappedVastAdIsLoadedDownloadedAndEnriched() throws Exception {
        VastAdState state = process("rv-zone", runtime.getManifestManager().getManifest().getAdSource("rv-zone"));

        assertEquals(List.of("ready rv-zone"), told);
        // One call for the wrapper and one for the inline ad it points to; the merged XML keeps
        // the impressions and tracking of both.
        assertEquals(2, adCalls.size());
        assertEquals("http://ads.example/media/ad.mp4", state.getMediaFile());
        String xml = state.getXML();
        assertTrue(xml.contains("impression/wrapper") && xml.contains("impression/inline"));
        assertTrue(xml.contains("<Tracking event=\"start\"><![CDATA[http://tracker.example/track/wrapper/start]]>"));
        assertTrue(xml.contains("<ClickTracking><![CDATA[http://tracker.example/click/wrapper]]></ClickTracking></VideoClicks>"));
        // The downloaded video file has the stub media's 24 bytes.
        assertEquals(24, state.getVideoFile().length());
        String html = state.getReplacedHtml();
        // No placeholder survives in the page: no ^# marker, no INJECT_JAVASCRIPT, and no remote
        // asset URL, because assets are replaced by local files.
        assertFalse(html, html.contains("^#") || html.contains("INJECT_JAVASCRIPT") || html.contains("http://ads.example/assets"));
        assertTrue(html.contains("data-zone=\"rv-zone\" data-site=\"dev-42\""));
        assertTrue(html.contains("src=\"file://" + state.getVideoFile().getAbsolutePath() + "\""));
        String asset = state.getStaticAssetSubstitution().get("http://ads.example/assets/logo.png");
        assertTrue(html.contains(asset) && new File(asset.substring(7)).length() > 0);
        assertTrue(html.contains("<script>window.pelmevex") && html.contains("impression/inline"));
        assertTrue(state.getLocalUrl().startsWith("http://ads.example/templates/dev-42/rv-zone?"));
        // The ready state is handed out by takeReadyAd for its zone.
        assertEquals(state, runtime.takeReadyAd("rv-zone"));
    }

    @Test
    public void aVastWithADollarOrBackslashGoesIntoThePageAsWritten() throws Exception {
        // $ and \ are special in java.util.regex replacement strings, and the pixel must still
        // reach the page exactly as written.
        String pixel = "http://tracker.example/bar/imp/win?price=${AUCTION_PRICE}&c=\\d";
        VastAdState state = process("z", mediation("<Impression><![CDATA[" + pixel + "]]></Impression>",
                "<MediaFile type='video/mp4'>http://ads.example/media/ad.mp4</MediaFile>"));
        assertEquals(List.of("ready z"), told);
        assertTrue(state.getReplacedHtml().contains(pixel));
    }

    @Test
    public void requestArgumentsAndHeadersTakeTheirMacros() throws Exception {
        process("rv-zone", runtime.getManifestManager().getManifest().getAdSource("rv-zone"));
        String query = adCalls.get(0).getRawQuery();
        // cb gets a number and ll gets the service's latitude,longitude, URL-encoded, and no
        // argument is left reading skipped.
        assertTrue(query, query.matches(".*cb=\\d+.*"));
        assertTrue(query, query.contains("app=app-1") && query.contains("zone=rv-zone") && query.contains("fmt=vast3"));
        String location = PelmeVexService.getLatitude() + "," + PelmeVexService.getLongitude();
        assertTrue(query, query.contains("ll=" + URLEncoder.encode(location, "UTF-8")) && !query.contains("skipped"));
        // Header macros are filled too, with the device id and the state's site.
        assertEquals(PelmeVexService.getDeviceId(), adCallHeaders.get(0).get("X-Device"));
        assertEquals("dev-42", adCallHeaders.get(0).get("X-Site"));
    }

    @Test
    public void moreThanSevenWrappersFailOnce() throws Exception {
        File folder = Files.createTempDirectory("vast").toFile();
        // loop.xml names itself as its wrapped tag, so resolving never ends by itself; the server
        // is restarted on this folder to serve it.
        Files.writeString(new File(folder, "loop.xml").toPath(),
                "<VAST><Ad><Wrapper><VASTAdTagURI>http://ads.example/loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        server.close();
        server = new AdServer(folder, 0);
        server.becomeProxy();
        process("z", source("{\"adCallUri\": \"http://ads.example/loop.xml\", \"templateId\": 7}"));
        // The first call plus seven wrapper hops make 8 calls before giving up, and the listener
        // hears unavailable exactly once.
        assertEquals(8, adCalls.size());
        assertEquals(List.of("unavailable z"), told);
    }

    @Test
    public void aVastWithoutMp4IsUnavailable() throws Exception {
        VastAdState state = process("z", mediation("",
                "<MediaFile type='video/webm'>http://ads.example/media/ad.webm</MediaFile>"));
        // With only a webm file no mp4 is chosen and nothing is fetched, so the zone is
        // unavailable.
        assertEquals(0, adCalls.size());
        assertEquals(null, state.getMediaFile());
        assertEquals(List.of("unavailable z"), told);
    }

    @Test
    public void aSourceWithoutItsTemplateIsUnavailable() throws Exception {
        // Template 99 is not in the manifest, which has only template 7.
        process("z", source("{\"adCallUri\": \"http://ads.example/vast/inline.xml\", \"templateId\": 99}"));
        assertEquals(List.of("unavailable z"), told);
    }

    @Test
    public void noSdCardIsAHardFailure() throws Exception {
        // Without external storage no video file is set, and the zone fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        VastAdState state = process("is-zone", runtime.getManifestManager().getManifest().getAdSource("is-zone"));
        assertEquals(List.of("unavailable is-zone"), told);
        assertEquals(null, state.getVideoFile());
    }

    @Test
    public void aFailedDownloadIsUnavailable() throws Exception {
        int closedPort;
        // The socket is opened and closed on a free port, so nothing listens there and the media
        // download can't connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        VastAdState state = process("z", mediation("",
                "<MediaFile type='video/mp4'>http://127.0.0.1:" + closedPort + "/ad.mp4</MediaFile>"));
        assertEquals(List.of("unavailable z"), told);
        // The page is never built once the download fails.
        assertEquals(null, state.getReplacedHtml());
    }
}
