/*
 * Tests how signed gateway routing configurations are parsed, scheduled and stored. A legacy
 * schema-2 body built from a SyncPolicy anchor serves as the base, and single-field mutations of
 * copies show which shapes parsing must reject. The parsed result is then queried for which
 * endpoint is live at given times. Finally, installs into a fresh context check encrypted storage,
 * version ordering, pin persistence and which updates are refused. Every step depends on the same
 * key pair, pin and anchor set up at the start.
 */
package org.dralara.app;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Captures fourteen values for the member editor and forwards them in order. Several share a type
 * (four EditTexts, five CheckBoxes, two Lists, two Spinners), so swapping any two of the same type
 * would still compile but would hand the wrong widget to the editor.
 */
public final class MemberEdit implements ScenarioActivity.Change {
    public final ScenarioActivity activity;
    public final EditText name;
    public final EditText cents;
    public final EditText receipt;
    public final EditText announced;
    public final String id;
    public final CheckBox invited;
    public final CheckBox overdue;
    public final List helpers;
    public final Spinner helper;
    public final CheckBox pledge;
    public final List candidates;
    public final Spinner vote;
    public final CheckBox paid;
    public final CheckBox amin;

    /**
     * Stores each argument as given without null checks, so a missing widget only surfaces once
     * run hands it to saveMember.
     */
    public MemberEdit(ScenarioActivity activity, EditText name, EditText cents, EditText receipt, EditText announced, String id, CheckBox invited, CheckBox overdue, List helpers, Spinner helper, CheckBox pledge, List candidates, Spinner vote, CheckBox paid, CheckBox amin) {
        this.activity = activity;
        this.name = name;
        this.cents = cents;
        this.receipt = receipt;
        this.announced = announced;
        this.id = id;
        this.invited = invited;
        this.overdue = overdue;
        this.helpers = helpers;
        this.helper = helper;
        this.pledge = pledge;
        this.candidates = candidates;
        this.vote = vote;
        this.paid = paid;
        this.amin = amin;
    }

    @Override
    public final void run() throws Exception {
        // Because only references were captured, saveMember reads the widgets' contents as they
        // are when run is called, not when this object was built, and any exception it throws
        // passes straight through run.
        this.activity.saveMember(this.name, this.cents, this.receipt, this.announced, this.id, this.invited, this.overdue, this.helpers, this.helper, this.pledge, this.candidates, this.vote, this.paid, this.amin);
    }
}
