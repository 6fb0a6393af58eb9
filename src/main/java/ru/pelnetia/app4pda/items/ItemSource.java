package ru.pelnetia.app4pda.items;

/**
 * Indexed access to list items, plus removal of an entry by key (returning its former index).
 */
public interface ItemSource {
    int count();

    ListItem get(int position);

    int removeItem(String key);
}
