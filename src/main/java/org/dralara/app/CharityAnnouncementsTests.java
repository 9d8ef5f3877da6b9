package org.dralara.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CharityAnnouncementsTests {
    interface Action { void run() throws Exception; }
    static void check(boolean ok, String message) { if (!ok) throw new AssertionError(message); }
    static void rejects(Action a, String message) throws Exception { try { a.run(); } catch (Exception expected) { return; } throw new AssertionError(message); }

    static JSONObject signed(Ledger signer, JSONObject body) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signer.secret);
        String raw = body.toString();
        s.update(raw.getBytes(StandardCharsets.UTF_8));
        return Ledger.obj("body", raw, "key", signer.publicKey, "signature", Ledger.b64(s.sign()));
    }

    static JSONObject body(Ledger signer, long time, String title, String text) throws Exception {
        return Ledger.obj("type", "announcement", "group", "charity-announcements", "round", 0,
            "who", signer.me, "name", "خیریه", "time", time, "nonce", UUID.randomUUID().toString(),
            "data", Ledger.obj("title", title, "text", text));
    }

    public static String run(Context context) throws Exception {
        String namespace = UUID.randomUUID().toString();
        Context inboxContext = PilotTests.isolated(context, namespace, "charity-inbox");
        Ledger inbox = new Ledger(inboxContext);
        Ledger authority = new Ledger(PilotTests.isolated(context, namespace, "charity-authority"));
        Ledger unauthorized = new Ledger(PilotTests.isolated(context, namespace, "untrusted-authority"));
        JSONObject first = signed(authority, body(authority, 1000, "اطلاعیهٔ اول", "متن نخست\nخط دوم"));
        JSONObject second = signed(authority, body(authority, 2000, "اطلاعیهٔ دوم", "تمام متن دوم نگه داشته شود."));
        CharityAnnouncements.Message parsed = CharityAnnouncements.verify(first, authority.publicKey);
        check(parsed.id.equals(Ledger.hash(first.getString("body"))) && parsed.time == 1000 && parsed.text.contains("\n"), "Message identity is its complete signed body hash");
        rejects(() -> CharityAnnouncements.verify(first, ""), "No configured authority fails closed");
        rejects(() -> CharityAnnouncements.verify(first, unauthorized.publicKey), "Different signed authority cannot publish");
        JSONObject tampered = new JSONObject(first.toString());
        tampered.put("body", tampered.getString("body").replace("خط دوم", "متن جعلی"));
        rejects(() -> CharityAnnouncements.verify(tampered, authority.publicKey), "Signed text tampering rejected");
        JSONObject wrongGroup = body(authority, 1000, "عنوان", "متن"); wrongGroup.put("group", "some-group");
        rejects(() -> CharityAnnouncements.verify(signed(authority, wrongGroup), authority.publicKey), "Group payment notice route cannot be impersonated");
        JSONObject notice = body(authority, 1000, "عنوان", "متن"); notice.put("type", "notice");
        rejects(() -> CharityAnnouncements.verify(signed(authority, notice), authority.publicKey), "Group notice is distinct from global announcement");
        JSONObject round = body(authority, 1000, "عنوان", "متن"); round.put("round", 1);
        rejects(() -> CharityAnnouncements.verify(signed(authority, round), authority.publicKey), "Global announcements do not alter group rounds");
        JSONObject withExtra = body(authority, 1000, "عنوان", "متن"); withExtra.getJSONObject("data").put("privateKey", "not-a-real-key");
        rejects(() -> CharityAnnouncements.verify(signed(authority, withExtra), authority.publicKey), "Unexpected announcement data refused");
        rejects(() -> CharityAnnouncements.validateText("عنوان\nخط", "متن"), "Multiline title rejected");
        rejects(() -> CharityAnnouncements.validateText("عنوان", "text\u0000"), "Unsafe control refused");
        rejects(() -> CharityAnnouncements.validateText(" ", "متن"), "Blank title rejected");
        String tooLong = new String(new char[12001]).replace("\u0000", "م");
        CharityAnnouncements.validateText("عنوان", tooLong.substring(0, 12000));
        rejects(() -> CharityAnnouncements.validateText("عنوان", tooLong), "Long body bounded before transfer");
        inbox.merge(new JSONArray().put(second).put(first).put(signed(unauthorized, body(unauthorized, 3000, "جعلی", "نامعتبر"))).toString());
        JSONArray deliveredForRejectionCheck = new JSONArray().put(first);
        JSONObject rejection = Ledger.obj("storeId", "announcement-test",
            "cursor", Ledger.obj("storeId", "announcement-test", "offset", 0),
            "ack", new JSONArray(),
            "rejected", new JSONArray().put(Ledger.obj("hash", parsed.id, "reason", "unauthorized-announcement")));
        check(SyncEngine.validateDelivery(inboxContext.getSharedPreferences("announcement-delivery", Context.MODE_PRIVATE), deliveredForRejectionCheck, rejection, 0L).deferred.contains(parsed.id),
            "Unauthorized announcement rejection cannot block atomic delivery of later records");
        check(CharityAnnouncements.messages(inboxContext, inbox).isEmpty(), "Missing network trust config never grants authority from incoming key");
        List<CharityAnnouncements.Message> messages = CharityAnnouncements.messages(inboxContext, inbox, authority.publicKey);
        check(messages.size() == 2 && messages.get(0).title.equals("اطلاعیهٔ دوم") && messages.get(1).text.equals(parsed.text), "Full immutable history sorted newest first without forged message");
        check(inbox.groups().isEmpty(), "Announcement does not create or change group/payment state");
        List<String> reserved = new ArrayList<>();
        check(CharityAnnouncements.process(inboxContext, inbox, authority.publicKey, message -> false) == 0
            && inboxContext.getSharedPreferences("charity-announcement-state", Context.MODE_PRIVATE).getStringSet("notified", Collections.emptySet()).isEmpty(), "Disabled notification permission does not consume pending messages");
        check(CharityAnnouncements.process(inboxContext, inbox, authority.publicKey, message -> { reserved.add(message.id); return true; }) == 2
            && reserved.get(0).equals(parsed.id), "Each new message submitted once in chronological order");
        check(CharityAnnouncements.process(inboxContext, inbox, authority.publicKey, message -> { throw new AssertionError("Duplicate message alerted"); }) == 0, "Duplicate processing never alerts twice");
        check(inbox.merge(new JSONArray().put(first).put(second).toString()) == 0, "Relay duplicate is not a new record");
        Ledger reopened = new Ledger(inboxContext);
        check(CharityAnnouncements.messages(inboxContext, reopened, authority.publicKey).size() == 2
            && CharityAnnouncements.process(inboxContext, reopened, authority.publicKey, message -> { throw new AssertionError("Restart alert duplicated"); }) == 0,
            "History and notification dedup survive process restart");
        Set<String> read = new HashSet<>(); read.add(parsed.id);
        inboxContext.getSharedPreferences("charity-announcement-state", Context.MODE_PRIVATE).edit().putStringSet("read", read).commit();
        check(CharityAnnouncements.messages(inboxContext, reopened, authority.publicKey).get(1).read, "Read state is independent of notification status and durable");
        JSONObject late = signed(authority, body(authority, 1500, "دیر رسیده", "پیام خارج از ترتیب دریافت"));
        reopened.merge(new JSONArray().put(late).toString());
        check(CharityAnnouncements.process(inboxContext, reopened, authority.publicKey, message -> { reserved.add(message.id); return true; }) == 1
            && CharityAnnouncements.messages(inboxContext, reopened, authority.publicKey).get(1).title.equals("دیر رسیده"), "Late relay message creates one notification and retains historical order");
        inboxContext.getSharedPreferences("charity-announcement-state", Context.MODE_PRIVATE).edit().remove("notified").commit();
        List<String> reread = new ArrayList<>();
        CharityAnnouncements.process(inboxContext, reopened, authority.publicKey, message -> { reread.add(message.id); return true; });
        check(reread.size() == 2 && !reread.contains(parsed.id), "Already-read message is not re-alerted when notification state resets");

        AdminClientTests.run(context);
        return "PASS: trusted P-256 charity inbox, distinct global route, full durable history, forged/oversized rejection, permission-denied retry, per-message notification dedup and read state across relay/restart; memory-only admin sessions and fixed same-host routes; isolated data.";
    }
}
