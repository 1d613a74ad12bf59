/*
 * Sends requests to the BDI REST service through one pooled Apache HttpClient that is built in the
 * constructor and shared by every call. Read methods build a URL with buildUrl and pass it to get.
 * Post methods send either a JSON string or a file, and gzip files over 1024 bytes. Every request
 * goes through executeRequest, which returns the body on status 200 and throws otherwise; the
 * public methods wrap failures in ClientException. The client certificate is loaded from system
 * properties once per instance, and the scheme is read from a system property once per class load;
 * close must be called last.
 */
package com.hp.indi.bdi.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rest client for the BDI.
 */
public class BdiClientImpl implements BdiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(BdiClientImpl.class);

    /**
     * Byte threshold for gzip: a file of 1025 bytes is compressed, while one of 1024 is sent as
     * is. It is also the copy buffer size in createGZipEntity.
     */
    private static final int MIN_SIZE4ZIP = 1024;

    private static final String BDI_USE_SSL_PARAM = "bdi_use_ssl";
    private static final String SECURE_APP_PROTOCOL = "https";
    private static final String NON_SECURE_APP_PROTOCOL = "http";

    private static final String FROM_PARAM = "from";
    private static final String SIZE_PARAM = "size";
    private static final String SEARCH_STRING_PARAM = "searchString";

    /**
     * Each query type becomes the path segment after the data type in buildUrl.
     */
    private static final String DATA_IN_QUERY_TYPE = "data-in";
    private static final String DATA_READ_QUERY_TYPE = "data";
    private static final String RESULT_QUERY_QUERY_TYPE = "result-query";
    private static final String BULK_RESULT_QUERY_QUERY_TYPE = "bulk-result-query";

    /**
     * Carries the Base64 certificate on each request whenever encodedPem is set.
     */
    private static final String CLIENT_CERTIFICATE_HEADER = "X-CERT";
    private static final String UNCOMPRESSED_CONTENT_LENGTH_HEADER = "Uncompressed-Content-Length";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_ENCODING_GZIP = "gzip";

    private static final int MAX_TOTAL_CONNECTIONS = 20;

    private String host;
    private String port;

    /**
     * Base64 of the client certificate text, or null when none could be loaded; in that case
     * requests go out without the certificate header.
     */
    private String encodedPem;
    /**
     * Evaluated once at class load, so later changes to the property have no effect. Unset or
     * empty means https; otherwise only a value Boolean.valueOf reads as true (case-insensitive
     * "true") keeps https, and "false" or "no" selects http.
     */
    private static final boolean useSSL = (System.getProperty(BDI_USE_SSL_PARAM) == null) ||
            (System.getProperty(BDI_USE_SSL_PARAM).isEmpty()) || Boolean.valueOf(System.getProperty(BDI_USE_SSL_PARAM));

    /**
     * Shared by every request and released by close.
     */
    private final CloseableHttpClient httpClient;

    BdiClientImpl(String bdiHost, String bdiPort) {
        this(bdiHost, bdiPort, null);
    }

    BdiClientImpl(String bdiHost, String bdiPort, BdiProxyConfiguration proxyConfiguration) {

        LOGGER.info("Init Bdi client - start");

        host = bdiHost;
        port = bdiPort;

        // Runs before the HTTP client is built; certificate failures are only logged, so
        // construction still succeeds.
        setEncodedPem();

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // The per-route limit equals the total, so all 20 connections can go to the single BDI
        // host.
        cm.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        cm.setDefaultMaxPerRoute(MAX_TOTAL_CONNECTIONS);

        // Connect timeout is 20 s and the socket read timeout is 120 s.
        RequestConfig.Builder config = RequestConfig.custom().
                    setConnectTimeout(20*1000).
                setSocketTimeout(2*60*1000);

        CredentialsProvider credentialsProvider = null;
        // A proxy is used only when its host is non-empty; user and password are optional.
        if(proxyConfiguration != null && proxyConfiguration.getHost() != null && !proxyConfiguration.getHost().isEmpty()) {
            HttpHost proxyHost = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            config.setProxy(proxyHost);
            // Credentials are registered only when both user and password are non-empty. They are
            // scoped to the proxy host and port, so they are offered only to the proxy.
            if(proxyConfiguration.getUser() != null && !proxyConfiguration.getUser().isEmpty() &&
                    proxyConfiguration.getPassword() != null && !proxyConfiguration.getPassword().isEmpty()) {
                AuthScope proxyAuthScope = new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort());
                Credentials credentials = new UsernamePasswordCredentials(proxyConfiguration.getUser(), proxyConfiguration.getPassword());
                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(proxyAuthScope, credentials);
            }
        }

        HttpClientBuilder httpClientBuilder = HttpClients.custom().
                    setConnectionManager(cm).
                    setDefaultRequestConfig(config.build());
        if(credentialsProvider != null) {
            httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        httpClient = httpClientBuilder.build();

        LOGGER.info("Init Bdi client - finish");
    }

    @Override
    public String getResult(String dataType, String product, long tenantId, String workspace, String dataId) {
        // No extra query parameters are added, so the URL ends at the dataid parameter.
        return get(buildUrl(dataType, RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, dataId,
                Collections.emptyMap()));
    }

    @Override
    public String getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> dataIdList) {
        String listDelimiter = ",";
        StringBuilder dataIdStr = new StringBuilder();

        // Joins the ids with commas, so ["a","b"] becomes "a,b", which buildUrl then encodes to
        // dataid=a%2Cb. An empty list yields an empty dataid.
        for(int i = 0; i < dataIdList.size(); i++) {
            dataIdStr.append(dataIdList.get(i));

            if(i < dataIdList.size() - 1) {
                dataIdStr.append(listDelimiter);
            }
        }

        return get(buildUrl(dataType, BULK_RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, dataIdStr.toString(),
                Collections.emptyMap()));
    }

    @Override
    public String getData(String dataType, String product, long tenantId, String workspace, String dataId,
                          long from, long size, String searchString) {
        Map<String, String> params = new HashMap<>();
        // from and size are always sent; searchString is sent only when non-null.
        params.put(FROM_PARAM, String.valueOf(from));
        params.put(SIZE_PARAM, String.valueOf(size));
        if(searchString != null) {
            params.put(SEARCH_STRING_PARAM, searchString);
        }
        return get(buildUrl(dataType, DATA_READ_QUERY_TYPE, product, tenantId, workspace, dataId, params));
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body) {
        // Delegates with an empty map so both overloads share one request path.
        post(dataType, product, tenantId, workspace, dataId, body, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body,
                     Map<String, String> additionalQueryParams) {
        // Any failure, including the ClientException thrown for a non-200 status, is wrapped in a
        // new ClientException with that failure as its cause.
        try {

            String url = buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams);
            HttpPost request = new HttpPost(url);

            if(encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }

            // The JSON text is sent uncompressed as UTF-8 regardless of its size.
            request.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
            request.setHeader(HttpHeaders.CONTENT_TYPE, CONTENT_TYPE_JSON);
            executeRequest(request);

        } catch (Exception ex) {
            throw new ClientException("Failed to send data to bdi.", ex);
        }
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file) {
        post(dataType, product, tenantId, workspace, dataId, file, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file,
                     Map<String, String> additionalQueryParams) {
        try {

            String url = buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams);
            HttpPost request = new HttpPost(url);

            if(encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }

            // Only files over MIN_SIZE4ZIP bytes are compressed, and the header carries the
            // original length. For example, a 5000-byte file goes out gzipped with
            // Uncompressed-Content-Length 5000.
            long fileSize = file.length();
            if(fileSize > MIN_SIZE4ZIP) {
                request.setHeader(HttpHeaders.CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                request.setHeader(UNCOMPRESSED_CONTENT_LENGTH_HEADER, String.valueOf(fileSize));
                request.setEntity(createGZipEntity(file));
            } else {
                request.setEntity(new FileEntity(file));
            }

            executeRequest(request);

        } catch (Exception ex) {
            throw new ClientException("Failed to send data to bdi.", ex);
        }
    }

    /**
     * Shared by all read methods: adds the certificate header when one is available, returns the
     * response body text, and wraps any failure in ClientException.
     */
    private String get(String url) {
        try {

            HttpGet request = new HttpGet(url);

            if(encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }
            return executeRequest(request);

        } catch (Exception ex) {
            throw new ClientException("Failed to get data from bdi", ex);
        }
    }

    private String executeRequest(HttpRequestBase request) throws IOException {

        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(request);
            HttpEntity entity = httpResponse.getEntity();
            // The body is decoded with the charset named in the response Content-Type, falling
            // back to UTF-8 when none is given.
            ContentType entityContentType = ContentType.getOrDefault(entity);
            Charset charset = entityContentType.getCharset() != null ? entityContentType.getCharset() :
                    StandardCharsets.UTF_8;
            String responseString = EntityUtils.toString(entity, charset);

            // The body is read before the status is checked so that an error response's text can
            // go into the exception message. Any status other than 200, such as 201 or 204, counts
            // as a failure.
            if(httpResponse.getStatusLine().getStatusCode() != java.net.HttpURLConnection.HTTP_OK) {
                throw new ClientException(String.format("Response status: %d, Response message: %s",
                        httpResponse.getStatusLine().getStatusCode(), responseString));
            }

            return responseString;

        } finally {

            // Draining the entity and closing the response returns the connection to the pool.
            // httpResponse stays null if execute itself threw, and then there is nothing to
            // release.
            if(httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                HttpClientUtils.closeQuietly(httpResponse);
            }
        }
    }

    private String buildUrl(String dataType, String queryType, String product, long tenantId, String workspace,
                            String dataId, Map<String, String> additionalQueryParams) {

        String protocol = useSSL ? SECURE_APP_PROTOCOL : NON_SECURE_APP_PROTOCOL;
        String url = String.format("%s://%s:%s/rest-service/api/%s/%s?product=%s&tenantid=%d&workspace=%s&dataid=%s",
                protocol, host, port, dataType, queryType, encodeParam(product), tenantId, encodeParam(workspace),
                encodeParam(dataId));
        // Extra parameters are appended after the fixed ones, in the map's iteration order.
        for(Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
            url = url.concat("&");
            url = url.concat(encodeParam(entry.getKey()) + "=" + encodeParam(entry.getValue()));
        }
        return url;
    }

    private String encodeParam(String param) {
        try {
            // Uses form-style encoding: spaces become "+" and reserved characters such as "," or
            // "&" become percent escapes.
            return URLEncoder.encode(param, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new ClientException(String.format("Received bad query parameter: %s", param));
        }
    }

    /**
     * A path in pem_file takes precedence; pem_file_content is consulted only when pem_file is
     * unset or empty. Either way, the text is Base64-encoded from its bytes in the platform
     * default charset.
     */
    private void setEncodedPem() {
        String pemFile = System.getProperty("pem_file");
        String errorMsg = "We can not find the client certificate for BDI, ignore only if this is a non secured environment";

        if(pemFile == null || pemFile.isEmpty()) {
            String pemContent = System.getProperty("pem_file_content");
            if(pemContent == null || pemContent.isEmpty()) {
                LOGGER.error(errorMsg);
                return;
            } else {
                encodedPem = DatatypeConverter.printBase64Binary(pemContent.getBytes());
            }
        } else {
            try {

                Reader fileReader = new FileReader(pemFile);
                String pemContent = readToString(fileReader);
                encodedPem = DatatypeConverter.printBase64Binary(pemContent.getBytes());

            } catch (Exception ex) {
                // A missing or unreadable file is only logged, leaving encodedPem null.
                LOGGER.error(errorMsg, ex);
            }
        }
    }

    /**
     * Rebuilds the text line by line and puts the platform line separator after every line. The
     * original line endings are therefore replaced, and a trailing separator is always added.
     * Closing the BufferedReader also closes the reader passed in.
     */
    private String readToString(Reader reader) {
        try(BufferedReader br = new BufferedReader(reader)) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
                line = br.readLine();
            }
            return sb.toString();
        } catch (IOException ex) {
            throw new ClientException("Failed to read error message from server");
        }
    }

    private ByteArrayEntity createGZipEntity(File file) {
        // The whole compressed file is held in memory before it is sent.
        try(FileInputStream in = new FileInputStream(file)) {
            try (ByteArrayOutputStream compressed = new ByteArrayOutputStream()) {
                // the gzip stream must be closed first so the trailer is written
                try (GZIPOutputStream stream = new GZIPOutputStream(compressed)) {
                    byte[] buffer = new byte[MIN_SIZE4ZIP];
                    int len;
                    // read returns -1 at end of file, which ends the loop.
                    while ((len = in.read(buffer)) > 0) {
                        stream.write(buffer, 0, len);
                    }
                }
                // Runs after the inner try has closed the gzip stream, so the array holds a
                // complete gzip stream.
                return new ByteArrayEntity(compressed.toByteArray(),
                        ContentType.APPLICATION_XML);
            }
        } catch (IOException ex) {
            throw new ClientException("Failed to create GZip entity.", ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the shared client and its connection pool; requests made on this instance
        // afterward fail.
        httpClient.close();
    }
}
