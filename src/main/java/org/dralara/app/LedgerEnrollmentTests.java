/*
 * Tests admission when a ledger requires official authorization. The creator's device is pinned to
 * one trust key and a campaign profile, and the group's create, join and arrival events only take
 * effect once an enrollment record is merged. That record must be signed by the pinned key, carry
 * the matching profile and a role fitting the event, and hash that exact event. The checks also
 * show that receipts survive reload, that clearing the network config hides groups instead of
 * admitting peers, and that restoring the pin brings the history back.
 */
package org.dralara.app;

import android.content.Context;

import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LedgerEnrollmentTests {
    /**
     * Overrides requiresAuthorization to return true, so authorization is required whatever the
     * stored configuration says.
     */
    static Ledger strict(Context appContext) throws Exception {
        return new Ledger(appContext) {
            @Override
            boolean requiresAuthorization() {
                return true;
            }
        };
    }

    /**
     * Builds an enrollment body that copies the event's group and round. It names the event author
     * as device and lists the hash of the event's exact body string. "who" is the hash of the
     * authority key and grantId is new, so each receipt is distinct. The body is then signed with
     * pair.
     */
    static JSONObject authorization(JSONObject event,
                                    KeyPair pair, String profile,
                                    String role) throws Exception {
        JSONObject recordBody = new JSONObject(
                event.getString("body"));
        String key = Ledger.b64(pair.getPublic().getEncoded());
        String hash = Ledger.hash(event.getString("body"));
        JSONObject body = Ledger.obj(
                "type", "enrollment", "group", recordBody.getString("group"),
                "round", recordBody.getLong("round"),
                "who", Ledger.hash(key), "name", "خیریه", "time",
                System.currentTimeMillis(), "nonce", UUID.randomUUID().toString(),
                "data", Ledger.obj("v", 1, "profile", profile,
                        "device", recordBody.getString("who"), "role", role,
                        "eventHashes", new JSONArray().put(hash),
                        "grantId", UUID.randomUUID().toString()));
        return EnrollmentLinkTests.sign(body, pair);
    }

    public static void run(Context appContext) throws Exception {
        String run = UUID.randomUUID().toString();
        String profile = UUID.randomUUID().toString();
        // Both key pairs are made the same way; only the official public key is stored as
        // trustKey.
        KeyPair official = EnrollmentLinkTests.keys();
        KeyPair impostor = EnrollmentLinkTests.keys();
        String trust = Ledger.b64(official.getPublic().getEncoded());

        Context creatorContext = PilotTests.isolated(appContext, run,
                "strict-creator");
        // commit writes synchronously, so the pin and profile are in place before the ledger is
        // constructed.
        creatorContext.getSharedPreferences("network", 0)
                .edit().putString("trustKey", trust).commit();
        creatorContext.getSharedPreferences("enrollment", 0)
                .edit().putString("profile", profile)
                .putBoolean("requireOfficial", true).commit();
        Ledger creator = strict(creatorContext);
        creator.setCharity(Ledger.hash(trust));
        String group = creator.create(10);
        // The creation record is the first exported entry, and receipts for it must hash its exact
        // body.
        JSONObject unsigned = new JSONArray(creator.export())
                .getJSONObject(0);
        EnrollmentLinkTests.check(creator.groups().isEmpty(),
                "Unsigned enrollment counted as group creation");
        creator.merge(new JSONArray().put(authorization(unsigned, impostor,
                profile, "creator")).toString());
        EnrollmentLinkTests.check(creator.groups().isEmpty(),
                "Impostor authority admitted creator");
        creator.merge(new JSONArray().put(authorization(unsigned, official,
                profile, "creator")).toString());
        EnrollmentLinkTests.check(creator.groups().get(group).members.size() == 1,
                "Official creator receipt did not admit exact event");

        // Before each receipt the member count equals index: the creator plus index-1 authorized
        // joiners, for example 1 at index 1.
        for (int index = 1; index < 10; index += 1) {
            Ledger bluetooth = new Ledger(PilotTests.isolated(appContext, run,
                    "member" + index));
            JSONObject join = bluetooth.add("join", group, 0,
                    Ledger.obj("source", "groupQR"));
            creator.merge(new JSONArray().put(join).toString());
            EnrollmentLinkTests.check(creator.groups().get(group).members.size()
                            == index,
                    "Unproven Bluetooth member increased capacity");
            // On the first join, a receipt with role "creator" must not admit a join event.
            if (index == 1) {
                creator.merge(new JSONArray().put(authorization(join, official,
                        profile, "creator")).toString());
                EnrollmentLinkTests.check(
                        creator.groups().get(group).members.size() == 1,
                        "Wrong official role admitted join");
            }
            creator.merge(new JSONArray().put(authorization(join, official,
                    profile, "member")).toString());
        }
        Ledger newcomer = new Ledger(PilotTests.isolated(appContext, run,
                "newcomer"));
        Ledger.Group pending = creator.groups().get(group);
        EnrollmentLinkTests.check(pending.stage() == 2,
                "Verified membership did not fill group");
        // The arrival carries a valid token for the creator's invitation, but the invitation
        // counts only with a matching official receipt.
        JSONObject arrival = newcomer.add("arrival", group, 0,
                Ledger.obj("owner", creator.me,
                        "token", pending.token(creator.me)));
        creator.merge(new JSONArray().put(arrival).toString());
        EnrollmentLinkTests.check(creator.groups().get(group).invites.isEmpty(),
                "Peer-only arrival completed invitation before successful enrollment");
        // The receipt uses a fresh profile, which does not match the pinned campaign.
        creator.merge(new JSONArray().put(authorization(arrival, official,
                UUID.randomUUID().toString(), "arrival")).toString());
        EnrollmentLinkTests.check(creator.groups().get(group).invites.isEmpty(),
                "Foreign campaign proof completed invitation");
        creator.merge(new JSONArray().put(authorization(arrival, official,
                profile, "arrival")).toString());
        EnrollmentLinkTests.check(creator.groups().get(group).invites.size() == 1,
                "Official arrival receipt did not complete invitation");

        // A second strict ledger on the same context rebuilds state from stored records and
        // receipts.
        Ledger reloaded = strict(creatorContext);
        EnrollmentLinkTests.check(reloaded.groups().get(group).invites.size() == 1,
                "Transferable official receipts did not survive reload");
        // With the trust key removed, verified groups disappear rather than being recomputed
        // without authorization.
        creatorContext.getSharedPreferences("network", 0).edit().clear().commit();
        EnrollmentLinkTests.check(reloaded.groups().isEmpty()
                        && reloaded.requiresAuthorization(),
                "Deleting config downgraded admission to arbitrary peers");
        // Restoring the same key makes the stored receipts verify again.
        creatorContext.getSharedPreferences("network", 0)
                .edit().putString("trustKey", trust).commit();
        EnrollmentLinkTests.check(reloaded.groups().get(group).invites.size() == 1,
                "Recovering pin did not restore verified history");
    }
}
