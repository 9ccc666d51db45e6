/*
 * A background WorkManager job that decides whether one newly seen app should be blocked. It loads
 * the saved options, fetches the app's public store page, reads the genre text, turns it into a
 * category key and takes the first matching entry in Categories. checkApp then blocks the app when
 * the blanket switch for apps or games is on, or when the category is among the user's blocked
 * ones. Network or parsing failures ask WorkManager to run the job again.
 */
package com.elmero.pornblocker.activities.apps;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elmero.pornblocker.activities.storage.Storage;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class onNewAppCheckJob extends Worker {

    private Context ctx;

    private String Tag = "PureWeb_onOnlineJob";

    /**
     * Set from the input data in doWork and read by checkApp, so checkApp must run after doWork
     * has filled it.
     */
    private String appName = "";

    /**
     * The store's details page, completed with the package name; a run may point it at another
     * store page server.
     */
    public static String StoreUrl = "https://play.google.com/store/apps/details?id=";

    public onNewAppCheckJob(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

        ctx = appContext;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {

            // The attempt count starts at zero, so the job runs at most four times before it gives
            // up with failure.
            if (ctx == null || getRunAttemptCount() > 3) {
                return Result.failure();
            }

            // Loads the blocking switches and blocked categories that checkApp reads.
            Storage.LoadOptions(ctx);

            // The input key "app" carries the package name that is appended to StoreUrl.
            this.appName = getInputData().getString("app");

            Log.i(Tag, "doWorkManager appsWork: " + this.appName);

            // Asking for hl=en keeps the genre text in English so that it can match the English
            // keys. The 30000 ms timeout allows thirty seconds per fetch.
            Document doc = Jsoup.connect(StoreUrl + this.appName +"&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36")
                    .referrer("http://www.google.com")
                    .get();

            // If the page has no genre element, first() yields null and this call throws, so the
            // catch below retries the job.
            String category = doc.select("[itemprop=genre]").first().ownText();
            if(!category.isEmpty()){
                Log.i(Tag, "category: " + this.appName + " - " + category);

                // Example: "Video Players & Editors" becomes "Video_Players_and_Editors", which
                // fails the equality test below but contains the key VIDEO_PLAYERS once both sides
                // are lowered.
                category = category.replace(" & ", "_and_").replace(" ", "_");

                // The first matching category decides, so "Music & Audio" or "Sports" (apps come
                // before games in the list) is not also taken for the game category "Music" or
                // "Sports".
                for (Categories.Category cat : Categories.Categories){
                    if(cat.getKey().toLowerCase().equals(category.toLowerCase())
                            || category.toLowerCase().contains(cat.getKey().toLowerCase())){
                        checkApp(cat);
                        break;
                    }
                }
            }

            return Result.success();

        } catch (Exception e) {
            // Any failure, whether from the connection, the page or the blocking step, ends here
            // and asks for a retry.
            Log.i(Tag, e.toString());

            Log.i(Tag, "Retry Job: " + this.appName);

            return Result.retry();
        }
    }

    private void checkApp(Categories.Category category){

        // && binds tighter than ||, so this reads as: the apps switch is on for a non-game, or the
        // games switch is on for a game.
        if(Storage.isNewAppsBlocking && !category.isGame() || Storage.isNewGamesBlocking && category.isGame()){
            AppsHelper.BlockApp(this.appName, this.ctx);
            return;
        }

        // Only keys are compared, so a blocked Sports entry matches both the app and the game
        // Sports category.
        for(Categories.Category cat : Storage.BlockedCategories){
            if(cat.getKey().equals(category.getKey())) {
                AppsHelper.BlockApp(this.appName, this.ctx);
                break;
            }
        }
    }
}
