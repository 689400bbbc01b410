/*
 * Replacement for material-dialogs' DialogAction (the library needs the old support libraries,
 * which the registry does not serve): which button of a dialog was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * The library also has NEUTRAL and NEGATIVE.
     */
    POSITIVE
}
