/*
 * Stub: replacement for material-menu's icon state (MaterialMenuDrawable.IconState, kept here under
 * the name the app's code uses). It lists the states that the drawer toggle's icon can show.
 */
package com.b.a.a_2;

public enum b_2 {
    BURGER, ARROW, X, CHECK
}
