/*
 * Validates version 2 readiness choices, which are signed join or leave statements carrying a
 * revision. It folds them, together with legacy version 1 proofs, into the set of identities
 * currently counted as joined. heads reduces the choices to one Head per identity. projectVerified
 * starts from the legacy projection, then lets each identity that has a head be decided by that
 * head alone. Unlike version 1, a choice carries no time or nonce, so precedence between one
 * signer's choices rests entirely on the revision number.
 */
package org.dralara.app;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

// Validation and per-identity revision heads for signed readiness
// join/leave choices.
final class ReadinessProtocol242 {
  static final int MAX_ENVELOPE = 4096;
  static final long MAX_REVISION = 9007199254740991L;

  private ReadinessProtocol242() {
  }

  static IndividualProtocol.Verified proof(JSONObject env,
                                           IndividualProtocol.Authority auth,
                                           long now) throws Exception {
    IndividualProtocol.Verified v = IndividualProtocol.envelope(env, null, MAX_ENVELOPE);
    JSONObject o = v.body;
    EnrollmentLink.fields(o, "v", "kind", "profile", "policy", "who", "revision", "choice");
    String who = o.getString("who");
    String choice = o.getString("choice");
    long revision = IndividualProtocol.integer(o, "revision");
    // who must equal the hash of the signing key. The revision must lie between 1 and MAX_REVISION
    // inclusive, and the choice must be exactly join or leave; anything else throws.
    IndividualProtocol.need(IndividualProtocol.integer(o, "v") == 2 &&
        "individual-readiness-choice".equals(o.getString("kind")) &&
        auth.profile.equals(o.getString("profile")) &&
        auth.policyId.equals(o.getString("policy")) &&
        Ledger.identityShape(who) && Ledger.hash(v.key).equals(who) &&
        revision >= 1 && revision <= MAX_REVISION &&
        ("join".equals(choice) || "leave".equals(choice)),
        "Readiness choice identity, revision or policy invalid");
    return v;
  }

  static final class Head {
    long revision;
    String choice;
    String id;
    boolean conflict;
    /**
     * A new head takes the proof's own revision, choice and id with conflict false; heads may
     * change those fields later.
     */
    Head(IndividualProtocol.Verified v) {
      revision = v.body.optLong("revision");
      choice = v.body.optString("choice");
      id = v.id;
    }
  }

  // Highest revision wins. Equal revisions keep the lexicographically
  // smallest id; differing choices at an equal revision are marked as a
  // conflict and resolve to leave.
  static SortedMap<String, Head> heads(Collection<IndividualProtocol.Verified> verified) {
    SortedMap<String, Head> out = new TreeMap<>();
    for (IndividualProtocol.Verified v : verified) {
      String who = v.body.optString("who");
      long revision = v.body.optLong("revision");
      Head old = out.get(who);
      // A strictly higher revision replaces the head and drops any earlier conflict. For example,
      // revision 3 join plus revision 3 leave gives a conflicted leave, and a later revision 4
      // join then yields a clean join head.
      if (old == null || revision > old.revision) {
        out.put(who, new Head(v));
      } else if (revision == old.revision) {
        if (!old.choice.equals(v.body.optString("choice"))) {
          old.conflict = true;
          old.choice = "leave";
        }
        // The id is lowered whether or not the choices agree, so the head ends with the smallest
        // id among all proofs at its revision, whatever the input order.
        if (v.id.compareTo(old.id) < 0) old.id = v.id;
      }
    }
    return out;
  }

  static final class Projection {
    final SortedSet<String> joined = new TreeSet<>();
    /**
     * Exposed so callers can read each identity's winning revision and conflict flag.
     */
    SortedMap<String, Head> heads;
    long count;
    boolean contains(String who) { return joined.contains(who); }
  }

  static Projection projectVerified(Collection<IndividualProtocol.Verified> choices,
                                    Collection<IndividualProtocol.Verified> legacy,
                                    IndividualProtocol.Projection participation,
                                    IndividualProtocol.Authority auth) {
    Projection out = new Projection();
    // Legacy readiness proofs seed the joined set; a choice head overrides them.
    out.joined.addAll(ReadinessProtocol241.projectVerified(legacy, participation, auth).joined.keySet());
    out.heads = heads(choices);
    for (Map.Entry<String, Head> entry : out.heads.entrySet()) {
      String who = entry.getKey();
      // The legacy entry is removed first, so a leave head, a retired identity or an ineligible
      // person drops it. The identity is added back only for an eligible, non-retired join. A
      // legacy join with a leave head therefore ends absent.
      out.joined.remove(who);
      if (!participation.retired.contains(who) &&
          ReadinessProtocol241.eligible(participation.people.get(who)) &&
          "join".equals(entry.getValue().choice)) out.joined.add(who);
    }
    out.count = out.joined.size();
    return out;
  }
}
