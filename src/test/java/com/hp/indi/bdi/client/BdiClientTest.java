/*
 * Starts one service stub on a free loopback port for the whole class, then drives each client
 * operation through the factory and compares the exact strings the client returns. The stub's
 * store lives as long as the class, so posts from one test stay visible to the others; each test
 * posts under its own data ids so that exact arrays such as the three bodies still hold. The
 * certificate test runs a second, secured stub and sets the pem_file and pem_file_content system
 * properties one at a time, clearing both in finally so later tests send no certificate.
 */
package com.hp.indi.bdi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.BdiServiceStub;

/**
 * Each job of the client, through {@link BdiClientFactory}, against the BDI service stand-in on 127.0.0.1.
 * The build sets bdi_use_ssl to false, since the stand-in speaks plain HTTP.
 */
public class BdiClientTest {

    /**
     * These four values, with the data id, form the key under which the stub stores and finds each
     * document; TENANT_ID travels as the tenantid parameter.
     */
    private static final String DATA_TYPE = "printer-usage";
    private static final String PRODUCT = "printer";
    private static final long TENANT_ID = 7;
    private static final String WORKSPACE = "default";

    private static HttpServer service;
    /**
     * Kept as a String because the factory takes the port as a String.
     */
    private static String port;

    /**
     * Gives every test a fresh folder that is deleted afterwards, so the fixed file names in write
     * never collide across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws IOException {
        // Port 0 lets the system pick a free port, and a null PEM file turns off the X-CERT check
        // for this shared stub.
        service = BdiServiceStub.start(0, null);
        port = String.valueOf(service.getAddress().getPort());
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Test
    public void postsJsonBodiesAndReadsThemBackPagedAndSearched() throws IOException {
        // The first and third bodies share the city, so the search below matches exactly two of
        // the three.
        JSONObject first = new JSONObject().put("n", 1).put("city", "東京");
        JSONObject second = new JSONObject().put("n", 2).put("city", "Paris");
        JSONObject third = new JSONObject().put("n", 3).put("city", "東京");
        try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", port)) {
            for (JSONObject body : Arrays.asList(first, second, third)) {
                client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bodies", body);
            }

            // The stub returns stored bodies verbatim, joined by commas in post order, so this
            // holds only if each posted body text equals its object's toString.
            assertEquals("[" + first + "," + second + "," + third + "]",
                    client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bodies", 0, 10, null));
            // From 1 and size 1: the stub skips the first body and keeps one, giving only the
            // second.
            assertEquals("[" + second + "]", client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bodies", 1, 1, null));
            // The stub filters by the search string before paging, so from 0 and size 10 return
            // the two matches in post order.
            assertEquals("[" + first + "," + third + "]",
                    client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bodies", 0, 10, "東京"));
        }
    }

    @Test
    public void postsSmallFileAsItIsAndLargeFileCompressedBothIntact() throws IOException {
        String small = "{\"size\":\"small\"}";
        // Each "東京 " is 7 UTF-8 bytes (3 per character plus a space), so 300 copies give 2100
        // bytes before the JSON wrapper.
        String large = new JSONObject().put("size", "large").put("text", String.join("", Collections.nCopies(300, "東京 ")))
                .toString();
        File largeFile = write("large.json", large);
        // Guards the premise of the test: the large file must exceed 1024 bytes, whatever encoding
        // the client chooses for it.
        assertTrue(largeFile.length() > 1024);
        try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", port)) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "small-file", write("small.json", small));
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "large-file", largeFile);

            // The stub decompresses a gzip body before storing it, so both reads must equal the
            // original text exactly.
            assertEquals("[" + small + "]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "small-file"));
            assertEquals("[" + large + "]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "large-file"));
        }
    }

    @Test
    public void postsAdditionalQueryParametersEncodedUnderThePostedDataId() throws IOException {
        JSONObject body = new JSONObject().put("pages", 12);
        Map<String, String> params = new HashMap<>();
        // Sent unencoded, the "&" would start a separate dataid pair in the stub's query parser.
        params.put("source", "x&dataid=other");
        try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", port)) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "with-params", body, params);

            assertEquals("[" + body + "]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "with-params"));
            // An empty array shows that nothing was stored under "other", so the value went out
            // encoded and the document stayed under "with-params".
            assertEquals("[]", client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "other", 0, 10, null));
        }
    }

    @Test
    public void getsTheResultOfOneDataIdAndFailsWith404ForOneNeverPosted() throws IOException {
        JSONObject wanted = new JSONObject().put("pages", 5);
        try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", port)) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "result-wanted", wanted);
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "result-other", new JSONObject().put("pages", 6));

            assertEquals("[" + wanted + "]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "result-wanted"));
            // The ampersand, hash, space and percent sign in product, workspace and data id must
            // all survive query encoding, so the read below finds the same key.
            client.post(DATA_TYPE, "ink & toner", TENANT_ID, "team #2", "result 100%", wanted);
            assertEquals("[" + wanted + "]", client.getResult(DATA_TYPE, "ink & toner", TENANT_ID, "team #2", "result 100%"));
            // The stub answers 404 for a data id with no documents; the test expects the client to
            // raise that as a ClientException whose cause carries the status.
            ClientException ex = assertThrows(ClientException.class,
                    () -> client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "never-posted"));
            assertTrue(ex.getCause().getMessage().startsWith("Response status: 404"));
        }
    }

    @Test
    public void getsTheBulkResultOfSeveralDataIds() throws IOException {
        JSONObject first = new JSONObject().put("pages", 1);
        JSONObject second = new JSONObject().put("pages", 2);
        try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", port)) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bulk-a", first);
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bulk-b", second);

            // The stub answers with one JSON object keyed by data id, each value an array of that
            // id's documents.
            JSONObject results = new JSONObject(client.getBulkResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE,
                    Arrays.asList("bulk-a", "bulk-b")));
            assertEquals(2, results.length());
            // similar compares content, not text, so key order in the parsed results does not
            // matter.
            assertTrue(first.similar(results.getJSONArray("bulk-a").getJSONObject(0)));
            assertTrue(second.similar(results.getJSONArray("bulk-b").getJSONObject(0)));
        }
    }

    @Test
    public void reachesTheServiceThroughTheProxy() throws IOException {
        JSONObject body = new JSONObject().put("pages", 9);
        // The proxy is the stub itself, and the .invalid host never resolves, so the calls below
        // can succeed only by going through the proxy.
        BdiProxyConfiguration proxy = new BdiProxyConfiguration("127.0.0.1", service.getAddress().getPort(), null, null);
        try (BdiClient client = BdiClientFactory.getBdiClient("bdi.invalid", port, proxy)) {
            client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "via-proxy", body);

            assertEquals("[" + body + "]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "via-proxy"));
        }
    }

    @Test
    public void sendsTheClientCertificateFromPemFileOrContentAndIsRefusedWithout() throws IOException {
        String pemText = "-----BEGIN CERTIFICATE-----\nMIIBtestCertificate\n-----END CERTIFICATE-----\n";
        File pem = write("client.pem", pemText);
        // A second stub that refuses with 401 any request whose X-CERT header does not decode to
        // this file's trimmed text.
        HttpServer secured = BdiServiceStub.start(0, pem.getPath());
        String securedPort = String.valueOf(secured.getAddress().getPort());
        try {
            // With only pem_file set, the post must pass the certificate check or the stub's 401
            // would fail it.
            System.setProperty("pem_file", pem.getPath());
            try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", securedPort)) {
                client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secured", new JSONObject().put("pages", 3));
            }
            System.clearProperty("pem_file");
            // Reading the same document back with only pem_file_content set shows that the inline
            // text is accepted as well.
            System.setProperty("pem_file_content", pemText);
            try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", securedPort)) {
                assertEquals("[{\"pages\":3}]", client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secured"));
            }
            // With neither property set, the stub gets no matching certificate and refuses with
            // 401.
            System.clearProperty("pem_file_content");
            try (BdiClient client = BdiClientFactory.getBdiClient("127.0.0.1", securedPort)) {
                ClientException ex = assertThrows(ClientException.class,
                        () -> client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secured"));
                assertTrue(ex.getCause().getMessage().startsWith("Response status: 401"));
            }
        } finally {
            // Cleared in finally so that a failed assertion cannot leave either property set for
            // later tests.
            System.clearProperty("pem_file");
            System.clearProperty("pem_file_content");
            secured.stop(0);
        }
    }

    /**
     * Writes the text as UTF-8 into a new file in the per-test folder; newFile throws if the name
     * is already used in that folder.
     */
    private File write(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
