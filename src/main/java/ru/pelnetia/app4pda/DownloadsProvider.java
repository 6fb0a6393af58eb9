package ru.pelnetia.app4pda;

import java.util.HashMap;

import ru.pelnetia.app4pda.items.DownloadItem;

/**
 * Gives the downloads currently listed by the download manager screen, keyed by file name.
 */
public interface DownloadsProvider {
    HashMap<String, DownloadItem> getDownloadedPackages();
}
