/*
 * Builds and runs the HTTPS calls to the service: a shortcode lookup resolves the service location
 * from an XML reply, and helpers turn URL templates plus arguments into configured connections or
 * Apache requests. Requests pass through a few configure methods. These set the JSON content type
 * and client headers and, when authentication is on, add a bearer token and device id read from
 * the Delegate model at build time. The caller then hands a connection to a reader method, which
 * triggers the request, checks the status and returns the body as text, bytes or a Bitmap paired
 * with the status code. Failures mostly come back as null results or the negative codes declared
 * here, though the URL-based readers let IOExceptions through to the caller.
 */
package com.brirotor.mkmbase.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.datatheorem.android.trustkit.TrustKit;
import com.brirotor.mkmbase.MKMAndroidApplication;
import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebServiceUtils {

    public static final int RESPONSE_OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int METHOD_NOT_ALLOWED = 405;
    public static final int OVERLIMIT = 413;
    public static final int COMPUTE_FAULT = 500;
    public static final int SERVICE_UNAVAILABLE = 503;
    /**
     * Negative codes sit outside the HTTP status range, so they cannot collide with a code the
     * server sends back.
     */
    public static final int kNO_CONNECTION = -123;
    public static final int kINVALID_LOCATION = -124;

    public final static String PATH_LOGIN = "/api/Authentication/Authenticate";
    public final static String PATH_LOGOUT = "/api/Authentication/Token";
    /**
     * Templates with %1$s-style positional slots are filled by buildNewRequest or buildRequest,
     * which URL-encode each argument first; the caller must prefix a scheme and host, since the
     * builders parse the formatted string as a full URL.
     */
    public final static String PATH_FORGOT_PASSWORD = "/api/Users/%1$s/ForgottenPassword";
    public final static String PATH_TOKEN_INFO = "/api/Authentication/Token";
    public final static String PATH_GET_CURRENT_USER = "/api/Users/Current";
    public final static String PATH_GET_LOGIN_PROVIDERS = "/api/LoginProviders";
    public final static String PATH_GET_CONFIG = "/api/Config/GetSettings";
    public final static String PATH_GET_MAILBOXES = "/api/Mailboxes";
    public final static String PATH_REGISTER_DEVICE = "/api/Users/%1$s/Devices/%2$s";

    public final static String PATH_GET_BRANDING = "/api/Brandings/GetBranding";
    public final static String PATH_GET_TERMINOLOGY = "/api/Terminology";
    public final static String PATH_GET_ITEM_SUMMARIES = "/api/Mailboxes/%1$s/Items?since=%2$s";
    public final static String PATH_GET_ITEM_CONTENT = "/api/Mailboxes/%1$s/Items/%2$s";
    public final static String PATH_GET_ITEM_RESOURCE = "/api/Mailboxes/%1$s/Items/%2$s/StreamedResources/%3$s";
    public final static String PATH_GET_LOGO = "/api/Brandings/GetLogo/";
    public final static String PATH_GET_AVATAR = "/api/Brandings/GetAvatar/?id=%1$s";
    public final static String PATH_GET_TC_LISTS = "/api/TutorCoordinators";

    public final static String PATH_POST_ITEM = "/api/Mailboxes/%1$s/Items";
    public final static String PATH_POST_ITEM_CONTENT = "/api/Mailboxes/%1$s/Items/%2$s/Resources/%3$s/?fileName=%4$s";
    public final static String PATH_POST_ITEM_CONTENT_EMPTY = "/api/Mailboxes/%1$s/Items/%2$s/Resources/%3$s";

    public final static String PATH_SEND_LOG = "/api/Mailboxes/MyProgressError/Items/?";

    public final static String GET = "GET";
    public final static String PUT = "PUT";
    public final static String POST = "POST";
    public final static String DELETE = "DELETE";

    public static final String RESPONSE_COMPLETE = "0";
    public static final String RESPONSE_REDUNDANT = "1";
    public static final String RESPONSE_INCOMPLETE = "2";

    /**
     * Used both as the preference key and as a marker value in getResponseEndPoint.
     */
    public final static String RESPONSE_END_POINT = "responseEndPoint";

    public static final String SENDING = "sending";
    public static final String SYNCING = "syncing";
    public static final String FETCHING = "fetching";
    public static final String HASH_MISMATCH = "hashMismatch";
    public static final String NO_NETWORK_ACCESS = "noNetworkAccess";

    /**
     * Set by getRequestJson when the TLS handshake fails under the TrustKit pinned socket factory.
     */
    public static final int CERTIFICATE_PINNING_ISSUE = -443;

    final static String TAG = "WebServiceUtils";

    /**
     * A null lookup result (a reply with no text node) becomes the invalid-shortcode message. The
     * NO_NETWORK_ACCESS marker is not null, so it is returned unchanged and callers must test for
     * it separately.
     */
    public static String serviceUrlOfLocation(Context c, String shortcode) {
        String location = checkNetworkAccess(shortcode);
        return location == null ? c.getString(R.string.msg_service_invalid_shortcode) : location;
    }

    public static String serviceUrlOfLocation(String shortcode) {
        String location = checkNetworkAccess(shortcode);
        // Same as the Context overload, but the message is read through the application's static
        // resources.
        return location == null ? MKMAndroidApplication.getResourses().getString(R.string.msg_service_invalid_shortcode) : location;
    }

    /**
     * The Context is not used; the shortcode comes from the keychain entry "key_location".
     */
    public static String checkNetworkAccess(Context c) {
        String shortcode = Utils.retrieveFromKeychain("key_location");
        return checkNetworkAccess(shortcode);
    }

    /**
     * Returns the last XML text node of the lookup reply, null if there is none, or
     * NO_NETWORK_ACCESS on any failure. Failures include a bad URL, a handshake rejected by
     * pinning, a timeout or malformed XML.
     */
    public static String checkNetworkAccess(String shortcode) {
        Log.v(TAG, "WebserviceUtils.checkNetworkAccess(): starting");

        String srt = shortcode;
        // get location with specified shortcode if any, otherwise global shortcode via strings
        if (srt == null || srt.length() == 0) {
            srt = MKMAndroidApplication.getResourses().getString(R.string.shortcode);
        }

        HttpsURLConnection conn = null;
        try {
            // The lookup URL is the configured "ShortcodeLookupLocation" prefix with the shortcode
            // appended unencoded. The cast to HttpsURLConnection means a non-https prefix fails
            // and is reported as NO_NETWORK_ACCESS.
            URL url = new URL(Utils.getConfigString(MKMAndroidApplication.getInstance(), "ShortcodeLookupLocation") + srt);
            String serverHost = url.getHost();


            conn = (HttpsURLConnection) url.openConnection();
            // The pinned socket factory is chosen per host, so it must be set before any input is
            // read, because reading opens the connection.
            conn.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(serverHost));

            conn.setConnectTimeout(30 * 1000); // 30s
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Connection", "Close");
            conn.setDoInput(true);
            InputStream inStream = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
            StringBuilder string = new StringBuilder();
            String line;
            // Lines are joined without separators, so line breaks between tags vanish before
            // parsing while indentation spaces remain.
            while ((line = reader.readLine()) != null) {
                string.append(line);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(string.toString()));
            String text = null;

            int eventType = xpp.getEventType();
            // Only TEXT events are kept, and each overwrites the previous one. For
            // "<r><a>one</a><b>two</b></r>" the result is "two". A whitespace-only text after the
            // last element would win instead.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.START_TAG:
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }

            inStream.close();
            return text;
        } catch (Exception e) {
            Log.i(TAG, "checkNetworkAccess: exception=" + e);
            return NO_NETWORK_ACCESS;
        } finally {
            // Runs on success and on failure, so the lookup connection is never left open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String getResponseEndPoint(String shortcode) {
        // A stored value equal to the key name itself is mapped to PATH_POST_ITEM. Any other
        // value, including null, is returned as stored.
        String endPoint = Utils.retrieveUserPreference(RESPONSE_END_POINT, shortcode);
        if (RESPONSE_END_POINT.equals(endPoint)) {
            return PATH_POST_ITEM;
        }
        return endPoint;

    }

    //region build HttpURLConnection

    public static HttpsURLConnection buildNewRequest(String urlString, String method) {
        // This short form alone passes authentication explicitly; the other overloads also reach
        // the six-argument builder with authentication on and no extra properties.
        return buildNewRequest(urlString, method, null, null, true);
    }

    public static HttpsURLConnection buildNewRequest(String urlString, String method, String[] argument) {
        return buildNewRequest(urlString, method, argument, null);
    }

    public static HttpsURLConnection buildNewRequest(String urlString, String method, JSONObject postData) {
        return buildNewRequest(urlString, method, null, postData);
    }

    public static HttpsURLConnection buildNewRequest(String urlString, String method, String[] argument, JSONObject postData) {
        return buildNewRequest(urlString, method, argument, postData, true);

    }

    public static HttpsURLConnection buildNewRequest(String urlString, String method, JSONObject postData, Map<String,String> extaRequestProps) {
        return buildNewRequest(urlString, method, null, postData, true, extaRequestProps);
    }

    public static HttpsURLConnection buildNewRequest(String urlFormatString, String method, String[] argument, JSONObject jObj, boolean authentication) {
        return buildNewRequest(urlFormatString, method, argument, jObj, authentication, null);
    }

    /**
     * Every argument is URL-encoded before formatting. For PATH_REGISTER_DEVICE with {"a b",
     * "x/y"}, the path becomes /api/Users/a+b/Devices/x%2Fy. With a null argument array the
     * template is used verbatim, so any %1$s stays literal. The array must cover the highest slot
     * index, or String.format throws.
     */
    public static HttpsURLConnection buildNewRequest(String urlFormatString, String method, String[] argument, JSONObject jObj, boolean authentication, Map<String,String> extaRequestProps) {

        String urlString;
        if (argument != null) {
            Vector<String> v = new Vector<>();
            for (String arg : argument) {
                v.add(URLEncoder.encode(arg));
            }
            urlString = String.format(urlFormatString, v.toArray());
        } else {
            urlString = urlFormatString;
        }
        return _configureNewRequest(method, urlString, jObj, authentication, extaRequestProps);
    }

    /**
     * Returns null when the string is not a valid URL or the connection cannot be opened. A
     * non-https URL also gives null, because the failing cast sits inside the try.
     */
    private static HttpsURLConnection _configureNewRequest(String method, String urlString, Object jObj, boolean authentication, Map<String,String> extaRequestProps) {

        URL url;
        try {
            url = new URL(urlString);
        } catch (Exception e) {
            Log.e(TAG, "error building url", e);
            return null;
        }
        String serverHost = url.getHost();

        HttpsURLConnection result;
        try {
            result = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            Log.e(TAG, "error opening connection", e);
            return null;
        }

        // The TrustKit factory pins certificates for this host; it is set before the POST branch
        // below opens the connection.
        result.setSSLSocketFactory(TrustKit.getInstance().getSSLSocketFactory(serverHost));

        result.setRequestProperty("Content-type", "application/json; charset=utf-8");
        result.setRequestProperty("User-Agent", "HttpCLient");
        result.setRequestProperty("X-Developer-Key", "TODO:");

        // extra request properties supplied by the caller
        if(extaRequestProps != null) {
            // Caller properties are applied before the authentication headers, so an extra
            // "Authorization" or "DeviceId" entry is replaced when authentication is true.
            for (Map.Entry<String, String> entry : extaRequestProps.entrySet()) {
                result.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // set token for request
        if (authentication) {
            // The token is read now, at build time, so a connection built before a login or token
            // refresh keeps the older token.
            result.setRequestProperty("Authorization", "Bearer " + Delegate.inst().getModel().token);
            result.setRequestProperty("DeviceId", Delegate.inst().phoneID());
        }

        if (method.equals(POST)) {
            // The method is left at its GET default here. Enabling output and then calling
            // getOutputStream makes HttpURLConnection send the request as POST.
            result.setDoOutput(true);
            // Zero selects the default chunk size, so the body is streamed without a
            // Content-Length.
            result.setChunkedStreamingMode(0);

            // send request data
            if (jObj != null) {
                try {
                    // Opening the output stream connects and sends the headers, which is why every
                    // header is set above this point. A write failure is only logged and the
                    // connection is still returned.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(result.getOutputStream(), "UTF-8"));
                    writer.write(jObj.toString());
                    writer.flush();
                    writer.close();
                } catch(Exception e) {
                    Log.e(TAG, "error writing request data", e);
                }
            }
        } else if (method.equals(GET)) {
        } else if (method.equals(DELETE)) {
            try {
                // A ProtocolException is swallowed, leaving the method at GET. A method string not
                // matched by any branch also stays GET.
                result.setRequestMethod("DELETE");
            } catch (ProtocolException e) {
            }
        } else if (method.equals(PUT)) {
            try {
                result.setRequestMethod("PUT");
            } catch (ProtocolException e) {
            }
        }

        return result;
    }

    /**
     * Holds either the response body or the server's status message, plus the status code; the
     * code stays 0 if the call fails before a status is read.
     */
    public static class RequestJsonResults {
        public String requestJson;
        public int responseCode;
    }

    public static RequestJsonResults getRequestJson(HttpsURLConnection conn) {
        return getRequestJson(conn, true);
    }

    /**
     * With ok true, any status other than 200 returns the reason phrase instead of a body; for a
     * 201 reply that phrase would be "Created". With ok false the body is read for other success
     * codes too. For 400 and above getInputStream throws, so only the code is kept. A null conn
     * fails at connect, is logged, and yields code 0 with no text.
     */
    public static RequestJsonResults getRequestJson(HttpsURLConnection conn, Boolean ok)
    {
        RequestJsonResults result = new RequestJsonResults();
        try {
            conn.connect();

            result.responseCode = conn.getResponseCode();
            if (result.responseCode != WebServiceUtils.RESPONSE_OK && ok) {
                result.requestJson = conn.getResponseMessage();
                return result;
            }

            InputStream inStream = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
            StringBuilder string = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a one-line JSON body comes back ending in
                // "\n".
                string.append(line).append("\n");
            }
            inStream.close();
            result.requestJson = string.toString();
            return result;
        } catch (SSLHandshakeException e) {
            result.responseCode = CERTIFICATE_PINNING_ISSUE;
            AppEvent.log("Certificate Pinning issue", TAG, null, true, AppEvent.APP, e);
            return result;
        } catch (Exception e) {
            AppEvent.log("Exception", TAG, null, true, AppEvent.APP, e);
            return result;
        } finally {
            // The connection is disconnected even on success, so a connection object serves a
            // single call.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    //endregion

    //region build HttpRequest

    public static HttpRequest buildRequest(String urlString, String method) {
        // Apache-client counterparts of buildNewRequest; they encode and format arguments the same
        // way and default to authentication on, but set no pinning and no extra headers.
        return buildRequest(urlString, method, null, null);
    }

    public static HttpRequest buildRequest(String urlString, String method, String[] argument) {
        return buildRequest(urlString, method, argument, null);
    }

    public static HttpRequest buildRequest(String urlString, String method, JSONObject postData) {
        return buildRequest(urlString, method, null, postData);
    }

    public static HttpRequest buildRequest(String urlString, String method, String[] argument, JSONObject postData) {
        return buildRequest(urlString, method, argument, postData, true);
    }

    public static HttpRequest buildRequest(String urlFormatString, String method, String[] argument, JSONObject jObj, boolean authentication) {

        String urlString;
        if (argument != null) {
            Vector<String> v = new Vector<String>();
            for (String arg : argument)
                v.add(URLEncoder.encode(arg));
            urlString = String.format(urlFormatString, v.toArray());
        }
        else
            urlString = urlFormatString;

        return _configureRequest(method, urlString, jObj, authentication);
    }
    //endregion



    //region build HttpURLConnection


    public static HttpRequest buildRequest(String urlString, String method, JSONArray postData)
    {
        // Sends the array's JSON text as the body without formatting the URL, so urlString must
        // already be complete.
        return _configureRequest(method, urlString, postData, true);
    }

    public static Pair<String, Integer> PostUrlConnectionToString(URL url, Object jObj) throws IOException {
        // These shortcuts all use authentication and a 60-second connect and read timeout.
        return UrlConnectionToString(POST, url, jObj, true, 60);
    }

    public static Pair<String, Integer> GetUrlConnectionToString(URL url) throws IOException {
        return UrlConnectionToString(GET, url, null, true, 60);
    }

    public static Pair<String, Integer> UrlConnectionToString(String method, URL url) throws IOException {
        return UrlConnectionToString(method, url, null, true, 60);
    }

    public static Pair<String, Integer> UrlConnectionToString(String method, URL url, Object jObj) throws IOException {
        return UrlConnectionToString(method, url, jObj, true, 60);
    }

    public static Pair<String, Integer> UrlConnectionToString(String method, URL url, Object jObj, boolean authentication) throws IOException {
        return UrlConnectionToString(method, url, jObj, authentication, 60);
    }

    public static Pair<Bitmap, Integer> UrlConnectionToBitmapWithLog(String method, URL url) throws IOException {
        return UrlConnectionToBitmapWithLog(method, url, null, true, 60);
    }

    /**
     * Returns null when the connection cannot be configured or the status is not 200. A status of
     * 400 or more throws from getInputStream first, and that IOException reaches the caller.
     */
    public static Pair<Bitmap, Integer> UrlConnectionToBitmapWithLog(String method, URL url, Object jObj, boolean authentication, int timeoutSeconds) throws IOException {
        HttpsURLConnection urlConnection = WebServiceUtils.configureURLConnection(method, url, jObj, authentication, timeoutSeconds);
        if (urlConnection == null) {
            return null;
        }
        try {
            Bitmap bitmap = null;
            InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
            url.getHost().equals(urlConnection.getURL().getHost());

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != RESPONSE_OK) {
                return null;
            }

            // A body that does not decode gives a null Bitmap, and whatever remains of the stream
            // is logged as text. The pair is still returned with the 200 code.
            bitmap = BitmapFactory.decodeStream(inStream);
            if (bitmap == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
                StringBuilder string = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    string.append(line).append("\n");
                }

                Log.i(TAG, "downloaded string response = " + string.toString());
            }
            inStream.close();

            return new Pair<Bitmap, Integer>(bitmap, responseCode);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static Pair<byte[], Integer> UrlConnectionToBtyeArray(String method, URL url) throws IOException {
        return UrlConnectionToBtyeArray(method, url, null, true, 60);
    }

    /**
     * The full body is copied into memory, so the array's size equals the response length. Non-200
     * codes that do not throw give null.
     */
    public static Pair<byte[], Integer> UrlConnectionToBtyeArray(String method, URL url, Object jObj, boolean authentication, int timeoutSeconds) throws IOException {
        HttpsURLConnection urlConnection = WebServiceUtils.configureURLConnection(method, url, jObj, authentication, timeoutSeconds);
        if (urlConnection == null) {
            return null;
        }
        try {
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != RESPONSE_OK) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(urlConnection.getInputStream(), output);

            return new Pair<byte[], Integer>(output.toByteArray(), responseCode);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * A null configured connection or a non-200 status yields null, and I/O errors propagate to
     * the caller.
     */
    public static Pair<String, Integer> UrlConnectionToString(String method, URL url, Object jObj, boolean authentication, int timeoutSeconds) throws IOException {
        HttpsURLConnection urlConnection = WebServiceUtils.configureURLConnection(method, url, jObj, authentication, timeoutSeconds);

        if (urlConnection != null)
        {
            try {
                InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
                // getURL reports the address after redirects are followed. A request that ends on
                // a different host throws ProtocolException instead of returning that host's
                // content.
                if (!url.getHost().equals(urlConnection.getURL().getHost()))
                    throw new ProtocolException("Not connected to server");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != WebServiceUtils.RESPONSE_OK)
                    return null;

                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
                StringBuilder string = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    string.append(line).append("\n");

                inStream.close();

                return new Pair<String, Integer>(string.toString(), responseCode);
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
        else
            return null;
    }

    public static HttpsURLConnection configureURLConnection(String method, URL url, Object jObj, boolean authentication)
    {
        return configureURLConnection(method, url, jObj, authentication, 60);
    }

    /**
     * The connection is first configured as GET with no body, so the POST branch of
     * configureURLConnection does not write a JSON payload. The real method is set afterwards,
     * before any output is opened.
     */
    public static Pair<String, Integer> urlConnectionFileUploadReturnString(String method, URL url, String item, File fileNameNOPATH, int timeoutSeconds) throws IOException {
        HttpsURLConnection urlConnection = WebServiceUtils.configureURLConnection("GET", url, null, true, timeoutSeconds);

        if (urlConnection != null) {
            urlConnection.setRequestMethod(method);

            String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
            if (extension == null || extension.equals(""))
                extension = item.substring(item.lastIndexOf(".") + 1);

            String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            String boundary = "*****";
            // The header boundary and the builder boundary below must stay identical, or the
            // server cannot split the body into parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            MultipartEntityBuilder multiPartEntity = MultipartEntityBuilder.create();
            multiPartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multiPartEntity.setCharset(Charset.defaultCharset());
            multiPartEntity.setBoundary("*****");

            String fileLabel = "userFile";
            // The body has two parts: a text field "userFile" holding item, and a "fileData" part
            // streaming the file's contents.
            multiPartEntity.addTextBody(fileLabel, item);
            FileBody filebodyVideo = new FileBody(fileNameNOPATH);
            multiPartEntity.addPart("fileData", filebodyVideo);
            HttpEntity entity = multiPartEntity.build();
            // Writing to the output stream sends the request, so the connect call below has no
            // further effect. Everything from here on matches UrlConnectionToString.
            entity.writeTo(urlConnection.getOutputStream());

            try {
                urlConnection.connect();

                InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
                if (!url.getHost().equals(urlConnection.getURL().getHost()))
                    throw new ProtocolException("Not connected to server");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != WebServiceUtils.RESPONSE_OK)
                    return null;

                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
                StringBuilder string = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    string.append(line).append("\n");

                inStream.close();

                return new Pair<String, Integer>(string.toString(), responseCode);
            }
            finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
        else
            return null;
    }

    /**
     * Opens, times and labels the connection and, for POST, sends the body at once. Any exception,
     * including a POST with a null jObj, gives null without logging. Other methods are only
     * configured, and the caller's first read sends the request.
     */
    static public HttpsURLConnection configureURLConnection(String method, URL url, Object jObj, boolean authentication, int timeoutSeconds)
    {
        HttpsURLConnection result = null;
        try {
            Log.v(TAG, url.toString());
            result = (HttpsURLConnection) url.openConnection();

            // A timeout in seconds covers connecting and each read separately; the default of 60
            // gives 60000 ms for each.
            int timeoutmillis = timeoutSeconds * 1000;
            result.setConnectTimeout(timeoutmillis);
            result.setReadTimeout(timeoutmillis);

            // The method must be set before the POST branch opens the output stream, because
            // setRequestMethod fails once the connection is open.
            result.setRequestMethod(method);

            // set encoding, correct user_agent, developer key
            result.setRequestProperty("Content-type", "application/json; charset=utf-8");
            result.setRequestProperty("User-Agent", "HttpCLient");
            result.setRequestProperty("X-Developer-Key", "TODO:");

            // set token for request
            if (authentication) {
                result.setRequestProperty("Authorization", "Bearer " + Delegate.inst().getModel().token);
                result.setRequestProperty("DeviceId", Delegate.inst().phoneID());
            }

            result.setDoInput(true);
            if (method.equals("POST")) {
                result.setDoOutput(true);

                // send request data
                DataOutputStream oStream = new DataOutputStream(result.getOutputStream());
                oStream.write(jObj.toString().getBytes("UTF-8"));

                oStream.flush();
                oStream.close();
            }
        } catch (Exception e)
        {
            return null;
        }

        return result;
    }

    /**
     * The method must be one of the four constants; any other leaves result null before the
     * headers are set. Only POST carries a body, using jObj's toString encoded as UTF-8, and an
     * entity error leaves the POST without a body.
     */
    private static HttpRequest _configureRequest(String method, String url, Object jObj, boolean authentication) {
        HttpRequestBase result = null;
        if (method.equals(POST)) {
            HttpPost httpPost = new HttpPost(url);
            result = httpPost;

            // send request data
            if (jObj != null) {
                try {
                    httpPost.setEntity(new StringEntity(jObj.toString(), "UTF8"));
                } catch (Exception e) {
                }
            }
        } else if (method.equals(GET)) {
            HttpGet httpGet = new HttpGet(url);
            result = httpGet;
        } else if (method.equals(DELETE)) {
            HttpDelete httpDelete = new HttpDelete(url);
            result = httpDelete;
        } else if (method.equals(PUT)) {
            HttpPut httpPut = new HttpPut(url);
            result = httpPut;
        }

        // set encoding, correct user_agent, developer key
        result.setHeader("Content-type", "application/json; charset=utf-8");
        result.setHeader("User-Agent", "HttpCLient");
        result.setHeader("X-Developer-Key", "TODO:");

        // set token for request
        if (authentication) {
            // addHeader appends rather than replaces, so adding these again to the same request
            // would send duplicate Authorization and DeviceId headers.
            result.addHeader("Authorization", "Bearer " + Delegate.inst().getModel().token);
            result.addHeader("DeviceId", Delegate.inst().phoneID());
        }

        return result;
    }

    public static HttpClient buildClient() {
        return buildClient(60);
    }

    /**
     * Registers https on port 443 with the library's default SSL socket factory. It applies the
     * same timeout to connecting and to socket reads, and turns off Nagle batching for lower
     * latency on small requests.
     */
    public static HttpClient buildClient(int timeoutSeconds) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams httpParams = new BasicHttpParams();
        int timeoutMillis = timeoutSeconds * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        httpClient.setParams(httpParams);

        return httpClient;
    }
    //endregion
}
