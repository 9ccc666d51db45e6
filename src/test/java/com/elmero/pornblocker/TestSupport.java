/*
 * Shared setup for the Robolectric tests. Each test's setUp calls resetStorage before anything
 * reads Storage. waitFor keeps running the main looper until work posted from other threads has
 * produced a result. startAccountServer serves given accounts over loopback HTTP and points Api at
 * it.
 */
package com.elmero.pornblocker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.storage.Storage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.AccountServer;

/** Shared steps of the tests: waiting for the main thread, a clean Storage, the account server. */
public class TestSupport {

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass first checks the 10-second limit, then runs the main looper's queued work,
            // then sleeps 10 ms so other threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception, so callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Storage's static fields live as long as the test JVM; each test starts from the defaults. */
    public static void resetStorage() {
        Storage.isPaid = false;
        Storage.BadDomains = new ArrayList<>();
        Storage.GoodDomains = new ArrayList<>();
        Storage.isWorking = false;
        Storage.DeviceId = "";
        Storage.Email = "";
        Storage.BlockedApps = new ArrayList<>();
        Storage.isPassword = false;
        Storage.Password = "";
        Storage.isUProtected = false;
        Storage.TrialStartTime = 0;
        Storage.isYoutubeSafeMode = false;
        Storage.BlockedCategories = new ArrayList<>();
        Storage.isNewAppsBlocking = false;
        Storage.isNewGamesBlocking = false;
        Storage.isWalkThroughStartActivity = false;
        Storage.isWalkThroughAppsActivity = false;
        Storage.isIgnoreBatterySafeMode = false;
        // The billing client's state is cleared here as well, alongside Storage.
        BillingClient.reset();
    }

    /** The account server stand-in on a free loopback port, with Api pointed at it. */
    public static Path startAccountServer(String... accounts) throws IOException {
        Path file = Files.createTempFile("accounts", ".properties");
        StringBuilder text = new StringBuilder();
        // Arguments are taken in pairs, key then value, one properties line each: ("a", "b") gives
        // "a=b". With an odd count, reading the missing value throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < accounts.length; i += 2)
            text.append(accounts[i]).append('=').append(accounts[i + 1]).append('\n');
        Files.writeString(file, text);
        HttpServer server = AccountServer.start(0, file);
        // Port 0 lets the system choose the port; the real one is read back from the bound address
        // to build BaseUrl.
        Api.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only the file path is returned; the server keeps running and is not stopped here.
        return file;
    }
}
