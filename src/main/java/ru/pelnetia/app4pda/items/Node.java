/*
 * Read-only view of a titled list entry with a level, position, hint and value.
 */
package ru.pelnetia.app4pda.items;

public interface Node {
    String getTitle();

    boolean isValid();

    int getLevel();

    int getPosition();

    String getHint();

    Object getValue();
}
