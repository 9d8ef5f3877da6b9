/*
 * Builds a throwaway preview group whose owner ledger lives in isolated per-session storage and
 * whose other members are generated on the device. stageTwo creates the group, signs one join
 * record for each extra member with a fresh P-256 key and merges these records into the owner
 * ledger. It then checks that the group is full at stage 2. mergeSamples spreads the union of
 * every device's signed records to all the listed ledgers.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoSession {
    final Ledger ledger;
    final String groupId;

    private DemoSession(Ledger ledger, String groupId) {
        this.ledger = ledger;
        this.groupId = groupId;
    }

    static DemoSession stageTwo(Context base) throws Exception {
        return stageTwo(base, 10);
    }

    static DemoSession stageTwo(Context base, int capacity) throws Exception {
        // Only capacities 10, 50 and 100 are accepted; anything else throws before any storage is
        // created.
        if (capacity != 10 && capacity != 50 && capacity != 100)
            throw new IOException("ظرفیت پیش‌نمایش نامعتبر است");
        String id = UUID.randomUUID().toString();
        Ledger owner = new Ledger(isolated(base, id, 0));
        owner.setName("شما");
        String groupId = owner.create(capacity);
        JSONArray bodies = new JSONArray();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        long time = System.currentTimeMillis();
        // Starts at 1 because the owner is already a member: capacity 10 yields 9 joins and 10
        // members, named 2 to 10.
        for (int index = 1; index < capacity; index++) {
            KeyPair member = generator.generateKeyPair();
            String key = Ledger.b64(member.getPublic().getEncoded());
            // who is the hash of the base64 public key, and time + index gives each join a
            // distinct, increasing time.
            JSONObject body = Ledger.obj("type", "join", "group", groupId,
                    "round", 0, "who", Ledger.hash(key),
                    "name", "همراه " + digits(Integer.toString(index + 1)),
                    "time", time + index, "nonce", UUID.randomUUID().toString(),
                    "data", Ledger.obj("source", "preview"));
            // The string that is signed is the same one stored as body, so the bytes checked
            // against the signature are exactly those signed.
            String canonical = body.toString();
            Signature lot = Signature.getInstance("SHA256withECDSA");
            lot.initSign(member.getPrivate());
            lot.update(canonical.getBytes(StandardCharsets.UTF_8));
            bodies.put(Ledger.obj("body", canonical, "key", key,
                    "signature", Ledger.b64(lot.sign())));
        }
        owner.merge(bodies.toString());

        Ledger.Group state = owner.groups().get(groupId);
        // Any shortfall after the merge, such as a rejected join leaving fewer members than the
        // capacity, aborts the preview.
        if (state == null || state.capacity != capacity
                || state.members.size() != capacity || state.stage() != 2
                || !state.invites.isEmpty() || !state.helpers.isEmpty())
            throw new IOException("آماده‌سازی پیش‌نمایش مرحله دوم کامل نشد");
        return new DemoSession(owner, groupId);
    }

    private static Context isolated(Context base, String sessionId,
            final int offset) throws IOException {
        // Files go under preview/<session>/member_<offset> and preference names get a matching
        // prefix, keeping the preview's ledger apart from the app's own files and settings.
        final File files = new File(base.getFilesDir(),
                "preview/" + sessionId + "/member_" + offset);
        if (!files.isDirectory() && !files.mkdirs())
            throw new IOException("فضای جداگانه پیش‌نمایش ساخته نشد");
        final String prefix = "preview_" + sessionId + "_member_" + offset + "_";
        return new ContextWrapper(base) {
            @Override public File getFilesDir() { return files; }

            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return base.getSharedPreferences(prefix + name, mode);
            }

            // Returning the wrapper keeps callers that ask for the application context inside the
            // same redirected storage.
            @Override public Context getApplicationContext() { return this; }
        };
    }

    private static void mergeSamples(List<Ledger> devices) throws Exception {
        Map<String, JSONObject> union = new LinkedHashMap<>();
        for (Ledger device : devices) {
            JSONArray bodies = new JSONArray(device.export());
            for (int index = 0; index < bodies.length(); index++) {
                JSONObject signed = bodies.getJSONObject(index);
                // Keyed by the hash of the body string, so a record exported by several devices is
                // kept once; LinkedHashMap keeps first-seen order.
                union.put(Ledger.hash(signed.getString("body")), signed);
            }
        }
        String sample = new JSONArray(union.values()).toString();
        for (Ledger device : devices) device.merge(sample);
    }

    // Converts ASCII digits to Extended Arabic-Indic (Persian) digits.
    private static String digits(String input) {
        StringBuilder out = new StringBuilder();
        for (char ch : input.toCharArray())
            out.append(ch >= '0' && ch <= '9' ? (char) (ch + 1728) : ch);
        return out.toString();
    }
}
