package ru.pelnetia.app4pda.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads what a package archive requires of the device from its compiled AndroidManifest.xml.
 */
public class PackageRequirements {
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_RESOURCE_MAP_TYPE = 0x0180;
    private static final int ATTR_MIN_SDK_VERSION = 0x0101020c;
    private static final int TYPE_INT_DEC = 0x10;
    private static final int TYPE_INT_HEX = 0x11;

    /**
     * The uses-sdk minSdkVersion of the archive: 1 when the manifest names none, 0 when the
     * archive cannot be read.
     */
    public static int getMinSdk(String apkPath) {
        try {
            ByteBuffer xml = ByteBuffer.wrap(readManifest(apkPath)).order(ByteOrder.LITTLE_ENDIAN);
            int[] resourceIds = new int[0];
            int offset = xml.getShort(2) & 0xFFFF;
            while (offset + 8 <= xml.limit()) {
                int type = xml.getShort(offset) & 0xFFFF;
                int headerSize = xml.getShort(offset + 2) & 0xFFFF;
                int size = xml.getInt(offset + 4);
                if (size <= 0) {
                    break;
                }
                if (type == RES_XML_RESOURCE_MAP_TYPE) {
                    resourceIds = new int[(size - headerSize) / 4];
                    for (int i = 0; i < resourceIds.length; i++) {
                        resourceIds[i] = xml.getInt(offset + headerSize + i * 4);
                    }
                } else if (type == RES_XML_START_ELEMENT_TYPE) {
                    int ext = offset + headerSize;
                    int attributeStart = xml.getShort(ext + 8) & 0xFFFF;
                    int attributeSize = xml.getShort(ext + 10) & 0xFFFF;
                    int attributeCount = xml.getShort(ext + 12) & 0xFFFF;
                    for (int i = 0; i < attributeCount; i++) {
                        int attr = ext + attributeStart + i * attributeSize;
                        int name = xml.getInt(attr + 4);
                        int dataType = xml.get(attr + 15) & 0xFF;
                        if (name >= 0 && name < resourceIds.length && resourceIds[name] == ATTR_MIN_SDK_VERSION
                                && (dataType == TYPE_INT_DEC || dataType == TYPE_INT_HEX)) {
                            return xml.getInt(attr + 16);
                        }
                    }
                }
                offset += size;
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static byte[] readManifest(String apkPath) throws IOException {
        ZipFile zip = new ZipFile(apkPath);
        try {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                throw new IOException("No AndroidManifest.xml in " + apkPath);
            }
            InputStream in = zip.getInputStream(entry);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            zip.close();
        }
    }
}
