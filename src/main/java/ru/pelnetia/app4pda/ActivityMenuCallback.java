package ru.pelnetia.app4pda;

/**
 * Told by the application each time WorkService is bound, so that the listener can use
 * app4pda.getWorkService().
 */
public interface ActivityMenuCallback {
    void onWorkServiceConnected();
}
