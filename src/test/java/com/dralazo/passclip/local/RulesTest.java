package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.AppConfig;
import app.store.AppKeyStore;
import app.store.AppRecord;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.PersonalInfo;
import app.store.PersonalStore;
import app.store.SettingStore;

import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PassClipUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The native stand-in, the default storage key and the store rules (settings, slots, groups,
 * personal data) that the screens rest on, through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context context;

    @Before
    public void setUp() {
        // The mode is set before init so the configuration is built for the local edition.
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
        context = RuntimeEnvironment.getApplication();
        AppConfig.init(context);
    }

    @Test
    public void cryptoAndSortTableGoThroughTheNativeStandIn() {
        // The round trip only works with the same address and session that sealed the value.
        String sealed = PassClipUtils.encryptWithSalt("half-key", "user@example.com", "session");
        assertNotEquals("half-key", sealed);
        assertEquals("half-key", PassClipUtils.decryptWithSalt(sealed, "user@example.com", "session"));

        // MT19937 (init_genrand, genrand_int32) seeded from the pattern's MD5: the same table on
        // every run and machine, another table for another pattern.
        String table = PassClipUtils.shuffledNumberList("1,7,13,19");
        // The table lists each of the cells 01..25 exactly once, zero-padded to two digits.
        assertEquals("21,06,04,23,01,15,11,13,02,07,03,09,10,18,17,14,24,22,25,16,12,19,05,20,08", table);
        assertEquals(table, PassClipUtils.shuffledNumberList("1,7,13,19"));
        assertEquals("14,09,06,23,08,01,03,10,12,20,15,04,05,11,25,02,24,13,18,22,19,16,07,21,17",
                PassClipUtils.shuffledNumberList("2,8,14,20"));
    }

    @Test
    public void settingsReadBackThroughANewStoreUnderTheKeptKey() {
        // The email is written through one store and the rest through another, so shared storage
        // is checked, not one object's fields.
        new SettingStore(context).setEmail("user@example.com");
        SettingStore store = new SettingStore(context);
        store.setUid("u-1");
        store.setLockCount("3");

        SettingStore again = new SettingStore(context);
        assertEquals("user@example.com", again.getEmail());
        assertEquals("u-1", again.getUid());
        assertEquals("3", again.getLockCount());
        // The default key is the one AppKeyStore keeps, so a restart reads the same rows.
        assertEquals(CryptoUtil.encryptWithKey("x", new AppKeyStore(context).getAppKey()),
                CryptoUtil.encryptWithDefaultKey("x"));
    }

    @Test
    public void slotsSaveFindAndDelete() throws Exception {
        AppRepository repo = new AppRepository(context);
        AppRecord record = new AppRecord();
        // Every public String field gets "<name>'s", so a column that is lost or swapped in the
        // round trip shows up under its field name.
        for (Field field : AppRecord.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(record, field.getName() + "'s");
            }
        }
        record.appIndex = 3;
        record.favorite = 1;
        record.groupIndex = 2;
        repo.save(record);

        // appId is one of those fields, so the record's id is "appId's".
        AppRecord found = repo.findById("appId's");
        for (Field field : AppRecord.class.getFields()) {
            assertEquals(field.getName(), String.valueOf(field.get(record)), String.valueOf(field.get(found)));
        }
        // groupIdentify was set the same way, so the group search finds the record.
        assertEquals("appId's", repo.searchInGroup("groupIdentify's", null).get(0).id);

        found.memo = "changed";
        repo.save(found);
        AppRecord other = new AppRecord();
        other.appId = "b";
        // A null optionPrecheck is stored as "110".
        other.optionPrecheck = null;
        repo.save(other);
        // Saving a record with an existing id updates it: two records, not three.
        assertEquals(2, repo.count());
        assertEquals("changed", repo.findById("appId's").memo);
        assertEquals("110", repo.findById("b").optionPrecheck);

        repo.deleteById("appId's");
        assertNull(repo.findById("appId's"));
        assertEquals(1, repo.count());
        assertTrue(repo.exists("b"));
    }

    @Test
    public void groupsSaveInOrderAndFallBackToDefault() {
        GroupDao groups = new GroupDao(context);
        // Built from "010"; after the round trip this group reads as locked and not visible.
        GroupEntry work = new GroupEntry("010");
        work.identify = "g1";
        work.name = "Work";
        work.gpindex = 10;
        work.modified = "1700000000";
        GroupEntry home = new GroupEntry();
        home.identify = "g2";
        home.name = "Home";
        home.gpindex = 2;
        groups.saveAll(new ArrayList<>(Arrays.asList(work, home)));
        work.name = "Office";
        // Saving an existing identify replaces the row, so the count stays 2.
        groups.save(work);

        ArrayList<GroupEntry> all = groups.findAll();
        assertEquals(2, all.size());
        // findAll orders by gpindex: Home (2) comes before Office (10), whatever the order they
        // were saved in.
        assertEquals("Home", all.get(0).name);
        GroupEntry found = all.get(1);
        assertEquals("Office", found.name);
        assertEquals("1700000000", found.modified);
        assertTrue(found.isLocked());
        assertFalse(found.isVisible());

        groups.deleteById("g2");
        // A missing id gives the Default group rather than null.
        assertEquals("Default", groups.findById("g2").identify);
        assertEquals(1, groups.count());
    }

    @Test
    public void personalDataKeepsOneRow() {
        PersonalStore store = new PersonalStore(context);
        PersonalInfo info = store.load();
        info.firstName = "Taro";
        info.mobile = null;
        store.save(info);

        PersonalInfo again = new PersonalStore(context).load();
        assertEquals("Taro", again.firstName);
        // A null field is read back as "", and slotOn starts at "0".
        assertEquals("", again.mobile);
        assertEquals("0", again.slotOn);

        store.clear();
        // After clear, load still returns a record, with empty fields.
        assertEquals("", new PersonalStore(context).load().firstName);
    }
}
