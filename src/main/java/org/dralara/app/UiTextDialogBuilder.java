/*
 * Subclasses AlertDialog.Builder so each dialog it creates, when shown, passes its window to
 * UiTextWindows.attach with the owning activity, then applies OrganizationChrome.dialog.
 */
package org.dralara.app;

import android.app.AlertDialog;

final class UiTextDialogBuilder extends AlertDialog.Builder {
    private final MainActivity owner;

    UiTextDialogBuilder(MainActivity owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(ignored -> {
            UiTextWindows.attach(owner, dialog.getWindow());
            OrganizationChrome.dialog(dialog);
        });
        return dialog;
    }
}
