/*
 * Runs a device check followed by a two-way data sync and writes the outcome into local stores.
 * sync() loads the news feed and resolves the device status on the calling thread, which sets
 * syncState and errorMessage. startSync then reads settings, counts, apps, groups and personal
 * data on a background thread, writes the apps and groups lists back through writeApp and
 * writeGroup, and posts everything to notifyResult on the UI thread. notifyResult checks server
 * counts against the store, then either replaces local data or restarts with a full sync, and
 * reports through one SyncListener callback when a listener is set and no restart happens. The
 * order methods and applyPasswordScope renumber or reassign records, sending changes to the server
 * before saving them locally.
 */
package app.sync;

import android.app.Activity;
import android.os.Process;

import app.AppConfig;
import app.store.AppRecord;
import app.store.AppRepository;
import app.store.AppSummary;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.PersonalInfo;
import app.store.PersonalStore;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncController {
    private final Activity  activity    ;
    private final SyncListener listener;
    private final SettingStore         settings;
    private final AppRepository appStore;
    private final GroupDao      groupStore;
    private final PersonalStore personalStore;
    private final ApiClient     serverApi;
    private final NewsFeed newsFeed;
    private final ImageCache imageCache;
    /**
     * Static, so messages queued by one controller stay visible to every instance until polled
     * or cleared; access is synchronized on the class, since the sync thread adds to it.
     */
    private static final ArrayList<String> pendingMessages = new ArrayList<>();

    /**
     * Reset by resolveDeviceState before each run and read by the background thread, so it decides
     * whether startSync talks to the server at all.
     */
    private SyncState syncState = SyncState.Success;
    /**
     * Holds the latest device-status, pattern-key or data-version message; the data-version
     * warning lands here without stopping the sync.
     */
    private String    errorMessage;

    /**
     * Only Success lets startSync read from the server; the other states come from
     * resolveDeviceState and map to listener callbacks in notifyResult.
     */
    private enum SyncState {
        Success, Warning, DiffOsId, AppReset
    }
    /**
     * Chosen by parsePasswordScope from a group identifier; it decides which column updateAppOrder
     * renumbers and which field applyPasswordScope changes.
     */
    private enum PasswordScope {
        PasswordForAll, PasswordForFavorite, PasswordForDefaultGroup, PasswordInGroup, Max
    }

    /**
     * notifyResult calls these on the UI thread; onSyncFinished is instead called by sync() on its
     * own thread right after the background work is started, so it comes before the sync result.
     */
    public interface SyncListener {
        void onDiffOsId();
        void onAppReset();
        void onWarning();
        void onError(String message);
        void onSyncFinished();
    }

    /**
     * Every store and client is built from the same Activity, which also supplies string resources
     * and the UI thread for results.
     */
    public SyncController(Activity activity, SyncListener listener) {
        this.activity    = activity;
        this.listener    = listener;
        this.settings    = new SettingStore(activity);
        this.appStore    = new AppRepository(activity);
        this.groupStore  = new GroupDao(activity);
        this.personalStore = new PersonalStore(activity);
        this.serverApi   = new ApiClient(activity);
        this.newsFeed    = new NewsFeed(activity, null);
        this.imageCache  = new ImageCache(activity);
    }

    // --- Pending Queue ---

    public static synchronized void clearPending() {
        pendingMessages.clear();
    }

    /**
     * Returns messages in the order they were queued, or null once the queue is empty.
     */
    public static synchronized String pollPendingMessage() {
        if (!pendingMessages.isEmpty()) {
            String message = pendingMessages.get(0);
            pendingMessages.remove(0);
            return message;
        }
        return null;
    }

    // --- Core Sync Flow ---

    public void sync() {
        // A null return means the feed loaded; only then is its latest date compared with the
        // stored news sync mark.
        String feedError = newsFeed.loadSync();
        if (feedError == null)
            checkTimestamp(newsFeed.getLatestDate());

        // Must run before startSync, since it resets syncState and errorMessage, which the
        // background thread checks.
        String preError = resolveDeviceState();
        startSync(preError);

        // Fires as soon as the thread has been started, before notifyResult reports the result.
        if (listener != null)
            listener.onSyncFinished();
    }

    private void startSync(final String deviceError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps this thread from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                String error    = deviceError;
                long appCount   = 0;
                long groupCount = 0;

                ArrayList<AppRecord>   apps   = new ArrayList<AppRecord>();
                ArrayList<GroupEntry>  groups = new ArrayList<GroupEntry>();
                ArrayList<AppRecord>   appList;
                ArrayList<GroupEntry>  groupList;
                PersonalInfo  personal;
                JSONObject settingsObj = null;
                // Stays "-1" when the server reports no timestamp; updateLastSync stores "-1", and
                // notifyResult later reads a stored "-1" as a finished full-sync request.
                String        logTime  = "-1";

                // A device error or any state other than Success skips every server read and only
                // forwards the state to notifyResult.
                if (error == null && syncState == SyncState.Success) {
                    String lastSync = settings.getLastSync();
                    String apiError  = serverApi.syncData(lastSync);
                    // syncData's error is held back until the user data has been read.
                    settingsObj = serverApi.readUserData();

                    if (apiError == null) {
                        // A pattern-key failure becomes the sync error; a version mismatch only
                        // sets errorMessage and the sync carries on.
                        apiError = checkPatternKey(settingsObj);
                        if (apiError != null) errorMessage = apiError;
                        else errorMessage = checkDataVersion(settingsObj);
                    }

                    if (apiError == null) {
                        JSONObject dataInfo = serverApi.readData();
                        if (dataInfo != null) {
                            String ts = (String) JsonUtil.getValue(dataInfo, "timestamp");
                            logTime = (ts != null && !ts.isEmpty()) ? ts : "-1";

                            String ac = (String) JsonUtil.getValue(dataInfo, "appscount");
                            // Missing counts default to 0; a non-numeric count makes
                            // Long.parseLong throw on this thread.
                            appCount = (ac != null && !ac.isEmpty()) ? Long.parseLong(ac) : 0;

                            String gc = (String) JsonUtil.getValue(dataInfo, "groupscount");
                            groupCount = (gc != null && !gc.isEmpty()) ? Long.parseLong(gc) : 0;
                        }

                        // The empty apps and groups lists are handed to the readers; whatever they
                        // hold afterwards is what firstErrorFromApps and firstErrorFromGroups
                        // write back.
                        appList = serverApi.readApps(apps);
                        groupList = serverApi.readGroups(groups);
                        personal = serverApi.readPersonal();

                        ArrayList<String> messages = serverApi.readMessages();
                        if (!messages.isEmpty())
                            synchronized (SyncController.class) { pendingMessages.addAll(messages); }

                        // Runs before the list reaches notifyResult, so the cleared notice dates
                        // and service codes are saved with the apps.
                        applyNoticeDates(appList);
                    } else {
                        appList  = null;
                        groupList = null;
                        personal = null;
                    }

                    // Writes happen only after all reads succeeded; the first failing write
                    // becomes the sync error, groups are then skipped.
                    if (apiError == null) apiError = firstErrorFromApps(apps);
                    if (apiError == null) apiError = firstErrorFromGroups(groups);
                    error = apiError;
                    // appList is null after a read error, and syncIcons then does nothing.
                    syncIcons(appList);
                } else {
                    appList  = null;
                    groupList = null;
                    personal = null;
                }

                // Called on every path, error or not, so the UI thread always receives a result
                // for this run.
                notifyResult(error, syncState, logTime, settingsObj, appCount, appList, groupCount, groupList, personal);
            }
        }).start();
    }

    // --- Error Resolution ---

    private String resolveDeviceState() {
        // Decides the device state and registers the device, returning any server error and
        // setting syncState and errorMessage as side effects. A missing id gets a fresh hash and
        // counts as success; a known id is looked up and the status the server reports drives the
        // branches below. Example: status "devicelock" with a stored lock count of "2" stores "7"
        // and yields Warning.
        String     deviceId  = settings.getDeviceId();
        String     error     = null;
        String     deviceCmd = null;
        String     status    = "success";

        errorMessage      = null;
        SyncState baseState = SyncState.Success;
        syncState = baseState;

        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = PassClipUtils.generateUuidHash();
            deviceCmd = "success";
        } else {
            error     = serverApi.readDevice(deviceId);
            deviceCmd = (error == null) ? serverApi.getDeviceStatus() : null;
        }

        // Registration runs for new devices and for every known status except diffosid; the new id
        // is stored only when registration succeeded and no id was saved in the meantime.
        if (error == null && deviceCmd != null && !deviceCmd.equals("diffosid")) {
            error = serverApi.registerDevice(deviceId);

            String latestId = settings.getDeviceId();
            if (error == null && (latestId == null || latestId.isEmpty()))
                settings.setDeviceId(deviceId);
        }

        // When readDevice failed, deviceCmd stays null and status stays success, so the returned
        // error alone stops the sync.
        if (deviceCmd != null)
            status = deviceCmd;

        if (!status.equals("success")) {
            if (status.equals("diffosid")) {
                errorMessage = activity.getString(R.string.LS_CNE_Device_DiffOsId);
                syncState = SyncState.DiffOsId;
            } else if (status.equals("devicelock")) {
                // getLockCount must hold a decimal integer or parseInt throws; each lock or
                // erasure adds 5 to it.
                int lockCount = Integer.parseInt(settings.getLockCount()) + 5;
                settings.setLockCount(String.valueOf(lockCount));
                errorMessage = activity.getString(R.string.LS_CNE_Device_Lock);
                syncState = SyncState.Warning;
            } else if (status.equals("dataerasure")) {
                int lockCount = Integer.parseInt(settings.getLockCount()) + 5;
                settings.setLockCount(String.valueOf(lockCount));
                // The pending messages and all local apps, groups and personal data are wiped
                // before the warning is shown.
                clearPending();
                appStore.deleteAll();
                groupStore.deleteAll();
                personalStore.clear();
                errorMessage = activity.getString(R.string.LS_CNE_Device_DataErasure);
                syncState = SyncState.Warning;
            } else if (status.equals("appreset")) {
                serverApi.deleteDevice(deviceId);
                settings.clear();
                errorMessage = activity.getString(R.string.LS_CNE_Device_AppReset);
                syncState = SyncState.AppReset;
            } else {
                errorMessage = null;
                syncState = baseState;
            }
        } else {
            errorMessage = null;
            syncState = baseState;
        }

        return error;
    }

    private String checkPatternKey(JSONObject data) {
        // The stored AES key must decrypt the server's pattern into exactly four comma-separated
        // parts, such as "a,b,c,d"; anything else, including a null decrypt, gives the key error.
        // Without a settings object nothing is checked and null comes back.
        String error = null;
        if (data != null) {
            String aesKey   = settings.getAesKey();
            String pattern  = CryptoUtil.decryptWithKey(data.optString("pattern", null), aesKey);
            error = activity.getString(R.string.LS_CNE_AESKeyError);
            if (pattern != null && pattern.split(",").length == 4)
                error = null;
        }
        return error;
    }

    private String checkDataVersion(JSONObject data) {
        // Compares the first three numeric parts of the local version with the server's
        // data_version, both split on dots and dashes; null means the local version is at least as
        // new. Example: local 2.3.1 against 2.4.0 stops at index 1 with 3 < 4 and returns the
        // warning, while 2.3.1 against 2.3.1 returns null at index 2. The local version must have
        // three numeric parts; a data version with fewer, or none, gives the warning.
        String error = null;
        if (data != null) {
            String[] local = AppConfig.AppMode.version.split("[.-]");
            String dv    = data.optString("data_version", null);
            String[] dataVersion = (dv != null) ? dv.split("[.-]") : null;
            error = activity.getString(R.string.LS_CNE_VersionWarning);

            if (dataVersion != null && dataVersion.length >= 3) {
                for (int i = 0; i < 3; i++) {
                    int ia = Integer.parseInt(local[i]);
                    int ib = Integer.parseInt(dataVersion[i]);
                    // The local version is newer than or equal to the data version
                    if (ia > ib || (ia == ib && i == 2))
                        return null;
                    // Equal parts move on to the next index; the first unequal part that is lower
                    // locally ends the loop with the warning.
                    if (ia != ib)
                        break;
                }
            }
        }
        return error;
    }

    private String firstErrorFromApps(ArrayList<AppRecord> apps) {
        // Writes apps one by one and stops at the first failure; records written before it stay
        // written. A null or empty list gives null.
        String error = null;
        if (apps != null && !apps.isEmpty()) {
            for (AppRecord app : apps) {
                error = serverApi.writeApp(app);
                if (error != null) break;
            }
        }
        return error;
    }

    private String firstErrorFromGroups(ArrayList<GroupEntry> groups) {
        // Same stop-at-first-failure rule as for apps.
        String error = null;
        if (groups != null && !groups.isEmpty()) {
            for (GroupEntry group : groups) {
                error = serverApi.writeGroup(group);
                if (error != null) break;
            }
        }
        return error;
    }

    // --- Persistence ---

    private void notifyResult(final String error, final SyncState state,
                              final String timestamp, final JSONObject settingsObj,
                              final long appCount, final ArrayList<AppRecord> apps,
                              final long groupCount, final ArrayList<GroupEntry> groups,
                              final PersonalInfo personal) {
        // Applies the result on the UI thread: local stores are replaced, the last-sync mark is
        // advanced and the listener is told. Store writes happen only on a clean Success whose
        // server counts match. A count mismatch either restarts with a full sync or, if this run
        // already was one, reports the data-sync warning.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = error;
                // A stored last sync of "-1" means this run already was the full sync that an
                // earlier mismatch asked for.
                boolean wantRefresh = settings.getLastSync().equals("-1");
                boolean restartSync = false;
                boolean isWarning = false;

                if (error == null && state == SyncState.Success) {
                    isWarning = appCountChanged(appCount, apps) || groupCountChanged(groupCount, groups);
                    // On a mismatch "-1" is stored so the restarted run fetches everything;
                    // otherwise the server timestamp becomes the new mark.
                    if (isWarning) updateLastSync("-1");
                    else updateLastSync(timestamp);

                    // Settings are applied even when the counts disagree.
                    applySyncSettings(settingsObj);

                    if (!isWarning) {
                        // When the server sent as many apps as it counts, the whole table is
                        // replaced; otherwise only the received apps are deleted and saved again.
                        // Example: count 10 with 10 received wipes the table, while 3 received
                        // replaces just those 3.
                        if (appCount == apps.size()) appStore.deleteAll();
                        else appStore.deleteMany(apps);
                        if (!appStore.saveAll(apps)) message = activity.getString(R.string.LS_CMN_ParameterError);
                        // Apps with an empty name are removed after the save.
                        deleteUnnamedApps(apps);
                        // All stored apps are renumbered in the order searchByName returns, and
                        // changed indexes go to the server.
                        updateAppOrder(appStore.searchByName(null), "All");

                        // Same full-or-partial replacement rule as for apps.
                        if (groupCount == groups.size()) groupStore.deleteAll();
                        else groupStore.deleteGroups(groups);
                        if (!groupStore.saveAll(groups)) message = activity.getString(R.string.LS_CMN_ParameterError);
                        updateGroupOrder(groupStore.findAll());

                        // Personal data is saved only when the server returned it; otherwise the
                        // stored record is left untouched.
                        if (personal != null && !personalStore.save(personal)) message = activity.getString(R.string.LS_CMN_ParameterError);
                    }
                }

                // Counts disagree with the server: run a full sync, or warn if this already was one
                if (isWarning) {
                    if (wantRefresh) message = activity.getString(R.string.LS_CNE_DataSyncWarning);
                    else restartSync = true;
                }

                // A restart skips every listener callback; the next run reports instead.
                if (restartSync) {
                    startSync(null);
                } else if (listener != null) {
                    // Warning and a Success without message both end in onWarning; DiffOsId and
                    // AppReset return after their own callback; a Success carrying a message
                    // reports it through onError.
                    switch (state) {
                        case Warning:
                            break;
                        case DiffOsId:
                            listener.onDiffOsId();
                            return;
                        case AppReset:
                            listener.onAppReset();
                            return;
                        default:
                            if (message == null)
                                break;
                            listener.onError(message);
                            return;
                    }
                    listener.onWarning();
                }
            }
        });
    }

    private void deleteUnnamedApps(ArrayList<AppRecord> list) {
        for (AppRecord app : list) {
            // app.name must be non-null; each empty-named app is removed through
            // AppRecord.deleteApp.
            if (app.name.isEmpty()) AppRecord.deleteApp(activity, app);
        }
    }

    private boolean appCountChanged(long apiAppsCount, ArrayList<AppRecord> list) {
        // Checks whether the store, after adding the received apps it lacks, would hold the
        // server's count; a full set, where the server count equals the received count, is
        // accepted at once. Example: server 12, 2 received, 10 stored and 1 of them new gives 11,
        // a mismatch; both new gives 12, no mismatch.
        long count = (list != null) ? list.size() : 0;
        if (apiAppsCount != count) {
            long appsCount    = appStore.count();
            long increments = 0;
            if (count > 0) {
                for (AppRecord app : list) {
                    if (!appStore.exists(app.appId)) increments++;
                }
            }
            if (appsCount + increments != apiAppsCount) return true;
        }
        return false;
    }

    private boolean groupCountChanged(long apiGroupCount, ArrayList<GroupEntry> groups) {
        // Same check for groups, with stored groups matched by identify.
        long count = (groups != null) ? groups.size() : 0;
        if (apiGroupCount != count) {
            long groupsCount  = groupStore.count();
            long increments = 0;
            if (count > 0) {
                for (GroupEntry group : groups) {
                    if (!groupStore.exists(group.identify)) increments++;
                }
            }
            if (groupsCount + increments != apiGroupCount) return true;
        }
        return false;
    }

    private void updateLastSync(String logTime) {
        // Null, empty and "0" timestamps leave the stored mark unchanged; "-1" is stored like any
        // other value.
        if (logTime != null && !logTime.isEmpty() && !logTime.equals("0"))
            settings.setLastSync(logTime);
    }

    private void checkTimestamp(String ts) {
        // Resets the news sync mark to "0" when the feed holds something newer. Example: stored
        // 100 and latest 150 store "0"; a stored 0 is left alone. Both values must be numeric.
        if (ts != null && !ts.isEmpty()) {
            long   ti = Long.parseLong(ts);
            long newsTi = Long.parseLong(settings.getNewsSync());
            if (newsTi != 0 && ti > newsTi)
                settings.setNewsSync("0");
        }
    }

    private void applySyncSettings(JSONObject data) {
        // Copies the server's user settings into local storage, decrypting restorekey, pattern and
        // sorttable with the stored AES key.
        if (data != null) {
            String aesKey    = settings.getAesKey();
            String regslot   = data.optString("regslot", null);
            String restorekey       = data.optString("restorekey", null);
            String pattern      = data.optString("pattern", null);
            String sorttable      = data.optString("sorttable", null);
            String primaryMail   = data.optString("primarymail", null);
            String lockcount = data.optString("lockcount", null);
            String modified   = data.optString("modified", null);

            settings.setRegSlot(regslot);

            restorekey = CryptoUtil.decryptWithKey(restorekey, aesKey);
            settings.setRestoreKey(restorekey);

            pattern = CryptoUtil.decryptWithKey(pattern, aesKey);
            settings.setPattern(pattern);

            sorttable = CryptoUtil.decryptWithKey(sorttable, aesKey);
            // A sort table that is missing or empty after decryption is rebuilt from the decrypted
            // pattern.
            if (sorttable == null || sorttable.isEmpty())
                sorttable = PassClipUtils.shuffledNumberList(pattern);
            settings.setSortTable(sorttable);

            // data must carry primarymail here; only the first entry of a semicolon-separated list
            // is kept, so "a;b" stores "a".
            primaryMail = primaryMail.split(";")[0];
            settings.setEmail(primaryMail);

            if (lockcount == null || lockcount.isEmpty())
                lockcount = "0";

            int sLock = Integer.parseInt(lockcount);
            int wLock = Integer.parseInt(settings.getLockCount());
            // The lock count only grows: server 3 against local 5 keeps 5, while server 8 replaces
            // it.
            if (sLock > wLock)
                settings.setLockCount(lockcount);

            settings.setModified(modified);
        }
    }

    private String syncIcons(ArrayList<AppRecord> list) {
        // Collects the non-empty image URLs of the received apps, each app.image being non-null,
        // and hands them to the image cache in one call.
        String error = null;
        if (list != null && !list.isEmpty()) {
            ArrayList<String> imageUrls = new ArrayList<String>();
            for (AppRecord app : list) {
                if (!app.image.isEmpty())
                    imageUrls.add(app.image);
            }

            if (imageUrls.size() > 0)
                error = imageCache.fetchFirst(imageUrls);
        }
        return error;
    }

    // --- Order ---

    public String updateGroupOrder(ArrayList<GroupEntry> groups) {
        String         error     = null;
        ArrayList<GroupEntry> order     = new ArrayList<GroupEntry>();
        GroupEntry group;

        // Renumbers groups to their 1-based list position; i is incremented before the comparison,
        // so the first group expects 1. Example: gpindex values 1,3,2 leave the first group alone
        // and reload the other two from the store with 2 and 3.
        for (int i = 0; i < groups.size();) {
            group = groups.get(i++);
            if (group.gpindex != i) {
                group = groupStore.findById(group.identify);
                group.gpindex = i;
                order.add(group);
            }
        }

        if (order.size() > 0) {
            // The server is updated first and the store only once it accepted the new indexes, so
            // a rejected write leaves local order unchanged.
            error = serverApi.writeGroupIndex(order);
            if (error == null && !groupStore.saveAll(order))
                error = activity.getString(R.string.LS_CMN_ParameterError);
        }

        return error;
    }

    public String updateAppOrder(ArrayList<AppSummary> apps, String groupIdentify) {
        String           error  = null;
        ArrayList<AppRecord> list   = new ArrayList<AppRecord>();
        AppRecord        app;
        // Renumbers apps 1 to n in list order within one column: app_index for All,
        // app_option_favorite for Favorite and app_group_index for every group, the default one
        // included.
        PasswordScope ps    = parsePasswordScope(groupIdentify);
        String           column;

        switch (ps) {
            case PasswordForAll:
                column = "app_index";
                break;
            case PasswordForFavorite:
                column = "app_option_favorite";
                break;
            default:
                column = "app_group_index";
                break;
        }

        for (int i = 0; i < apps.size(); i++) {
            AppSummary summary = apps.get(i);
            // Only apps whose stored position differs are reloaded, updated and sent, so an
            // already ordered list causes no writes.
            if (summary.intColumn(column) != i + 1) {
                app = appStore.findById(summary.id);
                app.setField(column, String.valueOf(i + 1));
                list.add(app);
            }
        }

        if (list.size() > 0) {
            error = serverApi.indexApps(list);
            if (error == null && !appStore.saveAll(list))
                error = activity.getString(R.string.LS_CMN_ParameterError);
        }

        return error;
    }

    public String applyPasswordScope(ArrayList<AppSummary> apps, String groupIdentify) {
        String           error   = null;
        ArrayList<AppRecord> list    = new ArrayList<AppRecord>();
        AppSummary app;
        AppRecord            item;
        // Moves each listed app into the scope named by groupIdentify, collecting only the apps
        // that actually change, then sends them to the server before saving locally.
        PasswordScope ps = parsePasswordScope(groupIdentify);
        // The current time in seconds, truncated to int, serves both as the favorite marker and as
        // the new group index.
        int                  ts = (int) TimeUtil.nowSeconds();

        for (int i = 0; i < apps.size(); i++) {
            app = apps.get(i);
            item = appStore.findById(app.id);

            switch (ps) {
                case PasswordForAll:
                    // A favorite value of 0 means not a favorite; any other value marks one.
                    if (item.favorite != 0) {
                        item.favorite = 0;
                        list.add(item);
                    }
                    break;

                case PasswordForFavorite:
                    if (item.favorite == 0) {
                        item.favorite = ts;
                        list.add(item);
                    }
                    break;

                case PasswordForDefaultGroup:
                    // An empty groupIdentify places the app in the default group.
                    if (!item.groupIdentify.isEmpty()) {
                        item.groupIdentify = "";
                        item.groupIndex = ts;
                        list.add(item);
                    }
                    break;

                default:
                    if (!item.groupIdentify.equals(groupIdentify)) {
                        item.groupIdentify = groupIdentify;
                        item.groupIndex = ts;
                        list.add(item);
                    }
                    break;
            }
        }

        if (list.size() > 0) {
            error = serverApi.indexApps(list);
            if (error == null && !appStore.saveAll(list))
                error = activity.getString(R.string.LS_CMN_ParameterError);
        }

        return error;
    }

    private PasswordScope parsePasswordScope(String groupIdentify) {
        // null maps to All, "" and "Default" to the default group, "All" and "Favorite" to their
        // own scopes and any other value to a named group.
        PasswordScope ps = PasswordScope.PasswordForAll;

        if (groupIdentify != null) {
            if (groupIdentify.isEmpty() || groupIdentify.equals("Default"))
                ps = PasswordScope.PasswordForDefaultGroup;
            else if (groupIdentify.equals("All"))
                ps = PasswordScope.PasswordForAll;
            else if (groupIdentify.equals("Favorite"))
                ps = PasswordScope.PasswordForFavorite;
            else
                ps = PasswordScope.PasswordInGroup;
        }

        return ps;
    }

    private void applyNoticeDates(ArrayList<AppRecord> list) {
        // Enriches the received apps that carry a service id with server service data, matched by
        // app_service_id. A server notice_date later than the app's resets the app's noticeDate to
        // "0", as with 200 against 150; a missing date counts as 0 and never resets. Every matched
        // app gets the server's code.
        ArrayList<AppRecord> filter = new ArrayList<AppRecord>();
        if (list != null && !list.isEmpty()) {
            for (AppRecord app : list) {
                if (app.serviceId != null && !app.serviceId.isEmpty())
                    filter.add(app);
            }
        }

        if (!filter.isEmpty()) {
            String error = serverApi.readServices(filter);
            JSONArray arr   = serverApi.getServices();

            if (error == null && arr != null) {
                JSONObject service;
                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();

                for (int i = 0; i < arr.length(); i++) {
                    service = arr.optJSONObject(i);
                    // A later service with the same id replaces the earlier one in the map.
                    map.put(service.optString("app_service_id", null), service);
                }

                if (!map.isEmpty()) {
                    String ts, tc;
                    for (AppRecord app : filter) {
                        service = map.get(app.serviceId);
                        if (service != null) {
                            tc = service.optString("notice_date", null);
                            ts = (tc != null && !tc.isEmpty()) ? tc : "0";
                            // app.noticeDate must be numeric for this comparison.
                            if (Long.parseLong(ts) > Long.parseLong(app.noticeDate))
                                app.noticeDate = "0";
                            app.serviceCode = service.optString("code", null);
                        }
                    }
                }
            }
        }
    }

    public String getErrorMessage() {
        // The message left by the last resolveDeviceState run or by the pattern-key and version
        // checks.
        return errorMessage;
    }
}
