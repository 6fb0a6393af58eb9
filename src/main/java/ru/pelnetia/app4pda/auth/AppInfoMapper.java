/*
 * Flattens a store folder object into an AppInfo: identity and title fields, the first offer,
 * rating counts, links, package details, file entries and the folder's own serialized bytes.
 * toAppInfo is the only public entry point; the private helpers each fill one nested part of the
 * same AppInfo instance. Non-breaking spaces in text fields are replaced with ordinary spaces.
 */
package ru.pelnetia.app4pda.auth;

import com.app.net.http.SyncFolder;
import com.app.net.http.ae;
import com.app.net.http.el;
import com.app.net.http.fa;
import com.app.net.http.g;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelnetia.app4pda.items.AppInfo;

public class AppInfoMapper {

    /**
     * Returns the first run of spaces, commas, '>', '.', '+' and digits, or null when there is
     * none. For "Android 5.0+" the result is " 5.0+", leading space included.
     */
    private static String extractVersionPart(String version) {
        String result = null;
        Matcher matcher = Pattern.compile("[ ,>\\.\\+\\d\\s]+").matcher(version);
        if (matcher.find()) {
            result = matcher.group(0);
        }
        return result;
    }

    public static AppInfo toAppInfo(SyncFolder folder) {
        AppInfo info = new AppInfo();

        info.setName(folder.getDocid());
        info.setShortName(folder.getTitle().replaceAll("\\xA0", " "));
        info.setProgramVersion(folder.getRelatedLinks().getCategoryInfo().getSecondString());
        // Price, flag and currency are taken from the first entry only, and stay unset when
        // folder.getOfferCount() is 0.
        if (folder.getOfferCount() > 0) {
            info.setPatchVersion(folder.getOffer(0).getOfferType());
            info.setFlagged(folder.getOffer(0).getMicros() == 0);
            info.setChecksum(folder.getOffer(0).getFormattedAmount());
        }

        copyUsageStats(info, folder.getAggregateRating());

        ae item = folder.getDetails().getAppDetails();
        info.getPackageInfo().packageName = item.v();
        info.setVersionName(item.g());
        info.setVersionCode(item.e());

        info.setSize(item.m());
        info.setForumVersion(extractVersionPart(item.t()));
        info.setChangelog(item.z());
        info.setFileVersion(item.x());
        info.setTags(item.n());

        copyLinks(info, folder.getImageList());
        copyPackageDetails(info, item);

        // Stores the whole folder as bytes, so the full record stays available alongside the
        // extracted fields.
        info.setRawData(folder.toByteArray());

        info.setTitle(folder.getTranslatedDescriptionHtml().replaceAll("\\xA0", " "));
        info.setShortDescription(folder.getPromotionalDescription().replaceAll("\\xA0", " "));
        info.setRestrictionCode(folder.getAvailability().getSequence());

        // Calls addFile once per element, passing four values from each element in order.
        for (int i = 0; i < item.A(); ++i) {
            el pkg = item.a(i);
            info.addFile(pkg.b(), pkg.d(), pkg.f(), pkg.h());
        }

        return info;
    }

    private static void copyPackageDetails(AppInfo info, ae item) {
        AppInfo.StoreInfo storeInfo = info.getStoreInfo();
        storeInfo.setStoreId(item.b());
        storeInfo.setStoreTitle(item.p());
        storeInfo.setStoreNote(item.r());
    }

    /**
     * Fills the average value and five per-level counts. Each count is narrowed to int, so any
     * value above the int range wraps around.
     */
    private static void copyUsageStats(AppInfo info, g stats) {
        AppInfo.Rating rating = info.getRating();
        rating.setValue(stats.c());
        rating.setCount(1, (int)stats.f());
        rating.setCount(2, (int)stats.h());
        rating.setCount(3, (int)stats.j());
        rating.setCount(4, (int)stats.l());
        rating.setCount(5, (int)stats.n());
    }

    /**
     * Entries with value 4 overwrite the source URL, so the last such entry wins. Entries with
     * value 1 are all appended to the links in order, and any other value is ignored.
     */
    private static void copyLinks(AppInfo info, List<fa> items) {
        for (fa link : items) {
            if (link.b() == 4) {
                info.setSourceUrl(link.e());
            } else if (link.b() == 1) {
                info.getLinks().add(link.e());
            }
        }
    }

}
