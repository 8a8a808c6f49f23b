/*
 * Reports this install to the server: activeApp sends the device id in one form-encoded POST and
 * reduces the reply to yes or no. Every failure is logged and read as no, so callers need no
 * exception handling.
 */
package com.galvator.transferdata.model;

import android.content.Context;

import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the app's server.
 */
public class Model {
    /**
     * Used only to pass to CommonsFunc.AddLogError; no request depends on it.
     */
    private Context context;

    public Model(Context context) {
        this.context = context;
    }

    /**
     * Posts the device UUID as the form field "uuid" to Constants.URL_ACTIVE_APP. True only when
     * the server answers HTTP 200 with the body "true"; any other answer, a timeout or a refused
     * connection gives false. Runs on a worker thread (MainActivity.AysncActiveApp).
     */
    public boolean activeApp(String uuid) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Constants.URL_ACTIVE_APP);
            connection = (HttpURLConnection) url.openConnection();
            // The same limit applies to connecting and to each read, so a stalled server ends in a
            // timeout exception, and so false, instead of blocking the worker.
            connection.setConnectTimeout(Constants.TIMEOUT_ACTIVE_APP);
            connection.setReadTimeout(Constants.TIMEOUT_ACTIVE_APP);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // A null uuid is sent as an empty value rather than throwing. URL encoding turns
            // characters such as '&' or '=' into %XX, so they cannot split the form field.
            byte[] body = ("uuid=" + URLEncoder.encode(uuid == null ? "" : uuid, "UTF-8")).getBytes("UTF-8");
            // The body length is known up front, so it is streamed with a fixed Content-Length
            // rather than being buffered or chunked.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // Lines are joined without separators, then trimmed and compared ignoring case. So "
            // True " or "TRUE" counts as yes, and anything else, including an empty body, is
            // false.
            return sb.toString().trim().equalsIgnoreCase("true");
        } catch (Exception ex) {
            CommonsFunc.AddLogError(context, "Model.activeApp", ex);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
