/*
 * Builds a multipart/form-data POST in memory and sends it over one HttpURLConnection. The
 * constructor opens and sets up the connection, addFormField appends one part per field to the
 * shared body buffer, and finish closes the body, sends it and returns the reply's lines. All
 * fields must be added before finish, which disconnects, so an instance sends one request.
 */
package com.mivitra.Server_Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts form fields as multipart/form-data over HttpURLConnection. The fields are collected by
 * addFormField and sent by finish, which returns the reply's lines.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final StringBuilder body = new StringBuilder();

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Set once, so the Content-Type header and every part use the same boundary; the time only
        // makes it vary between instances.
        boundary = "----FormBoundary" + System.currentTimeMillis();
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addFormField(String name, String value) {
        // For addFormField("action", "x") the part is "--" plus the boundary, then
        // Content-Disposition: form-data; name="action", a blank line and x, each line ending in
        // CR LF.
        body.append("--").append(boundary).append(LINE_FEED);
        body.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        body.append(LINE_FEED);
        body.append(value).append(LINE_FEED);
    }

    /** Sends the form and returns the reply line by line; a status other than 200 throws. */
    public List<String> finish() throws IOException {
        // The closing delimiter adds two dashes after the boundary and ends the body.
        body.append("--").append(boundary).append("--").append(LINE_FEED);
        byte[] bytes = body.toString().getBytes(charset);
        // Uses the byte count in the given charset, not the character count, so values with
        // multibyte characters still match the length sent.
        httpConn.setFixedLengthStreamingMode(bytes.length);
        try {
            OutputStream out = httpConn.getOutputStream();
            out.write(bytes);
            out.close();

            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status " + status);
            }
            List<String> response = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            return response;
        } finally {
            // Runs on success and on any thrown error, including the non-200 case.
            httpConn.disconnect();
        }
    }
}
