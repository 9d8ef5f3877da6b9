/*
 * Builds an offline reminder dialog with the explanation, the steps and three buttons: start
 * Bluetooth, open the status dashboard, or dismiss. The created dialog is kept in a field, which
 * lets show() refuse a second copy and lets close() dismiss it.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Reminder, shown while the phone is offline, that nearby phones can still exchange records over
 * Bluetooth. MainActivity decides when to show it; show() keeps a single dialog.
 */
final class BluetoothReminder {
    final MainActivity owner;
    AlertDialog dialog;

    BluetoothReminder(MainActivity owner) {
        this.owner = owner;
    }

    void show() {
        // Returns while a reminder is already on screen, so repeated calls never stack dialogs.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout column = BluetoothUi.column(owner);
        column.setPadding(BluetoothUi.dp(owner, 14), BluetoothUi.dp(owner, 14),
                BluetoothUi.dp(owner, 14), BluetoothUi.dp(owner, 14));
        BluetoothUi.add(owner, column, BluetoothUi.label(owner, "یادآور بلوتوث", 20, BluetoothUi.PAPER, true), -2, 0);
        BluetoothUi.add(owner, column, BluetoothUi.label(owner,
                "اینترنت در دسترس نیست. با روشن‌کردن بلوتوث، این گوشی اطلاعات امضاشدهٔ گروه را با گوشی‌های "
                        + "نزدیک که برنامه را باز دارند مبادله می‌کند.", 14, BluetoothUi.MINT, false), -2, 8);
        BluetoothUi.steps(owner, column);
        BluetoothUi.add(owner, column, BluetoothUi.button(owner, "فعال‌سازی بلوتوث و کشف خودکار", true, () -> {
            // Closes the reminder before starting Bluetooth or opening the dashboard, so those
            // prompts do not appear beneath it.
            close();
            owner.perform(owner::startBluetooth);
        }), 48, 14);
        BluetoothUi.add(owner, column, BluetoothUi.button(owner, "وضعیت ارتباط بلوتوث", false, () -> {
            close();
            BluetoothDashboard.open(owner);
        }), 48, 8);
        BluetoothUi.add(owner, column, BluetoothUi.button(owner, "بعداً", false, this::close), 48, 8);
        ScrollView scroll = new ScrollView(owner);
        scroll.addView(column);
        AlertDialog created = new UiTextDialogBuilder(owner).setView(BluetoothUi.shell(owner, scroll)).create();
        // Stored before show(), so the guard above and close() see this dialog right away.
        dialog = created;
        created.show();
        BluetoothUi.dialog(created);
    }

    private void close() {
        if (dialog != null) dialog.dismiss();
    }
}
