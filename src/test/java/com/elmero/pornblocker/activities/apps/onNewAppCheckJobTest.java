/*
 * Checks how onNewAppCheckJob decides, from a package's store genre, whether that package joins
 * the blocked apps list. A local StorePageServer serves pages built from a temporary file of
 * package=genre lines. The job's static StoreUrl is pointed at that server. Each check runs one
 * worker for one package name and asserts its result. The stored apps list is then compared with
 * the expected packages in the order they were checked.
 */
package com.elmero.pornblocker.activities.apps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.StorePageServer;

@RunWith(RobolectricTestRunner.class)
public class onNewAppCheckJobTest {

    /**
     * Builds the worker with the package under the input key "app" and runs doWork on the calling
     * thread, so its effects on Storage are complete when this returns.
     */
    private static ListenableWorker.Result check(Application app, String packageName) {
        onNewAppCheckJob job = TestListenableWorkerBuilder.from((Context) app, onNewAppCheckJob.class)
                .setInputData(new Data.Builder().putString("app", packageName).build()).build();
        return job.doWork();
    }

    /**
     * Collects the package names of the stored App entries, keeping their stored order.
     */
    private static List<String> blocked(Application app) {
        List<String> packages = new ArrayList<>();
        for (App a : Storage.getApps(app)) packages.add(a.getApp());
        return packages;
    }

    @Test
    public void storeGenreDecidesWhetherTheNewAppIsBlocked() throws Exception {
        TestSupport.resetStorage();
        Application app = RuntimeEnvironment.getApplication();
        // As the accessibility service does when it starts; the list is static across tests.
        AppsHelper.loadBlockedApps(app);
        Path data = Files.createTempFile("store", ".txt");
        Files.writeString(data, "com.paint=Art & Design\ncom.puzzle=Puzzle\ncom.rpg=Role Playing\ncom.tools=Tools\n"
                + "com.music=Music & Audio\ncom.sports=Sports\n");
        // Port 0 lets the system choose a free port, and the bound port is read back from the
        // server's address.
        int port = StorePageServer.start(0, data).getAddress().getPort();
        onNewAppCheckJob.StoreUrl = "http://127.0.0.1:" + port + "/store/apps/details?id=";

        ArrayList<Categories.Category> chosen = new ArrayList<>();
        for (Categories.Category c : Categories.Categories)
            if (c.getKey().equals("ART_AND_DESIGN")) chosen.add(c);
        // Only Art & Design is chosen as an app category, and new-game blocking is on, so games
        // are blocked by genre alone.
        Storage.setAppsCategories(chosen, app);
        Storage.setIsNewGamesBlocking(true, app);

        assertEquals(ListenableWorker.Result.success(), check(app, "com.paint"));
        assertEquals(ListenableWorker.Result.success(), check(app, "com.puzzle"));
        assertEquals(ListenableWorker.Result.success(), check(app, "com.rpg"));
        assertEquals(ListenableWorker.Result.success(), check(app, "com.tools"));
        // Apps whose genre also names a game category are not blocked as new games.
        assertEquals(ListenableWorker.Result.success(), check(app, "com.music"));
        assertEquals(ListenableWorker.Result.success(), check(app, "com.sports"));
        // com.paint matches the chosen app category, and com.puzzle and com.rpg are blocked as
        // games. com.tools has an unchosen category, and com.music and com.sports are spared, so
        // only three packages are stored, in check order.
        assertEquals(List.of("com.paint", "com.puzzle", "com.rpg"), blocked(app));

        // A page the store does not have, or a store out of reach, makes the job try again.
        assertEquals(ListenableWorker.Result.retry(), check(app, "com.unknown"));
        // Loopback port 1 is where the test expects no server, so the request fails and the job
        // asks to retry.
        onNewAppCheckJob.StoreUrl = "http://127.0.0.1:1/store/apps/details?id=";
        assertEquals(ListenableWorker.Result.retry(), check(app, "com.tools"));
    }
}
