/*
 * Exposes two text getters and a pair of integer values.
 */
package ru.pelnetia.app4pda.items;

public interface Labeled {

    String getTitle2();

    String getSubtitle();

    int getStartValue();

    int getEndValue();

}
