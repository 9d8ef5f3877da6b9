/*
 * Validates signed individual-participation proofs against a root Authority and folds a set of
 * them into a Projection of members, invitations, outreach and pledges. An Authority is built
 * first from the root-signed policy and legacy index. proof then checks each envelope's signer,
 * times and kind-specific fields, and project runs proof over every input before grouping the
 * results by kind and by member. project then walks members in sorted order through joins,
 * invitation credits, outreach and pledges, with each pass reading Person fields set by the one
 * before. Finally it drops retired members and counts unresolved references.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class IndividualProtocol {

    /**
     * Upper bound for any pledge or legacy credit, in cents; the policy must declare exactly this
     * value as maxCents.
     */
    static final long MAX_CENTS = 1_000_000_000L;
    /**
     * One day in milliseconds; protocol times are millisecond values, as the 300_000 and
     * 604_800_000 windows below show.
     */
    static final long DAY = 86_400_000L;
    /**
     * Sorts proofs by body time and breaks ties by proof id, so equal times still give one fixed
     * order; a body without a time compares as 0 through optLong.
     */
    static final Comparator<Verified> ORDER = (one, two) -> {
        int time = Long.compare(one.body.optLong("time"), two.body.optLong("time"));
        return time == 0 ? one.id.compareTo(two.id) : time;
    };

    /**
     * True when a time is at least 1, within number's range and no more than five minutes (300_000
     * ms) after now; e.g. now 1_000_000 accepts up to 1_300_000. Past times have no limit here.
     */
    static boolean timely(long when, long now) {
        return when >= 1 && number(when) && when <= now + 300_000L;
    }

    /**
     * Every validation failure in this class surfaces as an IOException carrying the given
     * message.
     */
    static void need(boolean ok, String error) throws IOException {
        if (!ok) throw new IOException(error);
    }

    /**
     * Reads the field through Ledger.exactLong and then rejects anything outside number's range,
     * so negative values also fail here.
     */
    static long integer(JSONObject body, String name) throws Exception {
        long value = Ledger.exactLong(body, name);
        need(number(value), "Individual integer bound");
        return value;
    }

    /**
     * Checks the outer shape before verification: body must be a string and the whole serialized
     * proof at most max UTF-8 bytes. With expectedKey null the proof's own key is used, so the
     * caller must bind that key to an identity itself.
     */
    static Verified envelope(
            JSONObject proof,
            String expectedKey,
            int max
    ) throws Exception {
        EnrollmentLink.fields(proof, "body", "key", "signature");
        need(proof.get("body") instanceof String
                && proof.toString().getBytes(StandardCharsets.UTF_8)
                .length <= max, "Individual envelope bound");
        String key = proof.getString("key");
        if (expectedKey != null) {
            need(expectedKey.equals(key), "Individual root differs");
        }
        // The wire copy is made by reparsing the proof text, so later changes to the caller's
        // object do not reach the stored Verified.
        return new Verified(new JSONObject(proof.toString()),
                EnrollmentLink.verify(proof, key, max));
    }

    /**
     * Dispatches on body kind. Retirement, legacy-invite and legacy-bridge proofs must be signed
     * by the root pin. The other kinds are self-signed and must name the hash of their own key as
     * who. Invitation kinds fill inviter, inviteTime and expiresAt on the result, which is how
     * project tells them apart.
     */
    static Verified proof(JSONObject proof, Authority root, long now)
            throws Exception {
        // Each individual proof is limited to 64 KiB (65536 bytes).
        Verified verified = envelope(proof, null, 65536);
        JSONObject body = verified.body;
        String kind = body.optString("kind");
        if ("individual-retirement".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time");
            // Retirement times must be timely and not before the policy's issuedAt, so a
            // retirement dated before the current policy is refused.
            need(root.pin.equals(verified.key)
                            && integer(body, "v") == 1
                            && root.profile.equals(body.getString("profile"))
                            && root.policyId.equals(body.getString("policy"))
                            && Ledger.identityShape(body.getString("who"))
                            && timely(integer(body, "time"), now)
                            && body.getLong("time") >= root.issuedAt,
                    "Individual retirement requires current Root authority");
            return verified;
        }
        if ("individual-legacy-invite".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "legacyGeneration", "who",
                    "source", "time", "expiresAt");
            long time = integer(body, "time");
            long expires = integer(body, "expiresAt");
            String member = body.getString("who");
            // Unlike other kinds, the legacy invite's time has only an upper bound. Its expiresAt
            // must be after both its own time and the policy issue time, and the inviter must be a
            // member listed in the legacy index.
            need(root.pin.equals(verified.key)
                            && integer(body, "v") == 1
                            && root.profile.equals(body.getString("profile"))
                            && root.policyId.equals(body.getString("policy"))
                            && root.legacyGeneration.equals(
                            body.getString("legacyGeneration"))
                            && root.legacyMembers.containsKey(member)
                            && Ledger.identityShape(
                            body.getString("source"))
                            && time <= now + 300_000L
                            && expires > time
                            && expires > root.issuedAt,
                    "Redacted legacy invitation invalid");
            // Setting inviter is what makes invitation() true, routing this proof into the
            // invitation map in project.
            verified.inviter = member;
            verified.inviteTime = time;
            verified.expiresAt = expires;
            return verified;
        }
        if ("individual-legacy".equals(kind)) {
            need(root.pin.equals(verified.key),
                    "Legacy bridge requires root");
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "legacyGeneration", "who", "joined",
                    "joinedAt", "invited", "credits", "time");
            String who = body.getString("who");
            // The bridge's id must equal the proof id recorded for that member in the legacy
            // index, so each legacy member accepts exactly one bridge body; joinedAt may not be
            // later than the bridge time.
            need(integer(body, "v") == 1
                            && root.profile.equals(body.getString("profile"))
                            && root.policyId.equals(body.getString("policy"))
                            && root.legacyGeneration.equals(
                            body.getString("legacyGeneration"))
                            && Ledger.identityShape(who)
                            && verified.id.equals(root.legacyMembers.get(who))
                            && body.get("joined") instanceof Boolean
                            && body.getBoolean("joined")
                            && number(integer(body, "joinedAt"))
                            && timely(integer(body, "time"), now)
                            && body.getLong("time") >= root.issuedAt
                            && body.getLong("joinedAt")
                            <= body.getLong("time")
                            && body.get("invited") instanceof Boolean,
                    "Legacy bridge invalid");
            // Credits must be in strictly ascending id order, which also rules out duplicate ids
            // within one bridge; previous starts as the empty string, so the first id only has to
            // compare greater than it.
            JSONArray credits = body.getJSONArray("credits");
            need(credits.length() <= 512, "Legacy credit bound");
            String previous = "";
            for (int i = 0; i < credits.length(); i++) {
                JSONObject credit = credits.getJSONObject(i);
                EnrollmentLink.fields(credit, "id", "cents", "time");
                String id = credit.getString("id");
                need(Ledger.identityShape(id)
                                && id.compareTo(previous) > 0
                                && integer(credit, "cents") <= MAX_CENTS
                                && integer(credit, "time")
                                <= body.getLong("time"),
                        "Legacy credit invalid");
                previous = id;
            }
            return verified;
        }

        // Each self-signed kind names its own extra field; any other kind is rejected here before
        // the shared checks run.
        if ("individual-join".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time", "nonce", "invitation");
        } else if ("individual-invite".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time", "nonce", "expiresAt");
        } else if ("individual-outreach".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time", "nonce", "method");
        } else if ("individual-pledge".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time", "nonce", "cents");
        } else if ("individual-pledge-amendment".equals(kind)) {
            EnrollmentLink.fields(body, "v", "kind", "profile",
                    "policy", "who", "time", "nonce",
                    "cents", "previous");
        } else {
            throw new IOException("Unknown individual proof");
        }
        String who = body.getString("who");
        // Binding who to the hash of the signing key means a key can only produce these proofs for
        // its own identity. Nonces must be 16 to 128 characters of letters, digits, underscore or
        // hyphen.
        need(integer(body, "v") == 1
                        && root.profile.equals(body.getString("profile"))
                        && root.policyId.equals(body.getString("policy"))
                        && Ledger.identityShape(who)
                        && Ledger.hash(verified.key).equals(who)
                        && timely(integer(body, "time"), now)
                        && body.getLong("time") >= root.issuedAt
                        && body.get("nonce") instanceof String
                        && body.getString("nonce")
                        .matches("[A-Za-z0-9_-]{16,128}"),
                "Individual proof policy or identity invalid");
        if ("individual-join".equals(kind)) {
            // A key already listed as a legacy member cannot register again; invitation is either
            // null for an uninvited join or names an invitation proof id.
            need(!root.legacyMembers.containsKey(who)
                            && (body.isNull("invitation")
                            || body.get("invitation") instanceof String
                            && Ledger.identityShape(
                            body.getString("invitation"))),
                    "Individual registration invalid");
        }
        if ("individual-invite".equals(kind)) {
            // An invitation may last at most seven days (604_800_000 ms) past its own time; e.g.
            // time 0 allows expiresAt from 1 up to 604_800_000.
            long expires = integer(body, "expiresAt");
            need(expires > body.getLong("time")
                            && expires - body.getLong("time") <= 604_800_000L,
                    "Individual invitation expiry invalid");
            verified.inviter = who;
            verified.inviteTime = body.getLong("time");
            verified.expiresAt = expires;
        }
        if ("individual-outreach".equals(kind)) {
            need(body.get("method") instanceof String
                            && ("invite".equals(body.getString("method"))
                            || "print".equals(body.getString("method"))),
                    "Individual outreach method invalid");
        }
        if ("individual-pledge".equals(kind)
                || "individual-pledge-amendment".equals(kind)) {
            long cents = integer(body, "cents");
            // Pledges and amendments must be whole dollars: 2500 cents passes, 2550 fails.
            need(cents <= MAX_CENTS && cents % 100 == 0,
                    "Individual whole-dollar pledge invalid");
        }
        if ("individual-pledge-amendment".equals(kind)) {
            need(body.get("previous") instanceof String
                            && Ledger.identityShape(body.getString("previous")),
                    "Individual amendment parent invalid");
        }
        return verified;
    }

    /**
     * Any invalid proof makes the whole projection throw, since errors from proof are not caught
     * here.
     */
    static Projection project(Collection<JSONObject> proofs, Authority root, long now)
            throws Exception {
        // Keyed by proof id, so repeated proofs with the same body collapse to one entry while
        // insertion order is kept.
        LinkedHashMap<String, Verified> verified = new LinkedHashMap<>();
        for (JSONObject proof : proofs) {
            Verified item = proof(proof, root, now);
            verified.put(item.id, item);
        }

        Map<String, Verified> legacy = new HashMap<>();
        Map<String, Verified> invitations = new HashMap<>();
        Map<String, List<Verified>> joins = new HashMap<>();
        Map<String, List<Verified>> pledges = new HashMap<>();
        Map<String, List<Verified>> outreach = new HashMap<>();
        Map<String, List<Verified>> amendments = new HashMap<>();
        Projection result = new Projection();
        // Grouping order matters: invitation() is tested before the legacy bridge check. Anything
        // that is not retirement, invitation, legacy, join, outreach or amendment falls into
        // pledges, which after proof validation can only be individual-pledge.
        for (Verified item : verified.values()) {
            String kind = item.body.optString("kind");
            String who = item.body.optString("who");
            if ("individual-retirement".equals(kind)) {
                result.retired.add(who);
            } else if (item.invitation()) {
                invitations.put(item.id, item);
            } else if ("individual-legacy".equals(kind)) {
                legacy.put(who, item);
            } else if ("individual-join".equals(kind)) {
                joins.computeIfAbsent(who, key -> new ArrayList<>()).add(item);
            } else if ("individual-outreach".equals(kind)) {
                outreach.computeIfAbsent(who, key -> new ArrayList<>()).add(item);
            } else if ("individual-pledge-amendment".equals(kind)) {
                amendments.computeIfAbsent(who, key -> new ArrayList<>())
                        .add(item);
            } else {
                pledges.computeIfAbsent(who, key -> new ArrayList<>()).add(item);
            }
        }

        Set<String> unresolved = new HashSet<>();
        // Members are every legacy index entry plus every key with a join proof; the TreeSet makes
        // later passes run in sorted who order.
        Set<String> joinedWho = new TreeSet<>(root.legacyMembers.keySet());
        joinedWho.addAll(joins.keySet());
        for (String who : joinedWho) {
            Person person = new Person(who);
            Verified bridge = legacy.get(who);
            // A non-legacy who is here only because it has a join proof, so joinProofs.get(0)
            // below is never reached on an empty list.
            List<Verified> joinProofs = joins.getOrDefault(who, new ArrayList<>());
            joinProofs.sort(ORDER);
            Set<String> invites = new HashSet<>();
            // A null invitation is recorded as the empty string, so one uninvited and one invited
            // join for the same key count as two distinct choices and mark a conflict.
            for (Verified join : joinProofs) {
                invites.add(join.body.isNull("invitation") ? ""
                        : join.body.getString("invitation"));
            }
            person.conflict = invites.size() > 1;
            if (person.conflict) {
                result.conflicts++;
                person.conflictCount++;
            }
            person.legacy = root.legacyMembers.containsKey(who);
            person.bridgeMissing = person.legacy && bridge == null;
            // Join time comes from the bridge when present. Otherwise a legacy member without a
            // bridge gets one millisecond before policy issue, floored at 0, and anyone else gets
            // the earliest join proof by ORDER.
            person.joinedAt = bridge != null ? bridge.body.getLong("joinedAt")
                    : person.legacy ? Math.max(0, root.issuedAt - 1)
                    : joinProofs.get(0).body.getLong("time");
            // Legacy invitation credit is carried as an invitation at time 0, which makes the
            // member ready for pledges from the start.
            person.invited = bridge != null && bridge.body.getBoolean("invited");
            person.invitedCount = person.invited ? 1 : 0;
            if (person.invited) person.invitedAt = 0;
            // A conflicted person keeps no chosen join, so none of their invitations is credited
            // below.
            person.join = person.conflict || joinProofs.isEmpty()
                    ? null : joinProofs.get(0);
            result.people.put(who, person);
        }

        // A proof whose who is neither retired nor a known member depends on an identity not
        // present and is counted as unresolved.
        for (Verified item : verified.values()) {
            if (result.retired.contains(item.body.optString("who"))
                    || result.people.containsKey(item.body.optString("who"))) continue;
            unresolved.add(item.id);
        }
        // Credits the inviter named by each chosen join. A join whose invitation or inviter is not
        // found is unresolved. Credit also needs an unconflicted inviter other than the joiner,
        // who joined strictly before the invite was issued, and a join time inside the invite
        // window. E.g. an invite at 100 that expires at 500 credits a join at 300 but not one at
        // 600.
        for (Person person : result.people.values()) {
            if (person.join == null || person.join.body.isNull("invitation")) continue;
            Verified proof = invitations.get(person.join.body.getString("invitation"));
            Person inviter = proof == null ? null : result.people.get(proof.inviter);
            if (proof == null || inviter == null) unresolved.add(person.join.id);
            long joinedAt = person.join.body.getLong("time");
            if (inviter == null || inviter.conflict || inviter.who.equals(person.who)
                    || !(inviter.joinedAt < proof.inviteTime
                    && proof.inviteTime <= joinedAt && joinedAt <= proof.expiresAt)) continue;
            inviter.invited = true;
            inviter.invitedCount++;
            // invitedAt keeps the earliest credited join; it starts at Long.MAX_VALUE, or at 0 for
            // a bridged invited member.
            inviter.invitedAt = Math.min(inviter.invitedAt, joinedAt);
        }

        // Runs after all invitation credits, so readiness sees every inviter's final invited flag.
        for (Person person : result.people.values()) {
            List<Verified> outreachProofs = outreach.getOrDefault(person.who, new ArrayList<>());
            outreachProofs.sort(ORDER);
            // Only the first outreach at or after the member's join time counts; earlier ones are
            // skipped rather than marked unresolved.
            for (Verified proof : outreachProofs) {
                if (proof.body.getLong("time") < person.joinedAt) continue;
                person.outreachMethod = proof.body.getString("method");
                person.outreachAt = proof.body.getLong("time");
                break;
            }
            person.readyForPledge = person.invited || !person.outreachMethod.isEmpty();
            // readyAt is the earlier of invitation and outreach time, and stays Long.MAX_VALUE
            // with neither; e.g. invitedAt 400 and outreachAt 250 give 250.
            person.readyAt = Math.min(person.invited ? person.invitedAt : Long.MAX_VALUE,
                    person.outreachAt);
        }

        // Shared across members so that a legacy credit id claimed by two bridges is caught: a
        // repeat must come from the same member with the same cents and time, or projection fails.
        Map<String, JSONObject> credits = new HashMap<>();
        Map<String, String> creditOwner = new HashMap<>();
        for (Person person : result.people.values()) {
            Verified bridge = legacy.get(person.who);
            JSONArray legacyCredits = bridge == null
                    ? new JSONArray() : bridge.body.getJSONArray("credits");
            long legacyTotal = 0;
            for (int p = 0; p < legacyCredits.length(); p++) {
                JSONObject credit = legacyCredits.getJSONObject(p);
                String id = credit.getString("id");
                if (credits.containsKey(id)) {
                    JSONObject old = credits.get(id);
                    need(person.who.equals(creditOwner.get(id))
                            && old.getLong("cents") == credit.getLong("cents")
                            && old.getLong("time") == credit.getLong("time"),
                            "Conflicting legacy credit");
                }
                credits.put(id, credit);
                creditOwner.put(id, person.who);
                // addExact throws on overflow instead of letting the running total wrap.
                legacyTotal = Math.addExact(legacyTotal, credit.getLong("cents"));
            }
            Map<String, Verified> valid = new HashMap<>();
            // Legacy credits take precedence over new pledges: the bridge becomes the member's
            // pledge and a valid parent for amendments.
            if (legacyCredits.length() > 0) {
                person.pledged = true;
                person.cents = legacyTotal;
                person.pledgeId = bridge.id;
                person.pledgedAt = bridge.body.getLong("time");
                valid.put(bridge.id, bridge);
            }

            List<Verified> memberPledges = pledges.getOrDefault(person.who, new ArrayList<>());
            memberPledges.sort(ORDER);
            Set<Long> amounts = new HashSet<>();
            // Every pledge amount is gathered even if that pledge is later skipped, so differing
            // amounts always mark a conflict. Pledges are unresolved when the legacy bridge is
            // missing, or when the member is neither ready nor holds legacy credits.
            for (Verified pledge : memberPledges) {
                amounts.add(pledge.body.getLong("cents"));
                if (person.bridgeMissing || !person.readyForPledge
                        && legacyCredits.length() == 0) {
                    unresolved.add(pledge.id);
                }
            }
            if (amounts.size() > 1) {
                person.conflict = true;
                result.conflicts++;
                person.conflictCount++;
            }
            // New pledges count only with no legacy credits, one agreed amount and readiness. A
            // pledge dated before joining or before readyAt is skipped. The earliest remaining one
            // by ORDER sets the pledge, and all remaining ones become valid amendment parents.
            if (legacyCredits.length() == 0 && !person.bridgeMissing
                    && amounts.size() == 1 && person.readyForPledge) {
                for (Verified pledge : memberPledges) {
                    if (pledge.body.getLong("time") < person.joinedAt
                            || pledge.body.getLong("time") < person.readyAt) continue;
                    valid.put(pledge.id, pledge);
                    if (!person.pledged) {
                        person.pledged = true;
                        person.cents = pledge.body.getLong("cents");
                        person.pledgeId = pledge.id;
                        person.pledgedAt = pledge.body.getLong("time");
                    }
                }
            }

            List<Verified> memberAmendments =
                    amendments.getOrDefault(person.who, new ArrayList<>());
            memberAmendments.sort(ORDER);
            Verified winner = null;
            // An amendment without a valid parent id is unresolved. It must belong to the same
            // member and be strictly later than its parent. Because amendments are visited in
            // ORDER, a chain of amendments resolves in one pass. The greatest valid amendment by
            // ORDER wins and replaces the pledged amount.
            for (Verified amendment : memberAmendments) {
                Verified parent = valid.get(amendment.body.getString("previous"));
                if (parent == null) {
                    unresolved.add(amendment.id);
                } else if (person.who.equals(parent.body.optString("who"))
                        && amendment.body.getLong("time") > parent.body.getLong("time")) {
                    valid.put(amendment.id, amendment);
                    if (winner == null || ORDER.compare(amendment, winner) > 0) {
                        winner = amendment;
                    }
                }
            }
            if (winner != null) {
                person.pledged = true;
                person.cents = winner.body.getLong("cents");
                person.pledgeId = winner.id;
                person.pledgedAt = winner.body.getLong("time");
            }
            if (person.pledged) {
                result.pendingCents = Math.addExact(result.pendingCents, person.cents);
            }
            // Stage is 4 once pledged, 3 when ready to pledge, otherwise 2.
            person.stage = person.pledged ? 4
                    : person.readyForPledge ? 3 : 2;
            // The chosen join is only needed while projecting and is cleared from the returned
            // Person.
            person.join = null;
        }
        // Retired members are removed only after all passes, so their invitations still credited
        // inviters; their pledge and conflict marks are taken back out of the totals.
        for (String who : result.retired) {
            Person removed = result.people.remove(who);
            if (removed != null) {
                if (removed.pledged) {
                    result.pendingCents = Math.subtractExact(
                            result.pendingCents, removed.cents);
                }
                result.conflicts -= removed.conflictCount;
            }
        }
        // References belonging to retired identities no longer count as unresolved.
        unresolved.removeIf(id -> result.retired.contains(
                verified.get(id).body.optString("who")));
        // The total pledged cents must stay within the range number accepts.
        need(number(result.pendingCents), "Individual sum overflow");
        result.memberCount = result.people.size();
        result.legacyExpected = root.legacyMembers.size();
        result.legacyAvailable = legacy.size();
        // Legacy is complete only when every index entry has a bridge proof in this set.
        result.completeLegacy = result.legacyExpected == result.legacyAvailable;
        result.unresolvedDependencies = unresolved.size();
        return result;
    }

    /**
     * Accepts 0 through 2^53 − 1, the largest range in which every integer is exactly
     * representable as a double.
     */
    static boolean number(long value) {
        return value >= 0 && value <= 9_007_199_254_740_991L;
    }

    /**
     * Root authority derived from the root-signed policy and legacy index; construction throws
     * unless both pass envelope checks against pin.
     */
    static final class Authority {
        final String pin;
        final String profile;
        final String policyId;
        final long issuedAt;
        final String legacyGeneration;
        final JSONObject policy;
        final JSONObject legacyIndex;
        final String indexId;
        final SortedMap<String, String> legacyMembers = new TreeMap<>();

        Authority(String pin, String profile, JSONObject policy, JSONObject index,
                  JSONObject counting, long now) throws Exception {
            this.pin = pin;
            this.profile = profile;
            // The policy is limited to 64 KiB and must carry pin as its key; its rule names and
            // maxCents must equal the fixed values this class enforces.
            Verified policyProof = envelope(policy, pin, 65536);
            JSONObject body = policyProof.body;
            EnrollmentLink.fields(body, "v", "kind", "profile", "version", "issuedAt",
                    "legacyGeneration", "joinRule", "inviteRule", "pledgeRule", "maxCents");
            need(integer(body, "v") == 1
                            && "individual-participation-policy".equals(body.getString("kind"))
                            && EnrollmentLink.uuid(profile)
                            && profile.equals(body.getString("profile"))
                            && integer(body, "version") == 1
                            && timely(integer(body, "issuedAt"), now)
                            && Ledger.identityShape(body.getString("legacyGeneration"))
                            && "one-key".equals(body.getString("joinRule"))
                            && "one-new-key".equals(body.getString("inviteRule"))
                            && "one-own-whole-dollar".equals(body.getString("pledgeRule"))
                            && integer(body, "maxCents") == MAX_CENTS,
                    "Individual policy invalid");
            policyId = policyProof.id;
            issuedAt = body.getLong("issuedAt");
            legacyGeneration = body.getString("legacyGeneration");
            this.policy = policyProof.wire;

            // When a counting policy is supplied, legacyGeneration must equal the hash of its
            // body, tying the legacy members to that generation.
            if (counting != null) {
                PeerAdmission.policy(counting, pin, profile);
                need(legacyGeneration.equals(Ledger.hash(counting.getString("body"))),
                        "Legacy counting generation changed");
            }

            // The legacy index may be up to 16 MiB, must reference this policy's id and must not
            // be dated before the policy.
            Verified indexProof = envelope(index, pin, 16_777_216);
            JSONObject indexBody = indexProof.body;
            EnrollmentLink.fields(indexBody, "v", "kind", "profile", "policy",
                    "version", "time", "members");
            need(integer(indexBody, "v") == 1
                            && "individual-legacy-index".equals(indexBody.getString("kind"))
                            && profile.equals(indexBody.getString("profile"))
                            && policyId.equals(indexBody.getString("policy"))
                            && integer(indexBody, "version") == 1
                            && timely(integer(indexBody, "time"), now)
                            && indexBody.getLong("time") >= issuedAt,
                    "Legacy index invalid");
            JSONArray members = indexBody.getJSONArray("members");
            need(members.length() <= 100_000, "Legacy index bound");
            String previous = "";
            // Entries must be in strictly ascending who order, at most 100_000 of them; each maps
            // a member to the id of the bridge proof that proof() will require for that member.
            for (int i = 0; i < members.length(); i++) {
                JSONObject entry = members.getJSONObject(i);
                EnrollmentLink.fields(entry, "who", "proof");
                String who = entry.getString("who");
                String proof = entry.getString("proof");
                need(Ledger.identityShape(who)
                                && Ledger.identityShape(proof)
                                && who.compareTo(previous) > 0,
                        "Legacy index member invalid");
                legacyMembers.put(who, proof);
                previous = who;
            }
            this.legacyIndex = indexProof.wire;
            this.indexId = indexProof.id;
        }
    }

    /**
     * A proof that passed envelope checks: wire is the reparsed full proof, body the body from
     * verification, and id the hash of the body string.
     */
    static final class Verified {
        final JSONObject wire;
        final JSONObject body;
        final String key;
        final String id;
        /**
         * Set by proof only for individual-invite and individual-legacy-invite, so null means the
         * proof is not an invitation.
         */
        String inviter;
        long inviteTime;
        long expiresAt;

        Verified(JSONObject wire, JSONObject body) {
            this.wire = wire;
            this.body = body;
            key = wire.optString("key");
            id = Ledger.hash(wire.optString("body"));
        }

        boolean invitation() {
            return inviter != null;
        }
    }

    /**
     * Result of project. conflicts counts per-person conflict marks, so a member with both a join
     * conflict and an amount conflict adds two.
     */
    static final class Projection {
        final SortedMap<String, Person> people = new TreeMap<>();
        final Set<String> retired = new TreeSet<>();
        boolean completeLegacy;
        int conflicts;
        long memberCount;
        long pendingCents;
        int unresolvedDependencies;
        int legacyExpected;
        int legacyAvailable;

        /**
         * True only when every legacy bridge is present, no reference is unresolved and no
         * conflicts remain.
         */
        boolean completeForFreshness() {
            return completeLegacy && unresolvedDependencies == 0 && conflicts == 0;
        }
    }

    /**
     * Per-member state built up pass by pass in project.
     */
    static final class Person {
        final String who;
        boolean joined = true;
        boolean legacy;
        boolean bridgeMissing;
        boolean invited;
        boolean readyForPledge;
        boolean pledged;
        boolean conflict;
        long joinedAt;
        long invitedAt = Long.MAX_VALUE;
        long outreachAt = Long.MAX_VALUE;
        long readyAt = Long.MAX_VALUE;
        long pledgedAt;
        /**
         * -1 until a pledge or legacy credit sets the amount.
         */
        long cents = -1;
        String outreachMethod = "";
        String pledgeId = "";
        int invitedCount;
        int conflictCount;
        int stage = 2;
        Verified join;

        Person(String who) {
            this.who = who;
        }
    }
}
