/*
 * Static helpers for an Android app. They build a device identifier from the first usable hardware
 * or build source, hash with MD5 and CRC32, parse and format dates, sizes and durations, parse
 * integers with fallbacks, compare version strings, copy streams and clipboard text, pick unused
 * file names and check JSON replies for errors. The only shared state is the fixed list of
 * rejected IMEI values, which getDeviceId reads through isValidImei. Some helpers chain:
 * compareVersions uses extractNumbers and parseIntOrZero, extractIntOrCrc falls back from
 * parseIntBetween to crc32, and getFileNameFromUrl decodes through decodeUrl.
 */
package ru.pelnetia.app4pda.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;

public class AppUtils {

    /**
     * Exact values that isValidImei rejects, so getDeviceId moves on to the next source instead of
     * using them.
     */
    static private String[] blockedDeviceIds = {
        "0",
        "000000000000000",
        "012345678912345",
        "352005048247251",
        "004999010640000",
        "12345678",
        "868130010095038",
        "0123456789abcde"
    };

    @SuppressLint({"Build", "HardwareIds"})
    public static String getDeviceId(Context context) {
        String did = null;
        // IMEI
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null && deviceId.length() > 0 && isValidImei(deviceId))
                    did = "IMEI|" + deviceId;
            }
        }
        // WiFi MAC address
        if (did == null) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null) {
                String wifiMac = wifiMan.getConnectionInfo().getMacAddress();
                // Empty values, the literal text "null" and the fixed MAC string below are all
                // rejected, so they fall through to the next source.
                if (wifiMac != null && wifiMac.length() > 0 && !"null".equals(wifiMac)
                        && !"02:00:00:00:00:00".equals(wifiMac))
                    did = "WiFi|" + wifiMac;
            }
        }
        // BT MAC address
        if (did == null) {
            BluetoothAdapter btMan = BluetoothAdapter.getDefaultAdapter();
            if (btMan != null) {
                String btMac = btMan.getAddress();
                if (btMac != null && btMac.length() > 0 && !"null".equals(btMac)
                        && !"02:00:00:00:00:00".equals(btMac))
                    did = "Bt|" + btMac;
            }
        }
        // Build.* based hashcode
        if (did == null) {
            // The int sum of the hash codes wraps on overflow and may be negative, giving for
            // example "Build|-123". Only a sum of exactly 0 falls through to the serial.
            int hash = Build.BOARD.hashCode() + Build.BRAND.hashCode() +
                    Build.CPU_ABI.hashCode() + Build.DEVICE.hashCode() + Build.DISPLAY.hashCode() + Build.HOST.hashCode() +
                    Build.ID.hashCode() + Build.MANUFACTURER.hashCode() + Build.MODEL.hashCode() + Build.PRODUCT.hashCode() +
                    Build.TAGS.hashCode() + Build.TYPE.hashCode() + Build.USER.hashCode();
            if (hash != 0) {
                did = "Build|" + hash;
            } else {
                // Android SERIAL if possible
                if (android.os.Build.VERSION.SDK_INT >= 9 && !"unknown".equals(android.os.Build.SERIAL)) {
                    did = "No|" + android.os.Build.SERIAL;
                } else {
                    // Android ID
                    did = "ID|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        }
        return did;
    }

    /**
     * Case-sensitive exact comparison against every blocked value; a partial match still counts as
     * valid.
     */
    private static boolean isValidImei(String deviceId){
        for (String bad: blockedDeviceIds){
            if (deviceId.equals(bad)){
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the string's bytes in the platform default charset, and treats null as empty input.
     * The result is 32 uppercase hex digits. If MD5 is unavailable, the input is returned
     * unchanged, so null stays null.
     */
    public static String md5(String string) {
        String result = string;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            if (string != null) {
                digest.update(string.getBytes());
            } else {
                digest.update("".getBytes(), 0, 0);
            }

            byte[] md5Bytes = digest.digest();
            String hex = "";

            for (int i = 0; i < md5Bytes.length; i++) {
                // toHexString drops leading zeros, so bytes 0x00 to 0x0F get a padding zero: 0x0A
                // gives "a", padded to "0a", and later uppercased to "0A".
                if ((md5Bytes[i] & 0xFF) <= 0x0F) {
                    hex += "0";
                }
                hex += Integer.toHexString(md5Bytes[i] & 0xFF);
            }
            result = hex.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatDate(Date date) {
        return formatDate(date, null, "dd.MM.yyyy");
    }

    public static String formatDate(Date date, Context context, String format) {
        // A date is formatted only when it is non-null and after epoch millisecond 0. Otherwise
        // the result is the unknown string resource when a context is given, or "" when it is not.
        // The Date(0) that parseDate returns on failure therefore shows as this fallback.
        return (date != null && date.getTime() > 0) ? new SimpleDateFormat(format).format(date) : context != null ? context.getString(R.string.unknown) : "";
    }

    public static String formatDate(Date date, String format) {
        return formatDate(date, null, format);
    }

    public static String formatDate(Date date, Context context) {
        return formatDate(date, context, "dd.MM.yyyy");
    }

    /**
     * Same digest and hex encoding as md5(String), except that a missing MD5 algorithm yields null
     * rather than the input.
     */
    public static String md5(byte[] bytes) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            if (bytes != null) {
                digest.update(bytes, 0, bytes.length);
            } else {
                digest.update("".getBytes(), 0, 0);
            }

            byte[] md5Bytes = digest.digest();
            result = "";

            for (int i = 0; i < md5Bytes.length; i++) {
                if ((md5Bytes[i] & 0xFF) <= 0x0F) {
                    result += "0";
                }
                result += Integer.toHexString(md5Bytes[i] & 0xFF);
            }
            result = result.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null elements become empty text, so {"a", null, "b"} with "," gives "a,,b". An empty array
     * gives "".
     */
    public static String join(Object[] array, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(array[i] != null ? array[i] : "");
        }
        return sb.toString();
    }

    public static Date parseDate(String text, String format) {
        return parseDate(text, format, Locale.getDefault());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SimpleDateFormat", "SimpleDateFormat"})
    public static Date parseDate(String text, String format, Locale locale) {
        // Epoch 0 is the failure value: null or empty text and any parse exception all return it.
        Date result = new Date(0);
        if (!TextUtils.isEmpty(text)) {
            try {
                DateFormat dateFormat = new SimpleDateFormat(format, locale);
                Date now = new Date();
                // The two words are swapped for today's and yesterday's date in dd.MM.yyyy before
                // parsing, so the given format must accept that text where the word stood.
                // Yesterday is now minus 86,400,000 ms, which fits in int arithmetic.
                result = dateFormat.parse(text.trim().replace("Сегодня", new SimpleDateFormat("dd.MM.yyyy").format(now)).replace("Вчера", new SimpleDateFormat("dd.MM.yyyy").format(new Date(now.getTime() - 24 * 3600 * 1000))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /** Writes the whole stream to the file and closes both. */
    public static void copyToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copying stops at the first read that returns 0 or -1.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String text) {
        // Below HONEYCOMB the old text clipboard is used; from HONEYCOMB on, a plain-text clip
        // labelled "link" is set. Either way the text is then shown in a short toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            @SuppressLint("Recycle")
            ClipData clip = ClipData.newPlainText("link", text);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(context, context.getString(R.string.copy_to_clipboard, text), Toast.LENGTH_SHORT).show();
    }

    /**
     * ORs over every element rather than stopping at the first error, so hasError runs and logs
     * for each element.
     */
    public static boolean containsError(JSONArray response) {
        boolean result = false;

        if (response != null) {
            for (int i = 0, c = response.length(); i < c; i++) {
                result |= hasError(response.optJSONObject(i));
            }
        }

        return result;
    }

    public static boolean hasError(JSONObject json) {
        boolean result = false;

        // The "error" key alone makes the result true. The exception is thrown and caught only to
        // print its message, with any "sql" value appended, e.g. "bad in query : 'SELECT 1'".
        if (json.has("error")) {
            result = true;
            try {
                throw new Exception(json.optString("error") + (json.has("sql") ? " in query : '" + json.optString("sql") + "'" : ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static int getTimezoneOffsetMinutes() {
        // Integer division truncates toward zero; UTC+3 with no DST gives -10,800,000 ms, which
        // becomes -180.
        return getTimezoneOffsetMillis() / (60 * 1000);
    }

    public static int getTimezoneOffsetMillis() {
        Calendar mCalendar = new GregorianCalendar();
        int mGMTOffset = mCalendar.get(Calendar.ZONE_OFFSET);
        // The sign is inverted, so zones east of UTC give negative values. The daylight offset
        // currently in effect is included.
        return -(mGMTOffset + mCalendar.get(Calendar.DST_OFFSET));
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates: 10 dp at density 1.5 gives 15, and 3 dp at density 1.33 gives 3
        // rather than 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Surrounding whitespace is trimmed before parsing, so " 42 " gives 42. Null, blank or
     * unparsable text such as "4x" returns def.
     */
    public static int parseIntOrDefault(String number, int def) {
        try {
            if (number != null && number.trim().length() > 0) {
                return Integer.parseInt(number.trim());
            }
        } catch (Exception e) {
        }
        return def;
    }

    public static int parseIntOrZero(String number) {
        return parseIntOrDefault(number, 0);
    }

    /**
     * When parseIntBetween yields -1, the result is the negated CRC32 of the source's
     * default-charset bytes, which is zero or negative.
     */
    public static int extractIntOrCrc(String source, String first, String end) {
        int result = parseIntBetween(source, first, end);
        return result == -1 ? -crc32(source.getBytes()) : result;
    }

    public static int parseIntBetween(String source, String first, String end) {
        int result = -1;
        // indexOf gives -1 on a miss, which makes start first.length() - 1 and fails the check
        // below; a match at index 0 passes. For "id=42&", "id=" and "&", start is 3, end is found
        // at 5 by a search from index 4, and the result is 42.
        int start = source.indexOf(first) + first.length();

        if (start >= first.length()) {
            try {
                // An end marker that is missing throws from substring; the exception is caught,
                // and -1 stays the result.
                result = parseIntOrDefault(source.substring(start, source.indexOf(end, start + 1)), -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static int crc32(byte bytes[]) {
        Checksum crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        // CRC32 values lie in 0..2^32-1; the top bit is dropped so the int stays positive.
        return (int) (crc.getValue() & 0x7fffffff);
    }

    /**
     * Each label is a minimum version; any level not listed, including every level above Q,
     * returns "".
     */
    public static String getAndroidVersionName(int apiLevel) {
        String title = "";
        switch (apiLevel) {
            case Build.VERSION_CODES.BASE:
                title = "1.0+";
                break;
            case Build.VERSION_CODES.BASE_1_1:
                title = "1.1+";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                title = "1.5+";
                break;
            case Build.VERSION_CODES.DONUT:
                title = "1.6+";
                break;
            case Build.VERSION_CODES.ECLAIR:
                title = "2.0+";
                break;
            case Build.VERSION_CODES.ECLAIR_0_1:
                title = "2.0.1+";
                break;
            case Build.VERSION_CODES.ECLAIR_MR1:
                title = "2.1+";
                break;
            case Build.VERSION_CODES.FROYO:
                title = "2.2+";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                title = "2.3+";
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                title = "2.3.3+";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                title = "3.0+";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                title = "3.1+";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                title = "3.2+";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                title = "4.0+";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                title = "4.0.3+";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                title = "4.1+";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                title = "4.2+";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                title = "4.3+";
                break;
            case Build.VERSION_CODES.KITKAT:
                title = "4.4+";
                break;
            case Build.VERSION_CODES.KITKAT_WATCH:
                title = "4.4W+";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                title = "5.0+";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                title = "5.1+";
                break;
            case Build.VERSION_CODES.M:
                title = "6.0+";
                break;
            case Build.VERSION_CODES.N:
                title = "7.0+";
                break;
            case Build.VERSION_CODES.N_MR1:
                title = "7.1+";
                break;
            case Build.VERSION_CODES.O:
                title = "8.0+";
                break;
            case Build.VERSION_CODES.O_MR1:
                title = "8.1+";
                break;
            case Build.VERSION_CODES.P:
                title = "9+";
                break;
            case Build.VERSION_CODES.Q:
                title = "10+";
                break;
        }
        return title;
    }

    /**
     * Normalizes before matching. Hyphens become spaces, "alpha" and "beta" in any case become -2
     * and -1, every other character that is not a digit or minus becomes a space, and runs of
     * whitespace become single dots. For example, "1.2-beta3" becomes "1.2.-1.3", giving tokens 1,
     * 2, -1 and 3.
     */
    private static String[] extractNumbers(String original, String regex) {
        original = original
                .replaceAll("-", " ")
                .replaceAll("(?i)alpha", " -2 ")
                .replaceAll("(?i)beta", " -1 ")
                .replaceAll("[^0-9-]", " ").trim()
                .replaceAll("\\s{1,}", "\\.");

        List<String> result = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(original);

        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result.toArray(new String[result.size()]);
    }

    // Returns 0 when equal, 1 when version is newer, 2 when the variant from others is newer
    public static int compareVersions(String version, String others, int depth) {
        // others may hold several variants split on "|", "/" or "\". If others splits into no variants at
        // all, such as "|", the loop never runs and -1 is returned.
        int result = -1;
        // Either input being empty counts as equal, and this check runs before any splitting.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(others)) {
            return 0;
        }
        // Variants are merged as follows. The first one sets the result. Any variant equal to version
        // forces 0 for good. A variant newer than version (2) overrides an earlier 1, but a later 1
        // never overrides a 2.
        String[] variants = others.split("\\||/|\\\\");

        for (String variant : variants) {
            // The version is re-parsed for each variant, with the same result each time.
            String[] versionParts = extractNumbers(version, "(?<=\\.|^)([-\\d]+?)(?=\\.|$)");
            String[] variantParts = extractNumbers(variant, "(?<=\\.|^)([-\\d]+?)(?=\\.|$)");

            int current = 0;
            boolean neg = false;

            if (variantParts.length > 0 && versionParts.length > 0) {

                // The shorter list is padded with 0, so "1.2" against "1.2.0" compares as equal.
                int max = versionParts.length > variantParts.length ? versionParts.length : variantParts.length;


                for (int i = 0; i < max; i++) {
                    int versionPart = (i < versionParts.length) ? parseIntOrZero(versionParts[i]) : 0;
                    int variantPart = (i < variantParts.length) ? parseIntOrZero(variantParts[i]) : 0;
                    // Once any part seen is negative (an alpha or beta marker), the depth cutoff
                    // no longer applies to the rest of this variant.
                    neg = neg | versionPart < 0 | variantPart < 0;
                    // With depth 2, "1.2.5" against "1.2.9" stops at index 2 and counts as equal.
                    // A depth of 0 or less compares every part.
                    if (!neg && depth > 0 && i == depth) {
                        current = 0;
                        break;
                    }

                    // The first differing part decides, and parts compare as numbers: "1.10"
                    // against "1.9" gives 1, and "1.0-beta" (1, 0, -1) against "1.0" gives 2.
                    if (versionPart != variantPart) {
                        if (versionPart < variantPart) {
                            current = 2;
                        }
                        if (versionPart > variantPart) {
                            current = 1;
                        }
                        break;
                    }
                }
            }

            if (result == -1) {
                result = current;
            }
            if (result > 0 && current == 0) {
                result = 0;
            }

            if (result == 1 && current == 2) {
                result = 2;
            }
        }

        return result;
    }

    /**
     * A unit is chosen only when its value is strictly above 1, so 1024 bytes stays "1024 Б". 1536
     * bytes rounds to "2 КБ". Default-locale formatting may print a comma as the decimal
     * separator.
     */
    public static String formatFileSize(long bytes) {
        String result = String.format("%d Б", bytes);

        float mb = (float) bytes / (1024f * 1024f);
        float gb = (float) bytes / (1024f * 1024f * 1024f);
        float tb = (float) bytes / (1024f * 1024f * 1024f * 1024f);

        if (tb > 1) {
            result = String.format("%.2f ТБ", tb);
        } else if (gb > 1) {
            result = String.format("%.2f ГБ", gb);
        } else if (mb > 1) {
            result = String.format("%.2f МБ", mb);
        } else if (bytes / 1024f > 1) {
            result = String.format("%.0f КБ", bytes / 1024f);
        }

        return result;
    }

    /**
     * A negative duration gives the dashed placeholder. Values from 0 to 59 keep the first suffix.
     * From 60 up, only whole minutes are shown with the other suffix, truncated, so 150 shows 2.
     */
    public static String formatDuration(int duration) {
        String result = "-- \u0441\u0435\u043a";
        if (duration >= 0) {
            result = duration + " \u0441\u0435\u043a";
            if ((duration / 60) > 0) {
                result = (duration / 60) + " \u043c\u0438\u043d";
            }
        }
        return result;
    }

    /**
     * The input is not trimmed, so " 5" fails to parse, prints a stack trace and returns 0, as
     * null does.
     */
    public static long parseLong(String longStr) {
        long l = 0;
        if (longStr != null) {
            try {
                l = Long.valueOf(longStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return l;
    }

    /**
     * Example: with "a.txt" and appendix "_", candidates are "a_1.txt", "a_2.txt", and
     * so on. A name with no dot gets no extension.
     */
    public static File uniqueFile(String path, String filename, String appendix) {
        File file = new File(path, filename);
        if (file.exists()) {
            // The split is at the last dot, so "a.tar.gz" becomes name "a.tar" and ext ".gz". A
            // name starting with a dot, such as ".cfg", leaves name empty.
            int pos = filename.lastIndexOf(".");
            String name = filename;
            if (pos > -1)
                name = filename.substring(0, pos);
            String ext = "";
            if (pos > -1)
                ext = filename.substring(pos);

            file = new File(path, name + ext);

            int n = 1;
            // The counter starts at 1 and rises until no file exists under the candidate name.
            // Existence is only checked here; no file is created.
            while (file.exists()) {
                String candidate = name + appendix + n++ + ext;
                file = new File(path, candidate);
            }
        }
        return file;
    }

    /**
     * Text after the last slash is URL-decoded. Strings with no slash come back as they are,
     * without decoding.
     */
    public static String getFileNameFromUrl(String url){
        if (url.contains("/")) {
            url = url.substring(url.lastIndexOf('/') + 1);
            url = decodeUrl(url);
        }
        return url;
    }

    public static String sanitizeFileName(String fileName){
        // Every listed character becomes "_", so "a:b*.txt" gives "a_b_.txt". Both kinds of slash
        // are left as they are.
        return fileName.replaceAll("[!@#$&~%*()\\[\\]{}'\"\\:;><`]", "_");
    }

    public static String decodeUrl(String name) {
        try {
            // Percent escapes are decoded as cp1251 bytes, and "+" becomes a space. If the charset
            // is unsupported, the input is returned unchanged.
            name = URLDecoder.decode(name, "cp1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return name;
    }

    public static String identity(String str) {
        return str;
    }

    public static String extractPackageId(String url) {
        String packageName = null;
        // The pattern needs "id=" at a word boundary, followed by at least two dot-joined segments
        // that each start with a letter. For example, "?id=com.example.app&hl=en" gives
        // "com.example.app", but "id=app" gives null. Only the first match is used.
        Pattern p = Pattern.compile("\\bid=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            packageName = m.group(1);
        }
        return packageName;
    }
}
