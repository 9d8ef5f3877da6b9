package org.dralara.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Runnable holding the arguments captured when it is created. int and references are fixed then,
 * but the int[] and List stay shared, so later changes to their contents are seen.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda108 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ Button f$6;
    public final /* synthetic */ Button f$7;
    public final /* synthetic */ LinearLayout f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda108(MainActivity mainActivity, LinearLayout linearLayout, int[] iArr, List list, TextView textView, int i, Button button, Button button2, LinearLayout linearLayout2) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = iArr;
        this.f$3 = list;
        this.f$4 = textView;
        this.f$5 = i;
        this.f$6 = button;
        this.f$7 = button2;
        this.f$8 = linearLayout2;
    }

    @Override
    public final void run() {
        // Argument order must match the target method's parameter list.
        this.f$0._lambda$openPagedDetails$14$org_dralara_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
