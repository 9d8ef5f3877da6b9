/*
 * Captures the activity and five widgets of the voting editor when constructed and, when run as a
 * Change, hands them unchanged to the activity's saveVoting, so the widgets are read only once run
 * is called.
 */
package org.dralara.app;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Holds the activity and the voting editor's widgets so the edit can run later as a Change. Each
 * field is passed on in the same position, so the field order must match the parameters of the
 * target method.
 */
public final class VotingEdit implements ScenarioActivity.Change {
    public final ScenarioActivity activity;
    public final EditText abstentions;
    public final List ids;
    public final CheckBox closed;
    public final Spinner amin;
    public final CheckBox complete;

    public VotingEdit(ScenarioActivity activity, EditText abstentions, List ids, CheckBox closed, Spinner amin, CheckBox complete) {
        this.activity = activity;
        this.abstentions = abstentions;
        this.ids = ids;
        this.closed = closed;
        this.amin = amin;
        this.complete = complete;
    }

    @Override
    public final void run() throws Exception {
        // Any exception from saveVoting propagates to whoever runs the Change; ids is a raw List
        // and passes through with no check on its elements.
        this.activity.saveVoting(this.abstentions, this.ids, this.closed, this.amin, this.complete);
    }
}
