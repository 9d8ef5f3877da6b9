/*
 * Checks signed public-counting certificates against an authority's signed policy and exclusion
 * list, then keeps the latest certificate for each group and totals its members into a Report. An
 * Authority is built first, and every Certificate is parsed and checked against it. progress
 * decides whether one certificate may follow another for the same group. project sorts all
 * certificates by time and hash, applies progress group by group, and counts rejected successors
 * and invalid creators as conflicts. It then adds up the accepted members' cents.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicCounting {
    /**
     * Ceiling on the UTF-8 byte length of a certificate's encoded body string; it is checked
     * before the signature is verified.
     */
    private static final int BIND = 32768;

    /**
     * Verified authority state. It holds the pin, protocol profile, policy generation and times,
     * plus the set of identities that counting must ignore.
     */
    static final class Authority {
        final String pin;
        final String profile;
        final String generation;
        final long minimumTime;
        final long policyVersion;
        final long exclusionsVersion;
        final java.util.Set<String> excluded = new java.util.HashSet<>();

        Authority(String authorityPin, String protocol, JSONObject policyWire,
                JSONObject exclusionsWire) throws Exception {
            pin = authorityPin;
            profile = protocol;
            JSONObject policy = PeerAdmission.policy(policyWire, authorityPin, protocol);
            // The generation is the hash of the policy's raw body string, so any change to the
            // policy text gives a new generation, and certificates bound to the old one then fail
            // Certificate's generation check.
            generation = Ledger.hash(policyWire.getString("body"));
            minimumTime = Ledger.exactLong(policy, "issuedAt");
            policyVersion = Ledger.exactLong(policy, "version");
            JSONObject exclusions = EnrollmentLink.verify(exclusionsWire, authorityPin);
            EnrollmentLink.fields(exclusions, "v", "kind", "profile", "version",
                    "issuedAt", "members");
            exclusionsVersion = Ledger.exactLong(exclusions, "version");
            // Exclusions must be format version 1, of the fixed kind and for the same profile,
            // with version at least 1 and a non-negative issuedAt.
            if (Ledger.exactLong(exclusions, "v") != 1
                    || !"membership-exclusions".equals(exclusions.getString("kind"))
                    || !protocol.equals(exclusions.getString("profile"))
                    || exclusionsVersion < 1
                    || Ledger.exactLong(exclusions, "issuedAt") < 0)
                throw new IOException("Counting exclusions invalid");
            // safe also rejects negatives, so minimumTime is at least zero here.
            if (!safe(minimumTime) || !safe(policyVersion)
                    || !safe(exclusionsVersion)
                    || !safe(Ledger.exactLong(exclusions, "issuedAt")))
                throw new IOException("Counting policy integer bound");
            JSONArray array = exclusions.getJSONArray("members");
            // At most 1000 identities are allowed; a repeated identity fails because Set.add
            // returns false for it.
            if (array.length() > 1000) throw new IOException("Counting exclusions bound");
            for (int i = 0; i < array.length(); i++) {
                String who = array.getString(i);
                if (!Ledger.identityShape(who) || !excluded.add(who))
                    throw new IOException("Counting exclusions invalid");
            }
        }
    }

    /**
     * One validated certificate. id is the hash of the encoded body string, so two wires with the
     * same body text share an id.
     */
    static final class Certificate {
        final String id;
        final JSONObject body;
        final JSONObject envelope;
        final String group;
        final String creator;
        final String generation;
        final long asOf;
        final long round;
        final long capacity;
        final TreeMap<String, Long> members = new TreeMap<>();

        Certificate(JSONObject wire, Authority authority, long now) throws Exception {
            String encoded = wire.getString("body");
            if (encoded.getBytes(StandardCharsets.UTF_8).length > BIND)
                throw new IOException("Counting certificate bound");
            body = EnrollmentLink.verify(wire, authority.pin);
            EnrollmentLink.fields(body, "v", "kind", "profile", "generation", "group",
                    "creator", "capacity", "round", "asOf", "members");
            // A separate JSONObject parsed from the wire's string form.
            envelope = new JSONObject(wire.toString());
            id = Ledger.hash(encoded);
            group = body.getString("group");
            creator = body.getString("creator");
            generation = body.getString("generation");
            asOf = Ledger.exactLong(body, "asOf");
            round = Ledger.exactLong(body, "round");
            capacity = Ledger.exactLong(body, "capacity");
            // Capacity must be 10, 50 or 100, and asOf must fall between the policy's issuedAt and
            // five minutes past now, e.g. now 1,000,000 allows asOf up to 1,300,000.
            if (Ledger.exactLong(body, "v") != 1
                    || !"public-counting-group".equals(body.getString("kind"))
                    || !authority.profile.equals(body.getString("profile"))
                    || !authority.generation.equals(generation)
                    || !Ledger.identityShape(group) || !Ledger.identityShape(creator)
                    || (capacity != 10 && capacity != 50 && capacity != 100)
                    || round < 0 || asOf < authority.minimumTime
                    || asOf > now + 300_000)
                throw new IOException("Counting scope invalid");
            if (!safe(round) || !safe(asOf)) throw new IOException("Counting integer bound");
            JSONArray array = body.getJSONArray("members");
            // With capacity 10, a list of 1 to 10 members passes and 0 or 11 fail.
            if (array.length() < 1 || array.length() > capacity)
                throw new IOException("Counting members bound");
            // Members must be listed in strictly ascending order, which also rules out duplicates.
            String previous = "";
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                EnrollmentLink.fields(item, "who", "cents");
                String who = item.getString("who");
                // A JSON null cents is kept as a null entry and counts as no amount; otherwise the
                // value must be 0 to 1,000,000,000.
                Long cents = item.isNull("cents") ? null : Ledger.exactLong(item, "cents");
                if (!Ledger.identityShape(who) || who.compareTo(previous) <= 0
                        || (cents != null && (cents < 0 || cents > 1_000_000_000L)))
                    throw new IOException("Counting member invalid");
                members.put(who, cents);
                previous = who;
            }
            // The creator must appear in its own member list.
            if (!members.containsKey(creator)) throw new IOException("Counting creator missing");
        }
    }

    /**
     * Totals filled in by project. oldestCertificateTime stays 0 while no group has been accepted.
     */
    static final class Report {
        final boolean completeNetwork = false;
        long groupCount;
        long memberCount;
        long pendingCents;
        long oldestCertificateTime;
        int conflicts;
    }

    // Upper bound is the largest integer a JSON double represents exactly (2^53 - 1).
    static boolean safe(long value) {
        return value >= 0 && value <= 9_007_199_254_740_991L;
    }

    /**
     * Throws unless next may replace previous. Group, creator, capacity and generation must match,
     * and neither asOf nor round may go back. Every non-excluded earlier member must still be
     * present. Within the same round, a member that already had cents must keep them: round 3 with
     * 500 then round 3 with 600 fails, but round 4 may change the amount. A member whose cents
     * were null may gain a value.
     */
    static void progress(Certificate previous, Certificate next,
            Authority authority) throws Exception {
        if (!previous.group.equals(next.group) || !previous.creator.equals(next.creator)
                || previous.capacity != next.capacity
                || !previous.generation.equals(next.generation))
            throw new IOException("Counting identity changed");
        if (next.asOf < previous.asOf || next.round < previous.round)
            throw new IOException("Counting rollback");
        for (Map.Entry<String, Long> old : previous.members.entrySet()) {
            if (authority.excluded.contains(old.getKey())) continue;
            if (!next.members.containsKey(old.getKey()))
                throw new IOException("Accepted member missing");
            if (next.round == previous.round && old.getValue() != null
                    && !old.getValue().equals(next.members.get(old.getKey())))
                throw new IOException("Accepted intention changed");
        }
        // An equal asOf passes only if the two body strings are identical.
        if (next.asOf == previous.asOf
                && !previous.body.toString().equals(next.body.toString()))
            throw new IOException("Conflicting counting certificate");
    }

    /**
     * Any certificate that fails validation throws out of project as a whole, unlike failed
     * progressions, which are only counted.
     */
    static Report project(Collection<JSONObject> objects, Authority authority, long now)
            throws Exception {
        List<Certificate> values = new ArrayList<>();
        for (JSONObject object : objects) values.add(new Certificate(object, authority, now));
        // Ordering by asOf and then id makes the outcome independent of the collection's order.
        values.sort((a, b) -> {
            int time = Long.compare(a.asOf, b.asOf);
            return time == 0 ? a.id.compareTo(b.id) : time;
        });
        Map<String, Certificate> current = new LinkedHashMap<>();
        Report report = new Report();
        for (Certificate next : values) {
            Certificate before = current.get(next.group);
            // An exact repeat of the current certificate is skipped without counting a conflict.
            if (before != null && before.id.equals(next.id)) continue;
            try {
                if (before != null) progress(before, next, authority);
                current.put(next.group, next);
            } catch (IOException conflict) {
                report.conflicts++;
            }
        }
        java.util.Set<String> people = new java.util.HashSet<>();
        java.util.Set<String> creators = new java.util.HashSet<>();
        for (Certificate group : current.values()) {
            // Each creator may hold only one group. Groups are visited in order of first
            // insertion, so the later group of a repeated creator is counted as a conflict, and so
            // is a group with an excluded creator.
            if (authority.excluded.contains(group.creator)
                    || !creators.add(group.creator)) {
                report.conflicts++;
                continue;
            }
            report.groupCount++;
            report.oldestCertificateTime = report.oldestCertificateTime == 0
                    ? group.asOf : Math.min(report.oldestCertificateTime, group.asOf);
            for (Map.Entry<String, Long> member : group.members.entrySet()) {
                // Excluded members are neither counted nor summed. The people set removes
                // duplicates across groups, but cents are added per group, so someone in two
                // groups adds both amounts.
                if (authority.excluded.contains(member.getKey())) continue;
                people.add(member.getKey());
                // addExact throws ArithmeticException on long overflow; the next check caps the
                // sum at 2^53 - 1.
                report.pendingCents = Math.addExact(report.pendingCents,
                        member.getValue() == null ? 0 : member.getValue());
                if (report.pendingCents > 9_007_199_254_740_991L)
                    throw new IOException("Counting sum overflow");
            }
        }
        report.memberCount = people.size();
        return report;
    }
}
