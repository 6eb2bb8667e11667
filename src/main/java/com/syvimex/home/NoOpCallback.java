/*
 * Dialog listener that ignores the result; the copy dialogs here pass it when no input needs
 * handling.
 */
package com.syvimex.home;

import app.util.CopyDialog;

class NoOpCallback implements CopyDialog.InputListener {
    final SelectPageOrDialog parent;

    NoOpCallback(SelectPageOrDialog parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(boolean approve, String inputText) {
        // No-op
    }
}
