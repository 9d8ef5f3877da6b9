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
public final /* synthetic */ class ScenarioActivity$$ExternalSyntheticLambda19 implements ScenarioActivity.Change { // from class: org.dralara.app.ScenarioActivity$$ExternalSyntheticLambda19
    public final /* synthetic */ ScenarioActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ CheckBox f$5;

    public /* synthetic */ ScenarioActivity$$ExternalSyntheticLambda19(ScenarioActivity scenarioActivity, EditText editText, List list, CheckBox checkBox, Spinner spinner, CheckBox checkBox2) {
        this.f$0 = scenarioActivity;
        this.f$1 = editText;
        this.f$2 = list;
        this.f$3 = checkBox;
        this.f$4 = spinner;
        this.f$5 = checkBox2;
    }

    @Override // org.dralara.app.ScenarioActivity.Change
    public final void run() throws Exception {
        this.f$0._lambda$openVotingEditor$42$org_dralara_app_ScenarioActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
