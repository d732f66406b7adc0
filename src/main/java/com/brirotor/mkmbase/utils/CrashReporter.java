/*
 * Catches uncaught exceptions and builds a text report from the app name and version, device build
 * fields and the stack trace. It posts the report form-encoded on a background thread, then passes
 * the exception on to the handler that was installed before it. The constructor does not register
 * the reporter; installing it as the default handler is left to the caller. The three-argument
 * uncaughtException lets callers send a report with their own header without ending the process.
 * sendToServer keeps its thread in a field so the one-argument handler can wait for it.
 */
package com.brirotor.mkmbase.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.brirotor.mkmbase.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrashReporter implements Thread.UncaughtExceptionHandler{
    private String url;
    Context con = null;
    /**
     * Handler called after the report; when it is null, handling ends at this reporter.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * The latest report thread; each sendToServer call replaces it, so only the last one is waited
     * for.
     */
    private Thread sender;
    /**
     * Static, so every new reporter overwrites it with the app name from its own context.
     */
    private static String TAG;
    private static final String SUBMIT_URL="http://crashreports.example/report/submit.php";
    public static String requestURL = "";
    public static String requestLog = "";

    public CrashReporter(Context con) {
        TAG = con.getString(R.string.app_name);
        this.url = SUBMIT_URL;
        // Each activity installs a reporter; the one it replaces hands on its own default, so a crash is reported once.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.defaultUEH = current instanceof CrashReporter ? ((CrashReporter) current).defaultUEH : current;
        this.con = con;
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // An empty client message keeps the default header with app name and version.
        uncaughtException(t, e, "");
        // The default handler ends the process, so the report is given a few seconds to go first.
        if (sender != null) {
            try { sender.join(5000); } catch (InterruptedException ignored) { }
        }
        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Does nothing when url is null. Any Exception raised while building the report is swallowed,
     * so a failed report never replaces the original crash.
     */
    public void uncaughtException(Thread t, Throwable e, String clientMessage) {
        if (url != null) {
            try {
                String timestamp = String.valueOf(System.currentTimeMillis());

                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);

                String versionName = "";
                // A package lookup failure leaves versionName empty and versionCode at -1 in the
                // header.
                try {
                    versionName = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) { }

                int versionCode = -1;
                try {
                    versionCode = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException ex) { }

                String message = TAG + " [v" + versionName + "] (" + versionCode + ")\n";
                // A non-empty client message replaces the header line rather than adding to it.
                if(clientMessage != null && clientMessage.length() > 0){
                    message = clientMessage + "\n";
                }
                String OS = System.getProperty("os.version");
                String OSVerRel = android.os.Build.VERSION.RELEASE;
                String deviceName = android.os.Build.DEVICE;
                String deviceModel = android.os.Build.MODEL;
                String productName = android.os.Build.PRODUCT;
                String brand = android.os.Build.BRAND;
                String displayInfo = android.os.Build.DISPLAY;
                String build1 =  android.os.Build.CPU_ABI;
                String build2 =  android.os.Build.CPU_ABI2;
                String unknown =  android.os.Build.UNKNOWN;
                String hardware =  android.os.Build.HARDWARE;
                String androidid =  android.os.Build.ID;
                String manunfacturer =  android.os.Build.MANUFACTURER;
                String serial =  Build.USER;
                String hostinfo = android.os.Build.HOST;

                message += "-----------\n";
                message += "Build info:\n";
                message += "OS\t\t\t\t"+OS+"\n";
                message += "RELEASE\t\t"+OSVerRel+"\n";
                message += "DEVICE\t\t\t"+deviceName+"\n";
                message += "MODEL\t\t\t"+deviceModel+"\n";
                message += "PRODUCT\t\t"+productName+"\n";
                message += "BRAND\t\t\t"+brand+"\n";
                message += "DISPLAY\t\t\t"+displayInfo+"\n";
                message += "CPU_ABI\t\t\t"+build1+"\n";
                message += "CPU_ABI2\t\t"+build2+"\n";
                message += "UNKNOWN\t\t" + unknown + "\n";
                message += "HARDWARE\t\t"+hardware+"\n";
                message += "ID\t\t\t\t"+androidid+"\n";
                message += "MANUFACTURER\t"+manunfacturer+"\n";
                message += "USER\t\t\t"+serial+"\n";
                message += "HOST\t\t\t"+ hostinfo +"\n";

                // The stack trace follows the build block after a dashed separator.
                message += "-----------\n";
                message += result.toString();
                printWriter.close();
                String filename = timestamp + ".stacktrace";
                sendToServer(message);
            } catch (Exception ebos) { }
        }
    }

    /**
     * Starts a new thread on each call and returns at once. The trace is URL-encoded as UTF-8 into
     * a single stack_trace form field. Failures are only logged, and the connection manager is
     * shut down whether the post succeeds or not.
     */
    public void sendToServer(final String stacktrace) {
        sender = new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                SchemeRegistry registry = client.getConnectionManager()
                        .getSchemeRegistry();
                // Registers the default SSL socket factory for https on port 443 in this client's
                // registry.
                registry.register(new Scheme("https", SSLSocketFactory
                        .getSocketFactory(), 443));

                HttpPost httpPost = new HttpPost(url);
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                String params = "stack_trace=";
                try {
                    params += URLEncoder.encode(stacktrace, "UTF-8");
                    httpPost.setEntity(new StringEntity(params));
                    HttpResponse response = client.execute(httpPost);
                    Log.v("Posted Error", stacktrace);
                    if (response!=null)
                        Log.v("response:", response.getStatusLine().toString());
                } catch (UnsupportedEncodingException e1) {
                    Log.v("Fail to post Error", stacktrace);
                    e1.printStackTrace();

                } catch (ClientProtocolException e1) {
                    Log.v("Fail to post Error", stacktrace);
                    e1.printStackTrace();
                } catch (IOException e1) {
                    Log.v("Fail to post Error", stacktrace);
                    e1.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        };
        sender.start();
    }
}
