/*
 * Stores the app's settings, blocked apps and browsing history as JSON text in three files in the
 * app's private files directory. The settings are also kept in public static fields that other
 * code reads directly. LoadOptions fills those fields from the options file. Each setter updates
 * its field, then reads the whole JSON object, replaces one key and writes it back, so the other
 * keys survive. Apps and history have their own files: getApps loads the app list into
 * BlockedApps, while addHistory and getHistory work on the history file with no static cache. All
 * file access goes through getStorageText and writeStorageText, and JSON errors are logged and
 * dropped rather than thrown.
 */
package com.elmero.pornblocker.activities.storage;

import android.content.Context;
import android.util.Log;

import com.elmero.pornblocker.activities.accessibilityService.AccessibilityServiceHelper;
import com.elmero.pornblocker.activities.apps.App;
import com.elmero.pornblocker.activities.apps.Categories;
import com.elmero.pornblocker.activities.domains.Domain;
import com.elmero.pornblocker.activities.history.History;
import com.elmero.pornblocker.vpn.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

    //<editor-fold defaultstate="collapsed" desc="Static Variables">
    private static String Tag = "PureWeb_Storage";

    /**
     * Read together with isWorking by isWorking(Context); when this is false, that method forces
     * isWorking to false and saves it.
     */
    public static Boolean isPaid = false;
    /**
     * LoadOptions fills this list from the "baddomains" array. setBadDomains writes the file but
     * leaves this list as it is, so the list shows the new value only after the next LoadOptions.
     */
    public static ArrayList<Domain> BadDomains = new ArrayList<>();
    public static ArrayList<Domain> GoodDomains = new ArrayList<>();
    public static Boolean isWorking = false;
    public static String DeviceId = "";
    public static String Email = "";
    /**
     * Not part of the options file: getApps fills it from Apps.data and setApps replaces it, so it
     * stays empty until one of them runs.
     */
    public static ArrayList<App> BlockedApps = new ArrayList<>();
    public static Boolean isPassword = false;
    public static Boolean isConfBrowsersOpened = false;
    public static String Password = "";
    public static Boolean isUProtected = false;

    /**
     * Stored as a JSON int under "trialstarttime" through WriteInt and read back with getInt.
     */
    public static int TrialStartTime = 0;

    /**
     * Holds one JSON object whose keys are shared by the setters and LoadOptions. AppsFile holds
     * {"apps": [...]} and HistoryFile holds {"history": [...]}; each file is rewritten in full on
     * every change.
     */
    private static String OptionsFile = "Options.data";
    private static String AppsFile = "Apps.data";
    private static String HistoryFile = "History.data";

    public static Boolean isYoutubeSafeMode = false;
    public static Boolean isBoostedAutoload = false;

    public static ArrayList<Categories.Category> BlockedCategories = new ArrayList<>();
    public static Boolean isNewAppsBlocking = false;
    public static Boolean isNewGamesBlocking = false;

    public static Boolean isProtectTooltipShowed = false;
    public static Boolean isWalkThroughStartActivity = false;
    public static Boolean isWalkThroughAppsActivity = false;
    public static Boolean isIgnoreBatterySafeMode = false;

//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="#load options">
    public static void LoadOptions(Context ctx) {
        // A missing file comes back as "", which leaves every field at its current value.
        String optionsString = getStorageText(OptionsFile, ctx);
        if (optionsString.equals("")){
            return;
        }

        // Each key is optional, so a setting absent from the file keeps the field's default. A
        // value of the wrong type throws and ends the whole block at that key: earlier fields stay
        // loaded and later ones stay untouched.
        try {
            JSONObject options = new JSONObject(optionsString);

            if (options.has("email")) {
                Email = options.getString("email");
            }

            if (options.has("password")) {
                Password = options.getString("password");
            }

            if (options.has("deviceid")) {
                DeviceId = options.getString("deviceid");
            }

            if (options.has("trialstarttime")) {
                TrialStartTime = options.getInt("trialstarttime");
            }

            if (options.has("isworking")) {
                isWorking = options.getBoolean("isworking");
            }

            if (options.has("ispassword")) {
                isPassword = options.getBoolean("ispassword");
            }

            if (options.has("isignorebatterysafemode")) {
                isIgnoreBatterySafeMode = options.getBoolean("isignorebatterysafemode");
            }

            if (options.has("isuprotected")) {
                isUProtected = options.getBoolean("isuprotected");
            }

            if (options.has("isboostedautoload")) {
                isBoostedAutoload = options.getBoolean("isboostedautoload");
            }

            if (options.has("isnewappsblocking")) {
                isNewAppsBlocking = options.getBoolean("isnewappsblocking");
            }

            if (options.has("isnewgamesblocking")) {
                isNewGamesBlocking = options.getBoolean("isnewgamesblocking");
            }

            if (options.has("isconfbrowsersopened")) {
                isConfBrowsersOpened = options.getBoolean("isconfbrowsersopened");
            }

            if (options.has("ispaid")) {
                isPaid = options.getBoolean("ispaid");
            }

            if (options.has("isyoutubesafemode")) {
                isYoutubeSafeMode = options.getBoolean("isyoutubesafemode");
            }

            if (options.has("isprotecttooltipshowed")) {
                isProtectTooltipShowed = options.getBoolean("isprotecttooltipshowed");
            }

            if (options.has("iswalkthroughstartactivity")) {
                isWalkThroughStartActivity = options.getBoolean("iswalkthroughstartactivity");
            }

            if (options.has("iswalkthroughappsactivity")) {
                isWalkThroughAppsActivity = options.getBoolean("iswalkthroughappsactivity");
            }

            // Each list is replaced as a whole only when its key is present; otherwise the list
            // already in memory is kept.
            if (options.has("gooddomains")) {
                GoodDomains = DomainsFromJson(options.getJSONArray("gooddomains"));
            }

            if (options.has("baddomains")) {
                BadDomains = DomainsFromJson(options.getJSONArray("baddomains"));
            }

            if (options.has("appscategories")) {
                BlockedCategories = AppsCategoriesFromJson(options.getJSONArray("appscategories"));
            }

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="#apps categories">
    private static ArrayList<Categories.Category> AppsCategoriesFromJson(JSONArray appscategories) {

        ArrayList<Categories.Category> appscategoriesList = new ArrayList<>();

        // Items that are not JSON objects are skipped rather than treated as errors.
        for (Object domObj : Utils.convert(appscategories)) {
            if (!(domObj instanceof JSONObject))
                continue;

            // An entry without "name", "key" or "isgame" ends parsing there, so the categories
            // before it are returned and those after it are lost.
            try {
                JSONObject object = (JSONObject) domObj;

                appscategoriesList.add(new Categories.Category(
                        object.getString("name"),
                        object.getString("key"),
                        object.getBoolean("isgame")));

            } catch (JSONException e) {
                Log.i(Tag, e.toString());
                break;
            }
        }
        return appscategoriesList;
    }

    private static void AppsCategoriesToJson(Iterable<Categories.Category> iterable, Context ctx) {

        // Starts from the current options text so the other settings are written back alongside
        // the new "appscategories" array instead of being wiped.
        String text = getStorageText(OptionsFile, ctx);

        if (text.equals("")) {
            text = "{}";
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject options = new JSONObject(text);

            // Each category becomes an object with "name", "key" and "isgame", the same keys
            // AppsCategoriesFromJson reads.
            for (Categories.Category cat : iterable) {
                JSONObject object = new JSONObject("{}");

                object.put("name", cat.getName());
                object.put("key", cat.getKey());
                object.put("isgame", cat.isGame());

                jsonArray.put(object);
            }

            options.put("appscategories", jsonArray);
            writeStorageText(options.toString(), OptionsFile, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="#history">

    public static void deleteHistory(Context ctx) {
        // Writes an empty object rather than deleting the file, which leaves no "history" key, so
        // getHistory then returns an empty list.
        writeStorageText("{}", HistoryFile, ctx);
    }

    public static void addHistory(History history, Context ctx) {
        String options = getStorageText(HistoryFile, ctx);

        ArrayList<History> history_arr = new ArrayList<>();

        if (options.equals("")) {
            options = "{}";
        }

        try {
            JSONObject options_json = new JSONObject(options);

            if (options_json.has("history")) {
                history_arr = HistoryFromJson(options_json.getJSONArray("history"));
            }

            // Skips near-duplicates: if any stored entry has the same host and the new time minus
            // the stored time is under 60, nothing is written. For example, a stored visit at 1000
            // blocks a new one at 1030 (difference 30) but not one at 1070 (difference 70). A
            // negative difference also returns.
            for (History domain : history_arr) {
                if (domain.Host.equals(history.Host)) {
                    if (history.UnixTime - domain.UnixTime < 60) {
                        return;
                    }
                }
            }

            // Inserting at index 0 keeps the list newest first, which is why the trim below drops
            // the oldest entries.
            history_arr.add(0, history);

            //delete last elements
            if (history_arr.size() > 150) {
                // With 151 entries after the insert, subList(0, 150) keeps the 150 newest and
                // drops the last. The copy into a new list is needed because subList is only a
                // view of the old one.
                ArrayList<History> history_arr_new = new ArrayList<History>(history_arr.subList(0, 150));
                history_arr = history_arr_new;
            }

            // The whole list is written out again every time, using the same four keys
            // HistoryFromJson reads back.
            JSONArray jsonArray = new JSONArray();

            for (History history_new : history_arr) {
                JSONObject object = new JSONObject("{}");
                object.put("url", history_new.Url);
                object.put("host", history_new.Host);
                object.put("title", history_new.Title);
                object.put("time", history_new.UnixTime);
                jsonArray.put(object);
            }

            options_json.put("history", jsonArray);
            writeStorageText(options_json.toString(), HistoryFile, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }

    /**
     * Returns an empty list, never null, when the file is missing, has no "history" key or cannot
     * be parsed.
     */
    public static ArrayList<History> getHistory(Context ctx) {
        String historyString = getStorageText(HistoryFile, ctx);
        if (historyString.equals("")){
            return new ArrayList<>();
        }

        try {
            JSONObject history = new JSONObject(historyString);
            if (history.has("history")) {
                return HistoryFromJson(history.getJSONArray("history"));
            }
        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }

        return new ArrayList<>();
    }

    private static ArrayList<History> HistoryFromJson(JSONArray jsonArray_his) {

        ArrayList<History> frArrayList = new ArrayList<>();

        for (Object domObj : Utils.convert(jsonArray_his)) {
            if (!(domObj instanceof JSONObject))
                continue;

            try {
                JSONObject object = (JSONObject) domObj;
                // "time" is read with getInt, so it must fit in an int. The first entry with a
                // missing key or a bad type ends the loop, and only the entries before it are
                // returned.
                frArrayList.add(new History(
                        object.getString("url"),
                        object.getString("host"),
                        object.getString("title"),
                        object.getInt("time")
                ));

            } catch (JSONException e) {
                Log.i(Tag, e.toString());
                break;
            }
        }
        return frArrayList;
    }

//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="#set options">
    public static void setApps(ArrayList<App> apps, Context ctx) {
        // The field takes the caller's list object itself, so later changes to that list show
        // through BlockedApps. The file does not see them until setApps runs again.
        BlockedApps = apps;
        AppsToJson(apps, ctx);
    }

    /**
     * Every setter below follows the same order: assign the static field first, then save it
     * through one of the Write helpers, so the field changes even if the file write fails.
     */
    public static void setEmail(String email, Context ctx) {
        Email = email;
        WriteString("email", email, OptionsFile, ctx);
    }

    public static void setPassword(String password, Context ctx){
        Password = password;
        WriteString("password", password, OptionsFile, ctx);
    }

    public static void setDeviceId(String devid, Context ctx) {
        DeviceId = devid;
        WriteString("deviceid", devid, OptionsFile, ctx);
    }

    public static void setTrialStartTime(int trialstarttime, Context ctx){
        TrialStartTime = trialstarttime;
        WriteInt("trialstarttime", trialstarttime, OptionsFile, ctx);
    }

    public static void setIsWalkThroughStartActivity(Boolean iswalkthroughstartactivity, Context ctx) {
        isWalkThroughStartActivity = iswalkthroughstartactivity;
        WriteBoolean("iswalkthroughstartactivity", iswalkthroughstartactivity, OptionsFile, ctx);
    }

    public static void setIsWalkThroughAppsActivity(Boolean iswalkthroughappsactivity, Context ctx) {
        isWalkThroughAppsActivity = iswalkthroughappsactivity;
        WriteBoolean("iswalkthroughappsactivity", iswalkthroughappsactivity, OptionsFile, ctx);
    }

    public static void setIsPaid(Boolean ispaid, Context ctx){
        isPaid = ispaid;
        WriteBoolean("ispaid", ispaid, OptionsFile, ctx);
    }

    public static void setIsYoutubeSafeMode(Boolean isyoutubesafemode, Context ctx) {
        isYoutubeSafeMode = isyoutubesafemode;
        WriteBoolean("isyoutubesafemode", isyoutubesafemode, OptionsFile, ctx);
    }

    public static void setIsBoostedAutoload(Boolean isboostedautoload, Context ctx) {
        isBoostedAutoload = isboostedautoload;
        WriteBoolean("isboostedautoload", isboostedautoload, OptionsFile, ctx);
    }

    /**
     * Returns true only when the stored flag is on and the accessibility service is enabled. When
     * the service is off, the stored flag itself is left unchanged.
     */
    public static Boolean isBoostedAutoload(Context ctx) {
        if (isBoostedAutoload){
            if (!AccessibilityServiceHelper.isAccessibilityServiceEnabled(ctx)) {
                return false;
            }
        }

        return isBoostedAutoload;
    }

    public static void setIsProtectTooltipShowed(Boolean isprotecttooltipshowed, Context ctx) {
        isProtectTooltipShowed = isprotecttooltipshowed;
        WriteBoolean("isprotecttooltipshowed", isProtectTooltipShowed, OptionsFile, ctx);
    }

    /**
     * Returns true only when both isWorking and isPaid hold. When isPaid is false it also calls
     * setIsWorking(false), which rewrites the options file on every such call. A later switch to
     * paid therefore still reports false until isWorking is set again.
     */
    public static boolean isWorking(Context ctx) {

        if (!isPaid){
            setIsWorking(false, ctx);
        }

        if (isWorking && isPaid){
            return true;
        }else{
            return false;
        }
    }

    public static void setIsConfBrowsersOpened(Boolean isconfbrowsersopened, Context ctx) {
        isConfBrowsersOpened = isconfbrowsersopened;
        WriteBoolean("isconfbrowsersopened", isConfBrowsersOpened, OptionsFile, ctx);
    }

    public static void setIsIgnoreBatterySafeMode(Boolean isignorebatterysafemode, Context ctx) {
        isIgnoreBatterySafeMode = isignorebatterysafemode;
        WriteBoolean("isignorebatterysafemode", isIgnoreBatterySafeMode, OptionsFile, ctx);
    }

    public static void setIsWorking(Boolean isworking, Context ctx){
        isWorking = isworking;
        WriteBoolean("isworking", isworking, OptionsFile, ctx);
    }

    public static void setIsPassword(Boolean ispassword, Context ctx){
        isPassword = ispassword;
        WriteBoolean("ispassword", ispassword, OptionsFile, ctx);
    }

    public static void setIsUProtected(Boolean isuprotected, Context ctx){
        isUProtected = isuprotected;
        WriteBoolean("isuprotected", isuprotected, OptionsFile, ctx);
    }

    public static void setIsNewAppsBlocking(Boolean isnewappsblocking, Context ctx) {
        isNewAppsBlocking = isnewappsblocking;
        WriteBoolean("isnewappsblocking", isnewappsblocking, OptionsFile, ctx);
    }

    public static void setIsNewGamesBlocking(Boolean isnewgamesblocking, Context ctx) {
        isNewGamesBlocking = isnewgamesblocking;
        WriteBoolean("isnewgamesblocking", isnewgamesblocking, OptionsFile, ctx);
    }

    public static void setAppsCategories(ArrayList<Categories.Category> apps, Context ctx) {
        BlockedCategories = apps;
        AppsCategoriesToJson(apps, ctx);
    }

    /**
     * Reads the file, changes one key and writes the file back: the existing JSON object is
     * parsed, the key is replaced or added, and the whole object is written out. If the file holds
     * invalid JSON, the exception is logged and nothing is written. WriteString and WriteInt below
     * do the same for their types.
     */
    private static void WriteBoolean(String key, Boolean b, String file, Context ctx) {
        String options = getStorageText(file, ctx);
        if (options.equals("")){
            options = "{}";
        }

        try {
            JSONObject options_json = new JSONObject(options);
            options_json.put(key, b);
            writeStorageText(options_json.toString(), file, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }

    /**
     * Only the file is written; BadDomains keeps its old contents until LoadOptions runs.
     * setGoodDomains below behaves the same way for GoodDomains.
     */
    public static void setBadDomains(Iterable<Domain> domains, Context ctx) {
        DomainsToJson("baddomains", domains, ctx);
    }

    public static void setGoodDomains(Iterable<Domain> domains, Context ctx) {
        DomainsToJson("gooddomains", domains, ctx);
    }

    private static void WriteString(String key, String str, String file, Context ctx) {
        String options = getStorageText(file, ctx);
        if (options.equals("")){
            options = "{}";
        }

        try {
            JSONObject options_json = new JSONObject(options);
            options_json.put(key, str);
            writeStorageText(options_json.toString(), file, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }

    private static void WriteInt(String key, int i, String file, Context ctx) {
        String options = getStorageText(file, ctx);
        if (options.equals("")){
            options = "{}";
        }

        try {
            JSONObject options_json = new JSONObject(options);
            options_json.put(key, i);
            writeStorageText(options_json.toString(), file, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }

    //эта функция будет принимать название файла и текст для записи
    private static void writeStorageText(String text, String cFname, Context context) {
        File direct;
        File storeDir;
        String fileName = cFname;

        //при этом получаем полный путь к папке с файлом
        direct = new File(context.getFilesDir().toString());

        //если папка с таким путем не существует
        if (!direct.exists()) {

            //система создает папку по указанному пути
            direct.mkdir();

        }
        // FileWriter opens the file in overwrite mode, so each call replaces the whole file. Any
        // exception is printed and swallowed, and the caller cannot tell that the write failed.
        try {

            //в нужной папке создаем файл по указанному имени
            storeDir = new File(direct, fileName);
            // получаем поток для записи
            try (FileWriter writer = new FileWriter(storeDir)) {
                //записываем строку в файл
                writer.write(text);
                writer.flush();
            }

        } catch (Exception e) {
            //обработка исключения
            e.printStackTrace();
        }


    }

    //просто функция - подсказка
    public static void getAllDir(Context context) {
        // Logs the path of every file in the files directory. A missing directory gives a null
        // array, which the check below skips.
        String path = context.getFilesDir().toString();

        File directory = new File(path);
        File[] files = directory.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Log.i(Tag, files[i].getPath());
            }
        }
    }

    //функция чтения из файла
    public static String getStorageText(String cFname, Context ctx) {
        //путь к файлу
        String path = ctx.getFilesDir() + "/" + cFname;
        File path_file = new File(path);


        // A missing file is reported as "", the value every caller checks before falling back to
        // defaults or "{}".
        if (!path_file.exists())
            return "";


        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(path_file))) {
            String sCurrentLine;
            // readLine strips line breaks and each line gets '\n' back, so non-empty content
            // always ends with a newline. JSON parsing ignores this trailing whitespace.
            while ((sCurrentLine = br.readLine()) != null) {
                sb.append(sCurrentLine).append('\n');
            }

            br.close();

        } catch (IOException e) {

        }

        // An IOException while reading is ignored, so whatever was read before it is returned.
        return sb.toString();

    }

    private static ArrayList<Domain> DomainsFromJson(JSONArray jsonArray) {

        ArrayList<Domain> frArrayList = new ArrayList<>();

        for (Object domObj : Utils.convert(jsonArray)) {
            if (!(domObj instanceof JSONObject))
                continue;

            try {
                JSONObject object = (JSONObject) domObj;

                // Each domain needs "url" and an int "time". The first entry without them stops
                // parsing, and later entries are dropped.
                frArrayList.add(new Domain(object.getString("url"), object.getInt("time")));
            } catch (JSONException e) {
                Log.i(Tag, e.toString());
                break;
            }
        }
        return frArrayList;
    }

    private static void DomainsToJson(String key, Iterable<Domain> domains, Context ctx) {

        // Same merge as AppsCategoriesToJson: only the given key ("baddomains" or "gooddomains")
        // is replaced, and all other settings are written back unchanged.
        String options = getStorageText(OptionsFile, ctx);

        if (options.equals("")) {
            options = "{}";
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject options_json = new JSONObject(options);

            for (Domain domain : domains) {
                JSONObject object = new JSONObject("{}");
                object.put("url", domain.mUrl);
                object.put("time", domain.unixTime);
                jsonArray.put(object);
            }

            options_json.put(key, jsonArray);

            writeStorageText(options_json.toString(), OptionsFile, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="#apps blocking">

    public static ArrayList<App> getApps(Context ctx) {
        // A missing file returns a new empty list without touching BlockedApps. A file with no
        // "apps" key or with invalid JSON returns whatever BlockedApps already holds.
        String appsString = getStorageText(AppsFile, ctx);
        if (appsString.equals("")){
            return new ArrayList<>();
        }

        try {
            JSONObject options = new JSONObject(appsString);
            if (options.has("apps")) {
                // Both updates the shared field and returns it, so callers get the same list
                // object that other code reads.
                BlockedApps = AppsFromJson(options.getJSONArray("apps"));
            }

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }

        return BlockedApps;

    }

    private static ArrayList<App> AppsFromJson(JSONArray apps) {

        ArrayList<App> appsList = new ArrayList<>();

        for (Object domObj : Utils.convert(apps)) {
            if (!(domObj instanceof JSONObject))
                continue;

            try {
                JSONObject object = (JSONObject) domObj;

                // Each app is stored as an object with an "app" key; an entry without it ends
                // parsing at that point.
                appsList.add(new App(
                        object.getString("app")
                ));
            } catch (JSONException e) {
                Log.i(Tag, e.toString());
                break;
            }
        }
        return appsList;
    }

    private static void AppsToJson(ArrayList<App> iterable, Context ctx) {
        // Reads Apps.data, not the options file, so only the "apps" key of that file is replaced
        // and any other keys in it are kept.
        String text = getStorageText(AppsFile, ctx);

        if (text.equals("")) {
            text = "{}";
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject options = new JSONObject(text);

            for (App src : iterable) {
                JSONObject object = new JSONObject("{}");

                object.put("app", src.getApp());
                jsonArray.put(object);
            }

            options.put("apps", jsonArray);

            writeStorageText(options.toString(), AppsFile, ctx);

        } catch (JSONException e) {
            Log.i(Tag, e.toString());
        }
    }
//</editor-fold>
}
