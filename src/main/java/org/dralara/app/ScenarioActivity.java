package org.dralara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Studio editor of the sample group (ScenarioState): capacity, stage presets, members, voting,
 * national figures and appearance. Every edit runs as a Change, is saved, and the preview opens
 * the normal home through ScenarioPreviewActivity.
 */
public final class ScenarioActivity extends Activity {
    /** One edit of the state; an exception undoes it by reloading the last saved state. */
    interface Change { void run() throws Exception; }

    private ScenarioState state;
    private LinearLayout column;
    private String tests = "در حال اجرای آزمون‌های استودیو…";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        state = ScenarioState.load(this);
        ScrollView scroll = new ScrollView(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.setPadding(dp(16), dp(16), dp(16), dp(32));
        scroll.addView(column);
        setContentView(scroll);
        render();
        new Thread(() -> {
            String lines = ScenarioTests.run() + "\n" + ScenarioLedgerTests.run(getApplicationContext());
            runOnUiThread(() -> { tests = lines; if (!isDestroyed()) render(); });
        }, "studio-tests").start();
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /** Runs the edit, saves it and redraws; a failed edit leaves the saved state untouched. */
    void apply(Change change) {
        try {
            change.run();
            state.save(this);
        } catch (Exception error) {
            state = ScenarioState.load(this);
            OwnerUi237.toast(this, error.getMessage() == null ? error.toString() : error.getMessage(), Toast.LENGTH_LONG).show();
        }
        render();
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        OwnerUi237.setText(view, value);
        view.setTextSize(15);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, Object value, boolean number) {
        EditText field = new EditText(this);
        OwnerUi237.setHint(field, hint);
        field.setText(String.valueOf(value));
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        parent.addView(field);
        return field;
    }

    private CheckBox check(LinearLayout parent, String label, boolean value) {
        CheckBox box = new CheckBox(this);
        OwnerUi237.setText(box, label);
        box.setChecked(value);
        parent.addView(box);
        return box;
    }

    /** A spinner over ids; "" is shown as "هیچ‌کدام". */
    private Spinner spinner(LinearLayout parent, List<String> ids, String selected) {
        List<String> labels = new ArrayList<>();
        for (String id : ids) labels.add(id.isEmpty() ? "هیچ‌کدام" : state.find(id) == null ? id : state.find(id).name);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(Math.max(0, ids.indexOf(selected)));
        parent.addView(spinner);
        return spinner;
    }

    private void button(LinearLayout parent, String label, Change change) {
        Button button = new Button(this);
        OwnerUi237.setText(button, label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> apply(change));
        parent.addView(button);
    }

    private LinearLayout dialogColumn() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        return box;
    }

    private void show(String title, LinearLayout box, Change change) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new OwnerUi237.Builder(this).setTitle(OwnerUi237.text(title)).setView(scroll)
                .setNegativeButton(OwnerUi237.text("بستن"), null)
                .setPositiveButton(OwnerUi237.text("ثبت"), (dialog, which) -> apply(change)).show();
    }

    private void render() {
        column.removeAllViews();
        text(column, tests).setTextSize(12);
        text(column, state.title + " · ظرفیت " + state.capacity + " · اعضا " + state.members.size()
                + " · مرحله " + state.stage() + (state.forcedStage == 0 ? " (خودکار)" : " (ثابت؛ پیشرفت اعضا: " + state.derivedStage() + ")"));
        button(column, "پیش‌نمایش در صفحهٔ اصلی", () -> startActivity(new Intent(this, ScenarioPreviewActivity.class)
                .putExtra("studioScenario", state.encode().toString())));

        LinearLayout size = new LinearLayout(this);
        size.setOrientation(LinearLayout.VERTICAL);
        column.addView(size);
        EditText capacity = field(size, "ظرفیت (۱ تا ۱۰۰)", state.capacity, true);
        EditText count = field(size, "تعداد اعضا", state.members.size(), true);
        button(size, "ثبت ظرفیت و تعداد", () -> state.resize((int) ScenarioState.bounded(number(capacity), 100), (int) ScenarioState.bounded(number(count), 100)));
        button(size, "شروع با انتخاب ظرفیت ۱۰، ۵۰ یا ۱۰۰", state::prepareCapacityChoice);

        LinearLayout presets = new LinearLayout(this);
        column.addView(presets);
        for (int stage = 1; stage <= 6; stage++) {
            int target = stage;
            button(presets, String.valueOf(target), () -> state.preset(target));
        }
        List<String> stages = new ArrayList<>();
        for (int stage = 0; stage <= 6; stage++) stages.add(String.valueOf(stage));
        text(column, "مرحلهٔ ثابت (۰ = خودکار)");
        Spinner forced = spinner(column, stages, String.valueOf(state.forcedStage));
        button(column, "ثبت مرحلهٔ ثابت", () -> state.forcedStage = forced.getSelectedItemPosition());
        button(column, "همه دعوت کرده‌اند", () -> state.setAllInvited(true));
        button(column, "هیچ دعوتی انجام نشده", () -> state.setAllInvited(false));
        button(column, "واگذاری یک دعوت به من", state::assignToMe);

        text(column, "اعضا");
        for (ScenarioState.Member member : state.members)
            button(column, member.name + (member.invited ? " · دعوت" : "") + (member.overdue ? " · مهلت گذشته" : "")
                    + (member.pledgeSet ? " · نیت " + member.cents : "") + (member.voted ? " · رأی" : "")
                    + (member.paid ? " · پرداخت" : "") + (member.id.equals(state.amin) ? " · امین" : ""),
                    () -> editMember(member.id));
        button(column, "رأی‌گیری و امین", this::openVotingEditor);

        text(column, "آمار ملی و نمایش");
        CheckBox automatic = check(column, "آمار خودکار از گروه نمونه", state.automaticStats);
        EditText groups = field(column, "تعداد گروه‌ها", state.nationalGroups, true);
        EditText members = field(column, "تعداد همراهان", state.nationalMembers, true);
        EditText actual = field(column, "مبلغ تحویل‌شده (سنت)", state.nationalActual, true);
        EditText potential = field(column, "مبلغ نیت‌ها (سنت)", state.nationalPotential, true);
        EditText title = field(column, "عنوان", state.title, false);
        EditText notice = field(column, "اطلاعات پرداخت خیریه", state.notice, false);
        // In the order of CommunityJourneyScreen.background's kinds.
        List<String> backgrounds = Arrays.asList("کره و پرچم", "پرچم ایران", "میدان آزادی", "پرچم در شبکه", "پرچم مداری");
        text(column, "پس‌زمینه");
        Spinner background = spinner(column, backgrounds, backgrounds.get(state.background));
        CheckBox animate = check(column, "نمایش متحرک", state.animate);
        button(column, "ثبت آمار و نمایش", () -> {
            state.nationalGroups = ScenarioState.bounded(number(groups), 1_000_000_000L);
            state.nationalMembers = ScenarioState.bounded(number(members), 1_000_000_000L);
            state.nationalActual = ScenarioState.bounded(number(actual), 100_000_000_000_000L);
            state.nationalPotential = ScenarioState.bounded(number(potential), 100_000_000_000_000L);
            state.automaticStats = automatic.isChecked();
            state.title = ScenarioState.limited(title.getText().toString(), 80);
            state.notice = ScenarioState.limited(notice.getText().toString(), 1_000);
            state.background = background.getSelectedItemPosition();
            state.animate = animate.isChecked();
        });
    }

    private static long number(EditText field) {
        try {
            return Long.parseLong(field.getText().toString().trim());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("عدد نامعتبر است.");
        }
    }

    /** An empty field or -1 means "not set". */
    private static long optionalAmount(EditText field) {
        if (field.getText().toString().trim().isEmpty()) return -1;
        long value = number(field);
        return value == -1 ? -1 : ScenarioState.bounded(value, ScenarioState.MAX_CENTS);
    }

    private void editMember(String id) {
        ScenarioState.Member member = state.find(id);
        if (member == null) return;
        LinearLayout box = dialogColumn();
        EditText name = field(box, "نام", member.name, false);
        EditText cents = field(box, "مبلغ نیت (سنت)", member.cents, true);
        EditText receipt = field(box, "مبلغ دریافت‌شده (سنت؛ خالی = نامشخص)", member.receiptCents < 0 ? "" : member.receiptCents, true);
        EditText announced = field(box, "مبلغ اعلام‌شده (سنت؛ خالی = نامشخص)", member.announcedCents < 0 ? "" : member.announcedCents, true);
        CheckBox invited = check(box, "دعوت موفق", member.invited);
        CheckBox overdue = check(box, "مهلت دعوت گذشته", member.overdue);
        List<String> helpers = new ArrayList<>();
        helpers.add("");
        for (ScenarioState.Member other : state.members) if (!other.id.equals(id)) helpers.add(other.id);
        text(box, "دستیار دعوت");
        Spinner helper = spinner(box, helpers, member.helper);
        CheckBox pledge = check(box, "نیت ثبت شده", member.pledgeSet);
        List<String> candidates = new ArrayList<>();
        candidates.add("");
        for (ScenarioState.Member other : state.members)
            if (state.votingCandidates.isEmpty() || state.votingCandidates.contains(other.id)) candidates.add(other.id);
        text(box, "رأی به");
        Spinner vote = spinner(box, candidates, member.voteFor);
        CheckBox paid = check(box, "پرداخت دریافت شده", member.paid);
        CheckBox amin = check(box, "امین گروه", id.equals(state.amin));
        show(member.name, box, new MemberEdit(this, name, cents, receipt, announced, id,
                invited, overdue, helpers, helper, pledge, candidates, vote, paid, amin));
    }

    void saveMember(EditText name, EditText cents, EditText receipt, EditText announced,
            String id, CheckBox invited, CheckBox overdue, List helpers, Spinner helper, CheckBox pledge, List candidates,
            Spinner vote, CheckBox paid, CheckBox amin) throws Exception {
        ScenarioState.Member member = state.find(id);
        if (member == null) throw new IllegalArgumentException("عضو نمونه پیدا نشد.");
        String value = ScenarioState.limited(name.getText().toString(), 60);
        if (value.isEmpty()) throw new IllegalArgumentException("نام را بنویسید.");
        member.name = value;
        member.cents = ScenarioState.bounded(number(cents), ScenarioState.MAX_CENTS);
        member.receiptCents = optionalAmount(receipt);
        member.announcedCents = optionalAmount(announced);
        member.invited = invited.isChecked();
        member.overdue = overdue.isChecked();
        member.helper = (String) helpers.get(helper.getSelectedItemPosition());
        member.pledgeSet = pledge.isChecked();
        state.setVote(member, (String) candidates.get(vote.getSelectedItemPosition()));
        member.paid = paid.isChecked();
        if (amin.isChecked()) state.amin = id;
        else if (id.equals(state.amin)) state.amin = "";
    }

    private void openVotingEditor() {
        LinearLayout box = dialogColumn();
        text(box, "دور رأی‌گیری " + state.ballotRound + " · رأی‌ها " + state.votes() + " از " + state.members.size());
        EditText abstentions = field(box, "تعداد ممتنع", state.votingAbstentions, true);
        CheckBox closed = check(box, "رأی‌گیری بسته شده", state.votingClosed);
        List<String> ids = new ArrayList<>();
        ids.add("");
        for (ScenarioState.Member member : state.members) ids.add(member.id);
        text(box, "امین");
        Spinner amin = spinner(box, ids, state.amin);
        CheckBox complete = check(box, "دریافت‌های امین کامل است", state.aminComplete);
        button(box, "شروع دوباره رأی‌گیری", () -> { state.resetVoting(); state.ensureVoting(System.currentTimeMillis()); });
        show("رأی‌گیری و امین", box, new VotingEdit(this, abstentions, ids, closed, amin, complete));
    }

    void saveVoting(EditText abstentions, List ids, CheckBox closed,
            Spinner amin, CheckBox complete) throws Exception {
        state.votingAbstentions = (int) ScenarioState.bounded(number(abstentions), state.members.size());
        state.votingClosed = closed.isChecked();
        state.amin = (String) ids.get(amin.getSelectedItemPosition());
        state.aminComplete = complete.isChecked();
    }
}
