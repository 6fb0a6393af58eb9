package ru.pelnetia.app4pda.items;

/**
 * Indexed access to list items, plus a position lookup by group name.
 */
public interface ItemSource {
    int count();

    ListItem get(int position);

    int indexOf(String groupName);
}
