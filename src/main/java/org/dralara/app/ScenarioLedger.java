/*
 * Runs a self-contained sample group for a preview screen, standing in for the networked ledger
 * with one in-memory ScenarioState. Member actions arrive as typed events through add, which
 * validates them against the current stage, mutates the state, may advance the stage, and persists
 * a JSON snapshot to shared preferences. Each mutating path snapshots first and restores that
 * snapshot if anything throws, so a failed event leaves state and metadata unchanged. groups
 * rebuilds a single SampleGroup view from the state on every call, and the voting helpers read
 * that view to decide when a ballot can close. Import, export and sync operations are refused or
 * return empty results.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScenarioLedger extends Ledger {
  static final String GROUP_ID = "studio-sample";
  static final String PREVIEW_PREFS = "studio-main-preview";
  static final String SAMPLE_CHARITY = "sample-charity";

  /**
   * Rebuilt from the caller's scenario through encode and decode rather than holding the caller's
   * instance; restoreSnapshot copies fields into this same object because the reference is final.
   */
  final ScenarioState state;
  private final Context host;
  /**
   * Members who asked to start the next round; cleared whenever a round resets or capacity is
   * chosen.
   */
  private final Set<String> continued = new LinkedHashSet<>();
  /**
   * Donors whose payment is announced but not yet confirmed by the amin; restored only for
   * pledged, positive, unpaid members.
   */
  private final Set<String> announcedPayments = new LinkedHashSet<>();
  /**
   * Current round number; add rejects any event whose claimed round differs, so views built in an
   * earlier round cannot act.
   */
  private int sampleRound;

  /**
   * Identity fields are fixed to the local sample member and inherited events are cleared, so the
   * base ledger starts with no real history before saved round metadata and voting are restored.
   */
  ScenarioLedger(Context context, ScenarioState scenario) throws Exception {
    super(isolated(context));
    host = context.getApplicationContext();
    state = ScenarioState.decode(scenario.encode());
    me = "member-1";
    name = state.own().name;
    secret = null;
    publicKey = "studio-local-sample";
    events.clear();
    restoreLocalRound();
    state.ensureVoting(System.currentTimeMillis());
  }

  /**
   * Gives the base ledger a separate files directory and prefixed preference names, so its own
   * storage lands apart from the app's normal files and preferences.
   */
  private static Context isolated(Context context) throws IOException {
    Context app = context.getApplicationContext();
    File directory = new File(app.getFilesDir(), "studio-preview-ledger");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("فضای جداگانهٔ نمونه ساخته نشد.");
    return new ContextWrapper(app) {
      @Override
      public File getFilesDir() { return directory; }

      @Override
      public SharedPreferences getSharedPreferences(String name, int mode) {
        // For example a request for "ledger" opens "studio_preview_ledger_ledger" on the real
        // application context.
        return app.getSharedPreferences("studio_preview_ledger_" + name, mode);
      }

      // Returning the wrapper keeps the redirection in place for code that asks for the
      // application context.
      @Override
      public Context getApplicationContext() { return this; }
    };
  }

  /**
   * Restores only round metadata, not the state itself, and only when the saved snapshot encodes
   * exactly the same scenario; any parse error leaves defaults in place.
   */
  private void restoreLocalRound() {
    try {
      SharedPreferences preferences = host.getSharedPreferences(PREVIEW_PREFS, Context.MODE_PRIVATE);
      String saved = preferences.getString("snapshot", "");
      if (saved.isEmpty()) return;
      JSONObject body = new JSONObject(saved);
      ScenarioState decoded = ScenarioState.decode(body);
      // String comparison of both encodings means a changed scenario discards the stale round,
      // continuation and payment lists.
      if (decoded.encode().toString().equals(state.encode().toString())) restoreMetadata(body);
    } catch (Exception ignored) {
      // یک پیش‌نمایش خراب نباید باعث بسته‌شدن اپ شود.
    }
  }

  /**
   * Adds the three metadata fields on top of the state encoding, and the same text serves both for
   * persistence and as the rollback point in create and add.
   */
  synchronized String snapshot() throws Exception {
    JSONObject body = state.encode();
    body.put("sampleRound", sampleRound);
    body.put("sampleContinuations", new JSONArray(continued));
    body.put("sampleAnnouncedPayments", new JSONArray(announcedPayments));
    String text = body.toString();
    // The limit is measured in UTF-8 bytes, so Persian names count two bytes per letter against
    // the 65536-byte cap.
    if (text.getBytes(StandardCharsets.UTF_8).length > 64 * 1024)
      throw new IOException("نمونه بیش از حد مجاز بزرگ است.");
    return text;
  }

  /**
   * The write uses apply, so it completes asynchronously; the name is refreshed afterwards because
   * events can rename the own member.
   */
  private void persistSample() throws Exception {
    String text = snapshot();
    // snapshot محلی جدا ذخیره می‌شود تا نام، ثبت‌نام و پرداخت نمونه گم نشود.
    host.getSharedPreferences(PREVIEW_PREFS, Context.MODE_PRIVATE).edit()
        .putString("snapshot", text).putBoolean("active", true).apply();
    name = state.own().name;
  }

  /**
   * Used only for rollback: it overwrites the live state field by field and then reloads metadata,
   * which must follow because restoreMetadata checks ids against the restored members.
   */
  private void restoreSnapshot(String text) throws Exception {
    JSONObject body = new JSONObject(text);
    ScenarioState decoded = ScenarioState.decode(body);
    state.members.clear();
    state.members.addAll(decoded.members);
    state.capacity = decoded.capacity;
    state.forcedStage = decoded.forcedStage;
    state.background = decoded.background;
    state.title = decoded.title;
    state.amin = decoded.amin;
    state.notice = decoded.notice;
    state.aminComplete = decoded.aminComplete;
    state.finalAmin = decoded.finalAmin;
    state.finalCharity = decoded.finalCharity;
    state.capacityChoice = decoded.capacityChoice;
    state.automaticStats = decoded.automaticStats;
    state.animate = decoded.animate;
    state.nationalGroups = decoded.nationalGroups;
    state.nationalMembers = decoded.nationalMembers;
    state.nationalActual = decoded.nationalActual;
    state.nationalPotential = decoded.nationalPotential;
    state.copyVoting(decoded);
    restoreMetadata(body);
    name = state.own().name;
  }

  /**
   * Each list reads at most 100 entries, and a negative round is clamped to zero.
   */
  private void restoreMetadata(JSONObject body) {
    sampleRound = Math.max(0, body.optInt("sampleRound", 0));
    continued.clear();
    JSONArray restored = body.optJSONArray("sampleContinuations");
    if (restored != null) for (int i = 0; i < restored.length() && i < 100; i++) {
      // فقط عضو واقعی این نمونه مجاز است.
      String id = restored.optString(i);
      if (state.find(id) != null) continued.add(id);
    }
    // پرداخت‌های اعلام‌شده‌ای که هنوز دریافت نشده‌اند بازگردانده می‌شوند.
    announcedPayments.clear(); JSONArray announced = body.optJSONArray("sampleAnnouncedPayments");
    if (announced != null) for (int i = 0; i < announced.length() && i < 100; i++) {
      String id = announced.optString(i); ScenarioState.Member member = state.find(id);
      // A member who is already paid or has no positive pledge is dropped, since only unconfirmed
      // payments belong in this list.
      if (member != null && member.pledgeSet && member.cents > 0 && !member.paid) announcedPayments.add(id);
    }
  }

  /**
   * Returns an empty map until a capacity is chosen; otherwise a fresh SampleGroup keyed by
   * GROUP_ID, so callers never hold a view that later events update.
   */
  @Override public synchronized LinkedHashMap<String, Group> groups() {
    if (state.capacityChoice) return new LinkedHashMap<>();
    SampleGroup group = new SampleGroup();
    for (ScenarioState.Member member : state.members) {
      group.members.put(member.id, member.name);
      if (member.invited) group.invites.put(member.id, "sample-arrival-" + member.id);
      if (!member.helper.isEmpty()) group.helpers.put(member.id, member.helper);
      if (member.pledgeSet) group.pledges.put(member.id, member.cents);
      if (!member.voteFor.isEmpty()) {
        group.votes.put(member.id, member.voteFor);
        group.consents.add(member.id);
      }
      if (member.pledgeSet && member.cents > 0) {
        // اعلام پرداخت پیش از تأیید امین نیز پرداخت‌شده شمرده می‌شود.
        if (member.paid || announcedPayments.contains(member.id) || member.announcedCents >= 0) {
          group.paid.add(member.id);
          // The announced amount wins when it is zero or more, so a member pledging 5000 who
          // announced 4000 shows 4000 paid.
          group.paidAmounts.put(member.id, member.announcedCents >= 0 ? member.announcedCents : member.cents);
        }
        if (member.paid) {
          group.received.add(member.id);
          // Likewise the amin's confirmed receipt amount replaces the pledge once it is recorded.
          group.receivedAmounts.put(member.id, member.receiptCents >= 0 ? member.receiptCents : member.cents);
        }
      }
    }
    group.votingV2 = true;
    // A chosen amin closes voting in the view even if the state flag was never set.
    group.votingClosed = state.votingClosed || !state.amin.isEmpty();
    group.ballotRound = state.ballotRound;
    group.votingStarted = state.votingStarted;
    group.votingAbstentions = state.votingAbstentions;
    group.votingCandidates.addAll(state.votingCandidates);
    group.amin = state.amin.isEmpty() ? null : state.amin;
    group.collectionStarted = state.collectionStarted;
    group.notice = state.notice;
    group.full = state.aminComplete;
    group.finalAmin = state.finalAmin;
    group.finalCharity = state.finalCharity;
    group.continuations.addAll(continued);
    LinkedHashMap<String, Group> result = new LinkedHashMap<>();
    result.put(GROUP_ID, group);
    return result;
  }

  /**
   * Lists members still marked overdue who have not yet accepted an invitation.
   */
  Set<String> overdueMembers() {
    HashSet<String> result = new HashSet<>();
    for (ScenarioState.Member member : state.members)
      if (!member.invited && member.overdue) result.add(member.id);
    return result;
  }

  /**
   * Invitations exist only in stages 1 and 2: stage 1 adds members up to capacity, and stage 2
   * requires the owner to be a member whose invitation is still open.
   */
  @Override public synchronized String invite(Group group, String owner) throws Exception {
    if (group == null || !GROUP_ID.equals(group.id)
        || (state.stage() != 1 && state.stage() != 2))
      throw new IOException("این نمونه دعوت فعال ندارد.");
    if (state.stage() == 1 && state.members.size() >= state.capacity)
      throw new IOException("ظرفیت این گروه نمونه تکمیل شده است.");
    if (state.stage() == 2) {
      ScenarioState.Member inviter = state.find(owner);
      if (inviter == null || inviter.invited) throw new IOException("این دعوت نمونه فعال نیست.");
    }
    return new Uri.Builder()
        .scheme("dralara-preview").authority("studio")
        .appendPath(state.stage() == 1 ? "group" : "fresh")
        .appendQueryParameter("group", GROUP_ID)
        .appendQueryParameter("owner", owner == null ? "" : owner)
        .appendQueryParameter("capacity", Integer.toString(state.capacity))
        .appendQueryParameter("round", Integer.toString(sampleRound))
        .build().toString();
  }

  private static IOException unsupported() {
    return new IOException("این صفحه فقط نمونهٔ آزمایشگاه است؛ ورود و انتقال دادهٔ واقعی در آن انجام نمی‌شود.");
  }

  /**
   * Every rule failure becomes an IOException, which add's catch block turns into a rollback.
   */
  private void require(boolean condition, String message) throws IOException {
    if (!condition) throw new IOException(message);
  }

  public JSONObject decode(String uri) throws Exception { throw unsupported(); }

  public synchronized int merge(String bundle) throws Exception { throw unsupported(); }

  /**
   * Capacity may be chosen only once and only as 10, 50 or 100; choosing it resets round metadata
   * before the first save.
   */
  public synchronized String create(int capacity) throws Exception {
    if (!state.capacityChoice) throw new IOException("ظرفیت این گروه نمونه قبلاً انتخاب شده است.");
    if (capacity != 10 && capacity != 50 && capacity != 100)
      throw new IOException("ظرفیت گروه باید ۱۰، ۵۰ یا ۱۰۰ نفر باشد.");
    String before = snapshot();
    try {
      state.selectCapacity(capacity);
      sampleRound = 0;
      continued.clear();
      announcedPayments.clear();
      persistSample();
      return GROUP_ID;
    } catch (Exception e) {
      restoreSnapshot(before);
      throw e;
    }
  }

  public synchronized void markSynced(String bundle) throws Exception { throw unsupported(); }

  /**
   * An empty JSON array, so nothing from the sample can be exported.
   */
  public synchronized String export() { return "[]"; }

  @Override public synchronized List<JSONObject> bodies() { return new ArrayList<>(); }

  /**
   * Saving the base ledger goes to the preview snapshot instead.
   */
  @Override synchronized void save() throws Exception { persistSample(); }

  public String charity() { return SAMPLE_CHARITY; }

  public void setCharity(String value) {
    throw new IllegalArgumentException("هویت خیریهٔ نمونه ثابت است.");
  }

  /**
   * The name is limited to 60 characters and the old one is put back if saving fails, with the
   * failure rethrown as IllegalArgumentException.
   */
  public synchronized void setName(String value) {
    String next = ScenarioState.limited(value, 60);
    if (next.isEmpty()) throw new IllegalArgumentException("نام را بنویسید.");
    String previous = state.own().name;
    try {
      state.own().name = next;
      persistSample();
    } catch (Exception e) {
      state.own().name = previous;
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Single entry point for sample events: the round, group and capacity precondition is checked
   * before anything is saved for rollback.
   */
  public synchronized JSONObject add(String type, String groupId, int claimedRound,
      JSONObject body) throws Exception {
    // پیش از انتخاب ظرفیت هیچ رویدادی پذیرفته نمی‌شود.
    require(!state.capacityChoice && GROUP_ID.equals(groupId)
        && claimedRound == sampleRound && body != null,
        "ابتدا ظرفیت گروه نمونه را انتخاب کنید.");
    String before = snapshot();
    // Captured before the switch so each rule and the stage advance below judge the stage at
    // entry, not after this event's changes.
    int previousStage = state.stage();
    ScenarioState.Member own = state.own();
    try {
      switch (type == null ? "" : type) {
        case "delegate": {
          String voter = body.getString("owner");
          ScenarioState.Member target = state.find(voter);
          require(previousStage == 2 && own.invited,
              "ابتدا دعوت خودتان را با موفقیت کامل کنید.");
          require(target != null && !target.invited && target.helper.isEmpty()
              && !voter.equals(me), "این دعوت قابل واگذاری نیست.");
          target.helper = me;
          break;
        }
        case "pledge":
          require(previousStage == 3, "مرحلهٔ نیت کمک فعال نیست.");
          long pledge = exactLong(body, "cents");
          // Amounts are in cents and capped at one trillion, which keeps later sums well inside a
          // long.
          require(pledge >= 0 && pledge <= 1_000_000_000_000L, "مبلغ نمونه معتبر نیست.");
          own.pledgeSet = true; own.cents = pledge; break;
        case "startVoting":
          require(previousStage == 4 && state.amin.isEmpty(),
              "مرحلهٔ انتخاب امین فعال نیست.");
          state.ensureVoting(System.currentTimeMillis());
          break;
        case "vote": {
          state.ensureVoting(System.currentTimeMillis());
          String candidate = body.getString("candidate");
          Group group = groups().get(GROUP_ID);
          // The group view is built after ensureVoting so canVote sees the current ballot; a stale
          // ballot number fails even for an otherwise valid vote.
          require(exactLong(body, "ballot") == state.ballotRound
                  && group.canVote(me, candidate, System.currentTimeMillis()),
              "این رأی قابل ثبت نیست؛ هر عضو در هر دور فقط یک رأی دارد.");
          state.setVote(own, candidate); break;
        }
        case "closeVoting":
          require(exactLong(body, "ballot") == state.ballotRound
              && groups().get(GROUP_ID).votingReadyToClose(System.currentTimeMillis()),
              "رأی‌گیری هنوز پایان نیافته است.");
          closeSampleVoting(System.currentTimeMillis()); break;
        case "lotteryConsent":
        case "draw":
          throw new IOException("انتخاب امین نمونه تنها از رأی معتبر اعضا تعیین می‌شود.");
        case "paid": {
          long amount = exactLong(body, "cents");
          require(previousStage == 4 && !state.amin.isEmpty() && own.pledgeSet
              && own.cents > 0 && amount >= 0 && amount <= 1_000_000_000_000L,
              "مبلغ اعلام‌شدهٔ تحویل معتبر نیست.");
          // ثبت نمونه «اعلام پرداخت» را می‌سازد، نه تحویل نهایی؛
          // امین هنگام دریافت همین ثبت را با مبلغ نهایی تأیید می‌کند.
          if (!own.paid) { own.announcedCents = amount; announcedPayments.add(me); }
          break;
        }
        case "received": {
          String donor = body.getString("donor"); ScenarioState.Member target = state.find(donor);
          long amount = exactLong(body, "cents");
          // Only the amin may confirm, and only for a donor whose payment is paid or announced;
          // the confirmed amount may differ from the pledge.
          require(previousStage == 4 && me.equals(state.amin) && target != null
                  && target.pledgeSet && target.cents > 0
                  && (target.paid || announcedPayments.contains(donor)
                      || target.announcedCents >= 0)
                  && amount >= 0 && amount <= 1_000_000_000_000L,
              "دریافت این مبلغ در نمونه قابل تأیید نیست.");
          target.paid = true; target.receiptCents = amount; announcedPayments.remove(donor); break;
        }
        case "full":
          // Completion requires every donor to have a confirmed receipt.
          require(previousStage == 4 && me.equals(state.amin) && state.received() == state.donors(),
              "ابتدا باید دریافت مبلغ همهٔ مشارکت‌کنندگان نمونه تأیید شده باشد.");
          state.aminComplete = true; break;
        case "notice": {
          String text = ScenarioState.limited(body.getString("text"), 1000);
          require(previousStage == 5 && !text.isEmpty(), "اطلاعات پرداخت نمونه معتبر نیست.");
          state.notice = text; break;
        }
        case "finalAmin":
          // Both final deliveries must report exactly the paid total and need a non-blank notice
          // first.
          require(previousStage == 5 && me.equals(state.amin) && !state.notice.trim().isEmpty()
              && exactLong(body, "cents") == state.paidTotal(),
              "تحویل نهایی امین در این نمونه قابل تأیید نیست.");
          state.finalAmin = true; break;
        case "finalCharity":
          require(previousStage == 5 && !state.notice.trim().isEmpty()
              && exactLong(body, "cents") == state.paidTotal(),
              "تحویل خیریه در این نمونه قابل تأیید نیست.");
          state.finalCharity = true; break;
        case "continue":
          require(previousStage == 6, "این دور نمونه هنوز تکمیل نشده است.");
          continued.add(me);
          // The round resets only when every seat has continued: with capacity 10, the tenth
          // continue calls preset(2), clears both lists and raises the round by one.
          if (continued.size() == state.capacity) {
            state.preset(2);
            continued.clear();
            announcedPayments.clear();
            sampleRound++;
          }
          break;
        default:
          throw unsupported();
      }
      // Forced stages move forward by at most one step per event, each step gated on the stage the
      // event started in.
      if (state.forcedStage != 0) {
        if (previousStage == 2 && state.members.size() == state.capacity
            && state.successful() == state.capacity) state.forcedStage = 3;
        else if (previousStage == 3 && state.responses() == state.capacity)
          state.forcedStage = 4;
        else if (previousStage == 4 && state.aminComplete) state.forcedStage = 5;
        else if (previousStage == 5 && state.finalAmin && state.finalCharity)
          state.forcedStage = 6;
      }
      state.ensureVoting(System.currentTimeMillis());
      JSONObject header = obj("sample", true, "type", type, "group", GROUP_ID,
          "round", sampleRound);
      persistSample();
      return header;
    } catch (Exception e) {
      // Any failure, including a failed save, puts back the state and metadata from before the
      // event and rethrows.
      restoreSnapshot(before); throw e;
    }
  }

  /**
   * Starts or refreshes voting only in stage 4 and persists so the voting start survives restarts.
   */
  @Override
  public synchronized Group beginVoting(String groupId) throws Exception {
    require(GROUP_ID.equals(groupId) && state.stage() == 4,
        "مرحلهٔ انتخاب امین نمونه فعال نیست.");
    state.ensureVoting(System.currentTimeMillis());
    persistSample();
    return groups().get(GROUP_ID);
  }

  @Override
  public synchronized Group beginVoting(Group group) throws Exception {
    // Rejects a group view from an earlier round before delegating to the id-based form.
    require(group != null && group.round == sampleRound,
        "دور گروه نمونه تغییر کرده است.");
    return beginVoting(group.id);
  }

  @Override
  public synchronized JSONObject castVote(String groupId, String candidate)
      throws Exception {
    // The vote carries the round and ballot from the freshly built view, so it passes add's checks
    // unless the state changes in between.
    Group group = beginVoting(groupId);
    return add("vote", groupId, group.round,
        obj("candidate", candidate, "ballot", group.ballotRound));
  }

  @Override
  public synchronized JSONObject castVote(Group group, String candidate)
      throws Exception {
    // This form additionally rejects a view whose ballot number is behind the state.
    require(group != null && group.round == sampleRound
            && group.ballotRound == state.ballotRound,
        "دور رأی‌گیری نمونه تغییر کرده است.");
    return castVote(group.id, candidate);
  }

  @Override
  public synchronized boolean settleVoting(Group group) throws Exception {
    require(group != null && GROUP_ID.equals(group.id) && group.round == sampleRound,
        "گروه نمونه تغییر کرده است.");
    Group live = groups().get(GROUP_ID);
    // Returns false without any change while the ballot is not ready to close.
    if (!live.votingReadyToClose(System.currentTimeMillis())) return false;
    add("closeVoting", GROUP_ID, sampleRound, obj("ballot", live.ballotRound));
    return true;
  }

  @Override public synchronized int finalizeVotingDue() throws Exception {
    // Nothing is due outside stage 4 or after an amin is chosen; otherwise at most one ballot
    // settles, so the count is 0 or 1.
    if (state.stage() != 4 || !state.amin.isEmpty()) return 0;
    return settleVoting(groups().get(GROUP_ID)) ? 1 : 0;
  }

  @Override
  public synchronized int autoFinalizeVotingDue() throws Exception {
    return finalizeVotingDue();
  }

  /**
   * Picks the candidates with the highest tally in votingCandidates order and records the ballot
   * in history.
   */
  private void closeSampleVoting(long closedAt) throws Exception {
    Group live = groups().get(GROUP_ID);
    LinkedHashMap<String, Integer> tally = live.voteTally();
    List<String> leaders = new ArrayList<>(); int best = -1;
    for (String candidate : state.votingCandidates) {
      int count = tally.getOrDefault(candidate, 0);
      // For example tallies A=2, B=2, C=1 give best 2 and leaders A and B; a higher count clears
      // earlier leaders.
      if (count > best) { leaders.clear(); best = count; }
      if (count == best) leaders.add(candidate);
    }
    // An empty candidate list leaves no leader, and the resulting exception rolls back the
    // closeVoting event.
    require(!leaders.isEmpty(), "نامزد معتبری در این دور نمونه وجود ندارد.");
    // Abstentions count members without a vote, such as 10 members and 7 votes giving 3.
    state.votingAbstentions = state.members.size() - state.votes();
    JSONObject result = obj(
        "ballot", state.ballotRound, "started", state.votingStarted,
        "closed", closedAt, "abstentions", state.votingAbstentions,
        "candidates", new JSONArray(state.votingCandidates),
        "votes", new JSONObject(live.votes));
    state.votingHistory.add(result);
    // History keeps the latest 100 ballots by dropping the oldest.
    if (state.votingHistory.size() > 100) state.votingHistory.remove(0);
    // A single leader becomes amin and collection starts at the close time.
    if (leaders.size() == 1) {
      state.amin = leaders.get(0); state.votingClosed = true;
      state.collectionStarted = closedAt;
    } else {
      // A tie opens a new ballot limited to the tied leaders, starting now, with every member's
      // vote cleared.
      state.collectionStarted = 0;
      state.ballotRound++; state.votingStarted = closedAt;
      state.votingClosed = false; state.votingCandidates.clear();
      state.votingCandidates.addAll(leaders);
      for (ScenarioState.Member member : state.members) state.setVote(member, "");
    }
  }

  /**
   * Delegation never falls due in the sample, matching SampleGroup.delegationDue.
   */
  @Override public synchronized int autoDelegateDue() { return 0; }

  /**
   * View object whose stage follows the live state while its other fields are copied by groups at
   * build time.
   */
  private final class SampleGroup extends Group {
    SampleGroup() {
      super(GROUP_ID, "member-1", state.capacity, SAMPLE_CHARITY, System.currentTimeMillis());
      // Stamped with the current round so castVote and settleVoting can detect a view from an
      // earlier round.
      round = sampleRound;
    }

    @Override int stage() { return state.stage(); }

    @Override boolean delegationDue(long now) { return false; }
  }
}
