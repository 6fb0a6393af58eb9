package ru.pelnetia.app4pda.items;

/**
 * Adds a favorite flag, package name and icon version to a Node.
 */
public interface ExtendedNode extends Node {
    boolean isFavorite();

    String getPackageName();

    int getIconVersion();
}
