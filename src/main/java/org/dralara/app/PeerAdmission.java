/*
 * Verifies signed enrollment artifacts and decides which candidate events are admitted into peer
 * groups. Two process-wide caches speed up repeated batches. One holds verified body text keyed by
 * a hash of the envelope. The other holds validated policies keyed by relay key, charity identity
 * and authorization hash. Both evict least recently used entries. official collects events that
 * relay authorizations prove. admitted starts from that set, picks one creation per device from
 * the candidates, builds group membership, then accepts join and arrival events whose invitations
 * check out. A bad artifact is skipped on its own instead of failing the whole batch.
 */
package org.dralara.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signature and policy checks for peer enrollment artifacts. */
final class PeerAdmission {
    /**
     * Entry cap for the verified-body cache.
     */
    private static final int MAX_VERIFIED = 2048;
    private static final int MAX_POLICIES = 64;
    /**
     * Byte cap of 2048 * 2048 = 4,194,304 bytes, measured as the UTF-8 length of cached values.
     */
    private static final int MAX_VERIFIED_BYTES = MAX_VERIFIED * 2048;
    // Entry count alone is insufficient; the cache is also bounded by total bytes.
    private static int verifiedBytes;
    /**
     * The third constructor argument true makes the map access-ordered, so get moves an entry to
     * the end and the first key is the least recently used; the eviction loop relies on this. It
     * is only touched inside the class-synchronized checked method.
     */
    private static final LinkedHashMap<String, String> verifiedBodies = new LinkedHashMap<String, String>(128, .75f, true);
    /**
     * Access-ordered like verifiedBodies and guarded by synchronized blocks on the map itself.
     */
    private static final LinkedHashMap<String, String> policies = new LinkedHashMap<String, String>(16, .75f, true);
    private PeerAdmission() { }

    /**
     * Memoizes Ledger.verifiedBody by the hash of the envelope's JSON text; the whole method holds
     * the class lock, so verification on a miss also runs under it.
     */
    private static synchronized String checked(JSONObject body) throws Exception {
        String digest = Ledger.hash(body.toString());
        String cached = verifiedBodies.get(digest);
        if (cached != null) return cached;
        String result = Ledger.verifiedBody(body);
        int bytes = result.getBytes(StandardCharsets.UTF_8).length;
        // A result over 65536 bytes is returned but not cached, so one large body cannot flush
        // most of the cache.
        if (bytes > 65536) return result;
        // Evicts oldest entries until both the count and byte limits allow the insert; the isEmpty
        // test ends the loop. Example: verifiedBytes 4,190,000 plus a new 10,000 exceeds
        // 4,194,304, so entries are removed until the sum fits.
        while (!verifiedBodies.isEmpty()
                && (verifiedBodies.size() >= MAX_VERIFIED
                || verifiedBytes + bytes > MAX_VERIFIED_BYTES)) {
            String oldest = verifiedBodies.keySet().iterator().next();
            // Subtracting the removed value's size keeps verifiedBytes equal to the total of the
            // cached values.
            verifiedBytes -= verifiedBodies.remove(oldest)
                    .getBytes(StandardCharsets.UTF_8).length;
        }
        verifiedBodies.put(digest, result);
        verifiedBytes += bytes;
        return result;
    }

    /**
     * Binding the cache key to the relay key and identity keeps a policy validated under one pair
     * from being reused for another. A hit returns a new object parsed from the stored string, so
     * callers never share a mutable cached instance.
     */
    static JSONObject policy(JSONObject authorization, String trustedRelayKey, String charityIdentity)
            throws Exception {
        String cacheKey = trustedRelayKey + ":" + charityIdentity + ":"
                + Ledger.hash(authorization.toString());
        // The lock covers only lookup and insert; verification runs unlocked, so two threads may
        // both verify the same policy and the later put overwrites the same key.
        synchronized (policies) {
            String cached = policies.get(cacheKey);
            if (cached != null) return new JSONObject(cached);
        }
        JSONObject policy = EnrollmentLink.verify(authorization, trustedRelayKey);
        EnrollmentLink.fields(policy, "v", "kind", "profile", "version", "issuedAt",
                "creatorRule", "joinRule", "arrivalRule", "capacities");
        // Any mismatch throws IOException; callers that catch it treat the artifact as rejected.
        if (Ledger.exactLong(policy, "v") != 1
                || !"peer-enrollment-policy".equals(policy.getString("kind"))
                || !EnrollmentLink.uuid(charityIdentity)
                || !charityIdentity.equals(policy.getString("profile"))
                || Ledger.exactLong(policy, "version") < 1
                || Ledger.exactLong(policy, "issuedAt") < 0
                || !"one-per-device".equals(policy.getString("creatorRule"))
                || !"creator-invitation".equals(policy.getString("joinRule"))
                || !"member-invitation".equals(policy.getString("arrivalRule")))
            throw new IOException("Peer enrollment policy invalid");
        JSONArray capacities = policy.getJSONArray("capacities");
        // Capacities must be exactly [10, 50, 100] in that order; admitted accepts group
        // capacities only from the same three values.
        if (capacities.length() != 3 || capacities.getInt(0) != 10
                || capacities.getInt(1) != 50 || capacities.getInt(2) != 100)
            throw new IOException("Policy capacities invalid");
        synchronized (policies) {
            // Evicting until size is below 64 before the put keeps the map at most MAX_POLICIES
            // entries.
            while (policies.size() >= MAX_POLICIES)
                policies.remove(policies.keySet().iterator().next());
            policies.put(cacheKey, policy.toString());
            return policy;
        }
    }

    /** Verifies a signed invitation shape and time window. It is never an approval by itself. */
    static JSONObject invitation(JSONObject envelope, String trustedRelayKey,
                                         String charityIdentity, long now) throws Exception {
        // Parses the cached verified text into a new object, so changes by the caller never reach
        // the cache.
        JSONObject body = new JSONObject(checked(envelope));
        EnrollmentLink.fields(body, "type", "group", "round", "who", "name",
                "time", "nonce", "data");
        JSONObject data = body.getJSONObject("data");
        EnrollmentLink.fields(data, "v", "profile", "kind", "owner", "token",
                "expiresAt", "policy");
        JSONObject policy = data.getJSONObject("policy");
        // The return value is unused; the call is made so an invalid or foreign policy throws.
        policy(policy, trustedRelayKey, charityIdentity);
        String kind = data.getString("kind");
        long created = Ledger.exactLong(body, "time");
        long expires = Ledger.exactLong(data, "expiresAt");
        // Expiry must be after creation and at most 604800000 ms later; now may precede creation
        // by up to 300000 ms and must not pass expiry. Example: created 1,000,000 accepts now
        // 700,000 but rejects 699,999.
        if (!"peerInvite".equals(body.getString("type"))
                || !Ledger.groupIdShape(body.getString("group"))
                || Ledger.exactLong(data, "v") != 1
                || !charityIdentity.equals(data.getString("profile"))
                || (!"join".equals(kind) && !"arrival".equals(kind))
                || expires <= created || expires - created > 604800000L
                || now < created - 300000L || now > expires)
            throw new IOException("Peer invitation expired or invalid");
        // Join invitations are group-wide: round 0 with null owner and token. Arrival invitations
        // must be authored by their owner and carry an identity-shaped token.
        if ("join".equals(kind)) {
            if (Ledger.exactLong(body, "round") != 0
                    || !data.isNull("owner") || !data.isNull("token"))
                throw new IOException("Join invitation invalid");
        } else if (!body.getString("who").equals(data.getString("owner"))
                || !Ledger.identityShape(data.getString("token"))) {
            throw new IOException("Personal invitation author invalid");
        }
        // Returns the verified inner body rather than the envelope.
        return body;
    }

    /** Official identities are derived from the signed peer grant itself, never from group ids. */
    static Set<String> official(Map<String, JSONObject> body, String trustedRelayKey,
                                        String charityIdentity) {
        // Each map value is checked as an authorization; its first eventHashes entry names the
        // event, looked up in the same map. Any failure in one entry is caught and only that entry
        // is dropped.
        Set<String> result = new HashSet<String>();
        for (JSONObject one : body.values()) {
            // One invalid artifact in a fetched batch must not disable every valid peer.
            try {
                JSONObject authorization = EnrollmentClient.verifyAuthorization(
                        one, trustedRelayKey, charityIdentity);
                JSONObject grant = authorization.getJSONObject("data");
                String event = grant.getJSONArray("eventHashes").getString(0);
                // Verifies the event directly, bypassing the checked cache.
                JSONObject proved = new JSONObject(Ledger.verifiedBody(body.get(event)));
                String type = proved.getString("type");
                // Unknown event types map to an empty role, which the isEmpty test below rejects.
                String expectedRole = type.equals("create") ? "creator"
                        : type.equals("join") ? "member"
                        : type.equals("arrival") ? "arrival" : "";
                // The hash link, event signature, role, group, device and round must all match.
                if (!expectedRole.isEmpty() && expectedRole.equals(grant.getString("role"))
                        && authorization.getString("group").equals(proved.getString("group"))
                        && grant.getString("device").equals(proved.getString("who"))
                        && Ledger.exactLong(authorization, "round")
                                == Ledger.exactLong(proved, "round")) result.add(event);
            } catch (Exception ignored) { }
        }
        return result;
    }

    /** Applies the peer admission rule to a batch of candidate events. */
    static Set<String> admitted(Map<String, JSONObject> candidates, Set<String> official,
                                        String trustedRelayKey, String charityIdentity) {
        // Official events are accepted up front. Later passes depend on order: creations are
        // chosen, membership is built from them, joins add members, and only then are arrivals
        // checked against that membership.
        Set<String> accepted = new HashSet<String>(official);
        Map<String, JSONObject> verified = new HashMap<String, JSONObject>();
        Map<String, String> firstValidCreation = new HashMap<String, String>();
        Map<String, String> groupCreators = new HashMap<String, String>();
        Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
        // Only candidates that pass verification enter verified; lookups of other hashes yield
        // null, and the resulting exceptions are caught per entry.
        for (Map.Entry<String, JSONObject> entry : candidates.entrySet())
            try { verified.put(entry.getKey(), new JSONObject(checked(entry.getValue()))); }
            catch (Exception ignored) { }
        // Unverifiable entries are skipped one by one instead of rejecting the whole batch.
        for (String hash : official) try {
            JSONObject creation = verified.get(hash);
            if ("create".equals(creation.getString("type")))
                firstValidCreation.put(creation.getString("who"), hash);
        } catch (Exception ignored) { }
        for (Map.Entry<String, JSONObject> entry : verified.entrySet()) try {
            JSONObject creation = entry.getValue(), data = creation.getJSONObject("data");
            // A creation must be round 0 in a g2- group whose id matches its creator, and must
            // name this relay's key hash and this charity identity.
            if (!"create".equals(creation.getString("type"))
                    || Ledger.exactLong(creation, "round") != 0
                    || !creation.getString("group").startsWith("g2-")
                    || !Ledger.groupCreatorMatches(
                            creation.getString("group"), creation.getString("who"))
                    || !Ledger.hash(trustedRelayKey).equals(data.optString("charity"))
                    || !charityIdentity.equals(data.optString("profile")))
                continue;
            // The embedded policy must validate, and the creation time may not predate the
            // policy's issuedAt.
            JSONObject policy = policy(data.getJSONObject("peerPolicy"),
                    trustedRelayKey, charityIdentity);
            long capacity = Ledger.exactLong(data, "capacity");
            if ((capacity != 10 && capacity != 50 && capacity != 100)
                    || !Boolean.TRUE.equals(data.opt("pledgeOnly"))
                    || !Boolean.TRUE.equals(data.opt("directCharity"))
                    || Ledger.exactLong(creation, "time")
                            < Ledger.exactLong(policy, "issuedAt")) continue;
            // One admitted group per device. Prefer an official creation; otherwise
            // use deterministic lexical tie-breaking.
            String device = creation.getString("who");
            // An official choice is kept; otherwise the lexically smaller hash wins. Example: with
            // current "b1", candidate "a9" replaces it and "c0" is skipped, so the result does not
            // depend on map iteration order.
            String current = firstValidCreation.get(device);
            if (current != null && (official.contains(current)
                    || entry.getKey().compareTo(current) >= 0)) continue;
            firstValidCreation.put(device, entry.getKey());
        } catch (Exception ignored) { }
        accepted.addAll(firstValidCreation.values());
        // Build membership only from accepted creations and official events.
        for (String hash : accepted) {
            // Entries without a verified body, including official hashes absent from the
            // candidates, are skipped by the continue in the catch.
            JSONObject body;
            String type, group;
            try {
                body = verified.get(hash);
                type = body.getString("type");
                group = body.getString("group");
                // Records each group's creator; if several accepted creations share a group, the
                // last one iterated wins.
                if (type.equals("create")) groupCreators.put(group, body.getString("who"));
            } catch (Exception ignored) { continue; }
            // Accepted creations and official joins both make their device a group member.
            try {
                if (type.equals("create") || type.equals("join"))
                    devices.computeIfAbsent(group, k -> new HashSet<String>())
                            .add(body.getString("who"));
            } catch (Exception ignored) { }
        }
        // A round 0 join is accepted only with a join invitation for the same group, signed by the
        // group's creator and not newer than the join.
        for (Map.Entry<String, JSONObject> entry : verified.entrySet()) try {
            JSONObject arrival = entry.getValue();
            if (!"join".equals(arrival.getString("type"))
                    || Ledger.exactLong(arrival, "round") != 0) continue;
            // The invitation window is checked against the join event's own time, not the wall
            // clock.
            JSONObject invitation = invitation(arrival.getJSONObject("data")
                    .getJSONObject("peerInvitation"), trustedRelayKey, charityIdentity,
                    Ledger.exactLong(arrival, "time"));
            String group = arrival.getString("group");
            if (!"join".equals(invitation.getJSONObject("data").getString("kind"))
                    || !group.equals(invitation.getString("group"))
                    || !invitation.getString("who").equals(groupCreators.get(group))
                    || Ledger.exactLong(arrival, "time")
                            < Ledger.exactLong(invitation, "time")) continue;
            accepted.add(entry.getKey());
            // Newly joined devices become members, so they can vouch for arrivals in the next
            // pass.
            devices.computeIfAbsent(group, k -> new HashSet<String>())
                    .add(arrival.getString("who"));
        } catch (Exception ignored) { }
        for (Map.Entry<String, JSONObject> entry : verified.entrySet()) try {
            JSONObject arrival = entry.getValue();
            // The arriving device must also have a creation chosen in this batch.
            if (!"arrival".equals(arrival.getString("type"))
                    || !firstValidCreation.containsKey(arrival.getString("who"))) continue;
            JSONObject data = arrival.getJSONObject("data");
            JSONObject invitation = invitation(data.getJSONObject("peerInvitation"),
                    trustedRelayKey, charityIdentity, Ledger.exactLong(arrival, "time"));
            JSONObject invitationData = invitation.getJSONObject("data");
            String group = arrival.getString("group");
            if (!"arrival".equals(invitationData.getString("kind"))
                    || !group.equals(invitation.getString("group"))
                    || Ledger.exactLong(arrival, "round")
                            != Ledger.exactLong(invitation, "round")
                    || !data.getString("owner").equals(invitationData.getString("owner"))
                    || !data.getString("token").equals(invitationData.getString("token")))
                continue;
            // The invitation owner must already be a member of the group; arrivals are not added
            // to devices, so they cannot vouch for other arrivals.
            if (devices.getOrDefault(group, Collections.emptySet())
                            .contains(data.getString("owner"))
                    && Ledger.exactLong(arrival, "time")
                            >= Ledger.exactLong(invitation, "time"))
                accepted.add(entry.getKey());
        } catch (Exception ignored) { }
        return accepted;
    }
}
