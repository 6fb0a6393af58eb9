/*
 * Pins the results of AppUtils and AbiUtils under Robolectric. It covers version comparison, forum
 * date parsing with a word for today, hashing and duration text. It also checks Play id
 * extraction, unique file naming, and the ABI flags read from an archive's lib folders.
 */
package ru.pelnetia.app4pda.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void comparesVersions() {
        // The results read 0 for equal, 1 when the first version is newer and 2 when the second
        // is. Missing parts count as zero, and parts compare as numbers, so 1.10 beats 1.2.
        assertEquals(0, AppUtils.compareVersions("1.0", "1.0.0", 0));
        assertEquals(1, AppUtils.compareVersions("1.2", "1.1", 0));
        assertEquals(2, AppUtils.compareVersions("1.2", "1.10", 0));
        // A plain release ranks above the same number with a -beta suffix.
        assertEquals(1, AppUtils.compareVersions("1.0", "1.0-beta", 0));
        // With 2 as the last argument, 1.2.3 and 1.2.9 come out equal, so only the leading parts
        // count.
        assertEquals(0, AppUtils.compareVersions("1.2.3", "1.2.9", 2));
        // A second string may hold several versions split by | or /. Here 1.9|2.1 still ranks
        // above 2.0, while 2.1/2.0 counts as equal to 2.0.
        assertEquals(2, AppUtils.compareVersions("2.0", "1.9|2.1", 0));
        assertEquals(0, AppUtils.compareVersions("2.0", "2.1/2.0", 0));
    }

    @Test
    public void parsesForumDates() throws Exception {
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("05.03.2020 14:30"),
                AppUtils.parseDate("05.03.2020 14:30", "dd.MM.yyyy HH:mm"));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy, HH:mm").parse(today + ", 09:15"),
                AppUtils.parseDate("Сегодня, 09:15", "dd.MM.yyyy, HH:mm", Locale.getDefault()));
        // Unparseable text gives the epoch rather than null or an exception.
        assertEquals(new Date(0), AppUtils.parseDate("garbage", "dd.MM.yyyy"));
    }

    @Test
    public void hashesAndNames() throws Exception {
        assertEquals("608333ADC72F545078EDE3AAD71BFE74", AppUtils.md5("привет"));
        assertTrue(AppUtils.crc32("b".getBytes()) > 0);
        assertEquals("5 сек", AppUtils.formatDuration(5));
        assertEquals("com.example.app", AppUtils.extractPackageId("https://play.google.com/store/apps/details?id=com.example.app&hl=ru"));
        // Only an id= parameter is taken, so pid= gives null.
        assertNull(AppUtils.extractPackageId("https://example.org/?pid=com.example.app"));

        File dir = Files.createTempDirectory("unique").toFile();
        new File(dir, "a.txt").createNewFile();
        // Because a.txt already exists, the separator and 1 go before the extension.
        assertEquals(new File(dir, "a_1.txt"), AppUtils.uniqueFile(dir.getPath(), "a.txt", "_"));
    }

    @Test
    public void countsAbisOfAnApk() throws Exception {
        File apk = File.createTempFile("test", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[]{"classes.dex", "lib/", "lib/armeabi-v7a/liba.so", "lib/x86/liba.so", "lib/x86/libb.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.closeEntry();
            }
        }
        // The archive has two ABI folders, one of them with two libraries. The expected mask is
        // these three flags, and a missing file gives 0 rather than an error.
        assertEquals(0x200 | 0x1000 | 0x2000, AbiUtils.getApkAbiFlags(apk.getPath()));
        assertEquals(0, AbiUtils.getApkAbiFlags(apk.getPath() + ".missing"));
    }
}
