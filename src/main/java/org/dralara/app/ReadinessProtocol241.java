/*
 * Validates version 1 readiness proofs and reduces a set of them to at most one proof per
 * identity, keeping only identities the participation projection still counts as eligible. Each
 * proof is a signed envelope whose body states an explicit join. project verifies every envelope
 * first, then hands the list to projectVerified. ReadinessProtocol242 calls projectVerified
 * directly with proofs it has already verified. The resulting Projection is keyed and sorted by
 * identity.
 */
package org.dralara.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

// Validation and projection of signed readiness proofs against the
// current participation authority.
final class ReadinessProtocol241 {
  static final int MAX_ENVELOPE = 4096;

  private ReadinessProtocol241() {
  }

  static IndividualProtocol.Verified proof(JSONObject env,
                                           IndividualProtocol.Authority auth,
                                           long now) throws Exception {
    // The envelope is bounded by MAX_ENVELOPE before its body is read.
    IndividualProtocol.Verified v = IndividualProtocol.envelope(env, null, MAX_ENVELOPE);
    JSONObject o = v.body;
    EnrollmentLink.fields(o, "v", "kind", "profile", "policy", "who", "time", "nonce", "choice");
    String who = o.getString("who");
    long time = IndividualProtocol.integer(o, "time");
    // All conditions must hold. who must equal the hash of the signing key, so a proof can only
    // speak for its own signer. time must be timely and no earlier than the authority's issue
    // time. The nonce must be an actual JSON string of 16 to 128 URL-safe characters. The choice
    // must be the string "join".
    IndividualProtocol.need(IndividualProtocol.integer(o, "v") == 1 &&
        "individual-readiness".equals(o.getString("kind")) &&
        auth.profile.equals(o.getString("profile")) &&
        auth.policyId.equals(o.getString("policy")) &&
        Ledger.identityShape(who) && Ledger.hash(v.key).equals(who) &&
        IndividualProtocol.timely(time, now) && time >= auth.issuedAt &&
        o.get("nonce") instanceof String &&
        o.getString("nonce").matches("[A-Za-z0-9_-]{16,128}") &&
        "join".equals(o.get("choice")), "Readiness proof policy, identity or explicit choice invalid");
    return v;
  }

  static boolean eligible(IndividualProtocol.Person p) {
    // A null person is never eligible, and every flag must be set and both problem flags clear.
    return p != null && p.joined && p.readyForPledge && p.pledged && !p.conflict && !p.bridgeMissing;
  }

  static Projection project(Collection<JSONObject> envelopes,
                            IndividualProtocol.Projection participation,
                            IndividualProtocol.Authority auth, long now) throws Exception {
    List<IndividualProtocol.Verified> verified = new ArrayList<>();
    // A single invalid envelope throws here and aborts the whole projection; nothing partial is
    // returned.
    for (JSONObject e : envelopes) verified.add(proof(e, auth, now));
    return projectVerified(verified, participation, auth);
  }

  static Projection projectVerified(Collection<IndividualProtocol.Verified> verified,
                                    IndividualProtocol.Projection participation,
                                    IndividualProtocol.Authority auth) {
    Projection out = new Projection();
    for (IndividualProtocol.Verified v : verified) {
      String who = v.body.optString("who");
      IndividualProtocol.Person current = participation.people.get(who);
      // start is the latest of the authority issue, join and ready times. With issuedAt 100,
      // joinedAt 120 and readyAt 140, start is 140, so a proof at 130 is dropped and one at 150 is
      // kept. Unknown identities get Long.MAX_VALUE.
      long start = current == null ? Long.MAX_VALUE :
          Math.max(auth.issuedAt, Math.max(current.joinedAt, current.readyAt));
      if (participation.retired.contains(who) || !eligible(current) ||
          v.body.optLong("time") < start) continue;
      IndividualProtocol.Verified old = out.joined.get(who);
      // When one identity has several qualifying proofs, the one IndividualProtocol.ORDER ranks
      // lowest is kept.
      if (old == null || IndividualProtocol.ORDER.compare(v, old) < 0) out.joined.put(who, v);
    }
    out.count = out.joined.size();
    return out;
  }

  static final class Projection {
    final SortedMap<String, IndividualProtocol.Verified> joined = new TreeMap<>();
    long count;

    boolean contains(String who) { return joined.containsKey(who); }
    long time(String who) {
      IndividualProtocol.Verified v = joined.get(who);
      // An identity without a kept proof reports time 0.
      return v == null ? 0 : v.body.optLong("time");
    }
  }
}
