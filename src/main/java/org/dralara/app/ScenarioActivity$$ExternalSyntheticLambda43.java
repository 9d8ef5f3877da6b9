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
public final /* synthetic */ class ScenarioActivity$$ExternalSyntheticLambda43 implements ScenarioActivity.Change { // from class: org.dralara.app.ScenarioActivity$$ExternalSyntheticLambda43
    public final /* synthetic */ ScenarioActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ CheckBox f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ List f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ CheckBox f$10;
    public final /* synthetic */ List f$11;
    public final /* synthetic */ Spinner f$12;
    public final /* synthetic */ CheckBox f$13;
    public final /* synthetic */ CheckBox f$14;

    public /* synthetic */ ScenarioActivity$$ExternalSyntheticLambda43(ScenarioActivity scenarioActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, String str, CheckBox checkBox, CheckBox checkBox2, List list, Spinner spinner, CheckBox checkBox3, List list2, Spinner spinner2, CheckBox checkBox4, CheckBox checkBox5) {
        this.f$0 = scenarioActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = str;
        this.f$6 = checkBox;
        this.f$7 = checkBox2;
        this.f$8 = list;
        this.f$9 = spinner;
        this.f$10 = checkBox3;
        this.f$11 = list2;
        this.f$12 = spinner2;
        this.f$13 = checkBox4;
        this.f$14 = checkBox5;
    }

    @Override // org.dralara.app.ScenarioActivity.Change
    public final void run() throws Exception {
        this.f$0._lambda$editMember$38$org_dralara_app_ScenarioActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
