/*
 * Each public call names a server path and key/value strings and hands them to Post. Post does all
 * the network work on a new thread per call. The reply's "status" number, or NETWORK_ERROR when
 * anything fails, goes back to the caller's callback through a Handler on the main looper, so
 * callbacks can update views directly.
 */
package com.elmero.pornblocker.activities.server;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the account server. Each call posts a JSON object to one path of BaseUrl on its own
 * thread and hands the server's status to the callback on the main thread.
 */
public class Api {
    private static String Tag = "Api";

    /**
     * Base address of the account server; a run points it at the server it uses.
     */
    public static String BaseUrl = "http://127.0.0.1:8080/";

    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static int Timeout = 10000;

    public interface onApiStringResponse {
        void processFinish(ApiResponse response);
    }

    /**
     * status is either the number from the server's JSON or NETWORK_ERROR set locally; nothing
     * here compares it with OK or REFUSED.
     */
    public static class ApiResponse {
        public static int OK = 1;
        public static int NETWORK_ERROR = 2;
        public static int REFUSED = 3;

        private int status;

        public ApiResponse(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class PayStatus {
        /**
         * Sent as the string "1" in the status field of PayStatus.
         */
        public static int PAID = 1;
    }

    public static void Login(String email, String password, Context ctx, onApiStringResponse onResponse) {
        Post("login", onResponse, "email", email, "password", password);
    }

    public static void Register(String email, String password, Context ctx, onApiStringResponse onResponse) {
        Post("register", onResponse, "email", email, "password", password);
    }

    /**
     * Asks the server to send a temporary password to the email.
     */
    public static void Recover(String email, Context ctx, onApiStringResponse onResponse) {
        Post("recover", onResponse, "email", email);
    }

    public static void ChangeEmail(String email, String password, String newEmail, Context ctx, onApiStringResponse onResponse) {
        Post("change_email", onResponse, "email", email, "password", password, "newemail", newEmail);
    }

    public static void Change(String email, String password, String newPassword, Context ctx, onApiStringResponse onResponse) {
        Post("change_password", onResponse, "email", email, "password", password, "newpassword", newPassword);
    }

    /**
     * Reports the paid state; the answer is only logged.
     */
    public static void PayStatus(String email, String password, int status, Activity act) {
        Post("pay_status", new onApiStringResponse() {
            @Override
            public void processFinish(ApiResponse response) {
                Log.i(Tag, "pay status " + response.getStatus());
            }
        }, "email", email, "password", password, "status", String.valueOf(status));
    }

    /**
     * fields alternate key and value: ("email", e, "password", p) gives {"email":e,"password":p}.
     * An odd count throws inside the try and so reports NETWORK_ERROR.
     */
    private static void Post(String path, onApiStringResponse onResponse, String... fields) {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // UI thread whichever thread called.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays NETWORK_ERROR unless the reply is read and parsed in full.
                int status = ApiResponse.NETWORK_ERROR;
                try {
                    JSONObject body = new JSONObject();
                    for (int i = 0; i < fields.length; i += 2)
                        body.put(fields[i], fields[i + 1]);

                    HttpURLConnection connection = (HttpURLConnection) new URL(BaseUrl + path).openConnection();
                    connection.setConnectTimeout(Timeout);
                    connection.setReadTimeout(Timeout);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // HttpURLConnection throws here for HTTP status 400 and above, so a server
                    // error page also ends as NETWORK_ERROR.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream answer = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) > 0; )
                            answer.write(buffer, 0, n);
                        // A reply with no "status" key, or one that is not JSON, throws and leaves
                        // NETWORK_ERROR.
                        status = new JSONObject(answer.toString("UTF-8")).getInt("status");
                    }
                } catch (Exception e) {
                    // Logs only the path and the exception; the request body is not logged.
                    Log.i(Tag, path + ": " + e);
                }
                final ApiResponse response = new ApiResponse(status);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse.processFinish(response);
                    }
                });
            }
        }).start();
    }
}
