package ru.pelnetia.app4pda.animation;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the lists: added rows fade in, removed rows fade out and changed rows
 * cross-fade; moves slide as in DefaultItemAnimator.
 */
public class FadeItemAnimator extends DefaultItemAnimator {

    public FadeItemAnimator() {
        setSupportsChangeAnimations(true);
    }
}
