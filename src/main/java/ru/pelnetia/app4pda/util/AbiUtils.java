/*
 * Finds which native ABIs an APK ships and turns them into a bit mask and an HTML label.
 * getApkAbiFlags opens the APK as a jar, collects the distinct folder names directly under lib/
 * that contain files, and passes them to abiFlags. abiFlags sets one bit for each recognized ABI
 * name, plus a shared ARM bit for any name starting with "armeabi". abiLabel renders a mask as
 * "ARM/64 X86/64 MIPS", with present bits in bold and absent ones in grey.
 */
package ru.pelnetia.app4pda.util;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AbiUtils {
    public static int getApkAbiFlags(String apkPath) {
        // Stays 0 when the APK cannot be opened or read; the IOException is only printed.
        int abiFlags = 0;
        try {
            JarFile jarFile = new JarFile(apkPath);
            try {
                Enumeration<JarEntry> entries = jarFile.entries();
                List<String> abis = new ArrayList<>();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();

                    if (e.getName().startsWith("lib/")) {
                        String[] split = e.getName().split("/");
                        if (split.length == 3 && !abis.contains(split[1])) {
                            abis.add(split[1]);
                        }
                    }
                }

                abiFlags = abiFlags(abis.toArray(new String[abis.size()]));

            } finally {
                // Closed in finally, so the jar is released even when scanning throws.
                jarFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return abiFlags;
    }

    public static int abiFlags(String[] list) {
        int abiFlags = 0;
        for (String t : list) {
            if (TextUtils.isEmpty(t)) {
                continue;
            }
            // Both armeabi and armeabi-v7a set 0x200, so an APK with only "armeabi-v7a" gets 0x200
            // | 0x1000 = 0x1200.
            if (t.startsWith("armeabi")) {
                abiFlags |= 0x200;
            }

            if (t.equals("armeabi")) {
                abiFlags |= 0x800;
            }
            if (t.equals("armeabi-v7a")) {
                abiFlags |= 0x1000;
            }
            if (t.equals("arm64-v8a")) {
                abiFlags |= 0x10000;
            }

            if (t.equals("x86")) {
                abiFlags |= 0x2000;
            }
            if (t.equals("x86_64")) {
                abiFlags |= 0x8000;
            }

            if (t.equals("mips")) {
                abiFlags |= 0x4000;
            }
            if (t.equals("mips64")) {
                abiFlags |= 0x20000;
            }

        }

        return abiFlags;
    }

    /**
     * The decimal flags equal the hex bits from abiFlags: 512 = 0x200, 65536 = 0x10000, 8192 =
     * 0x2000, 32768 = 0x8000, 16384 = 0x4000. Example: mask 0x1200 gives bold ARM and grey for 64,
     * X86, 64 and MIPS. The two "64" slots stand for arm64-v8a and x86_64; the mips64 bit is not
     * shown.
     */
    public static String abiLabel(int supportedAbis) {
        StringBuilder abis = new StringBuilder();
        appendFlag(supportedAbis, abis, "ARM", 512);
        abis.append("/");
        appendFlag(supportedAbis, abis, "64", 65536);
        abis.append(" ");
        appendFlag(supportedAbis, abis, "X86", 8192);
        abis.append("/");
        appendFlag(supportedAbis, abis, "64", 32768);
        abis.append(" ");
        appendFlag(supportedAbis, abis, "MIPS", 16384);
        return abis.toString();
    }

    /**
     * Wraps the title in bold when the flag bit is present, or in a grey font tag when it is
     * absent.
     */
    private static void appendFlag(int supportedAbis, StringBuilder abis, String title, int flag) {
        if ((supportedAbis & flag) != 0) {
            abis.append("<b>").append(title).append("</b>");
        } else {
            abis.append("<font color=\"grey\">").append(title).append("</font>");
        }
    }
}
