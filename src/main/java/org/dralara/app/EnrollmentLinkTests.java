/*
 * Provides helpers shared by the enrollment tests that make P-256 key pairs, signed envelopes,
 * grants of each kind, signed routing configs and enrollment URIs. run then checks that a create
 * link parses and that join and arrival grants validate. It also checks that links fail under a
 * different pin, after expiry, after tampering, with a reusable personal grant, with an extra
 * grant field or with an extra query parameter.
 */
package org.dralara.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Official trust is pinned; links can authorize entry but can never replace it. */
public final class EnrollmentLinkTests {
	/**
	 * Lets negative cases be lambdas that throw checked exceptions.
	 */
	interface Work { void run() throws Exception; }

	static void check(boolean condition, String message) {
		if (!condition) throw new AssertionError(message);
	}

	static void reject(Work work, String message) throws Exception {
		// Any Exception counts as the expected rejection. A failed check inside work throws
		// AssertionError, which is not an Exception, so it still escapes.
		try { work.run(); } catch (Exception expected) { return; }
		throw new AssertionError(message);
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	/**
	 * The body is stored as its exact string, so verify checks the same bytes that were signed
	 * here.
	 */
	static JSONObject sign(JSONObject body, KeyPair keys) throws Exception {
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(keys.getPrivate());
		signature.update(body.toString().getBytes(StandardCharsets.UTF_8));
		return Ledger.obj("body", body.toString(), "key",
				Ledger.b64(keys.getPublic().getEncoded()), "signature",
				Ledger.b64(signature.sign()));
	}

	/**
	 * Fills each field to satisfy validateGrant for the given kind. Group ids take the form "g2-"
	 * plus a UUID plus the charity hash, and only create grants have no group. Arrival grants get
	 * one use and the charity hash as owner and token. Expiry is now plus 100000 ms.
	 */
	static JSONObject grant(String kind, String charity, long now) throws Exception {
		return Ledger.obj("v", 1, "kind", kind,
				"id", UUID.randomUUID().toString(), "expiresAt", now + 100_000,
				"group", kind.equals("create") ? JSONObject.NULL :
						"g2-" + UUID.randomUUID().toString() + "-" + Ledger.hash(charity),
				"uses", kind.equals("arrival") ? 1 : 1_000_000,
				"owner", kind.equals("arrival") ? Ledger.hash(charity) : JSONObject.NULL,
				"round", 0, "token", kind.equals("arrival") ? Ledger.hash(charity) : JSONObject.NULL,
				"charity", Ledger.hash(charity),
				"profile", UUID.randomUUID().toString());
	}

	/**
	 * The config expires after the first sync time plus one period plus one burst, as computed by
	 * SyncPolicy from now.
	 */
	static JSONObject config(KeyPair keys, long now) throws Exception {
		SyncPolicy.Configuration policy = new SyncPolicy(now).configuration();
		return sign(Ledger.obj("v", 2, "anchorMillis", now, "version", 1,
				"expiresAt", policy.firstSyncMillis + policy.periodMillis +
						policy.burstDurationMillis,
				"endpoints", new JSONArray()
						.put(Ledger.obj("epoch", 0, "url", "https://first.example/sync",
								"expectedIps", new JSONArray().put("203.0.113.10")))
						.put(Ledger.obj("epoch", 1, "url", "https://second.example/sync",
								"expectedIps", new JSONArray().put("203.0.113.11")))),
				keys);
	}

	/**
	 * Builds a routing-config packet rather than a discovery one, base64-encoding its UTF-8 JSON
	 * into the data parameter.
	 */
	static String uri(JSONObject grant, JSONObject config, String pin) throws Exception {
		return "dralara://enroll?data=" + Ledger.b64(Ledger.obj(
						"v", 1, "grant", grant, "config", config, "trustKey", pin)
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void run() throws Exception {
		KeyPair first = keys();
		KeyPair second = keys();
		String pin = Ledger.b64(first.getPublic().getEncoded());
		long now = System.currentTimeMillis();
		JSONObject create = grant("create", pin, now);
		JSONObject signedCreate = sign(create, first);
		JSONObject disclosedConfig = config(first, now);
		EnrollmentLink.Entry valid = EnrollmentLink.parse(uri(signedCreate, disclosedConfig, pin), pin, now);
		check(valid.kind().equals("create"), "Printed entry lost purpose");
		for (String kind : new String[] {"join", "arrival"}) {
			JSONObject typed = EnrollmentLink.validateGrant(sign(grant(kind, pin, now), first), pin, now);
			check(typed.getString("kind").equals(kind), "Invitation purpose lost");
		}
		reject(() -> EnrollmentLink.parse(uri(signedCreate, disclosedConfig, pin),
				Ledger.b64(second.getPublic().getEncoded()), now), "Link established its own trust");
		// The grant expires at now + 100000, and validateGrant rejects expiresAt <= now, so that
		// exact instant already fails.
		reject(() -> EnrollmentLink.validateGrant(signedCreate, pin, now + 100_000), "Expired grant accepted");
		JSONObject tampered = new JSONObject(signedCreate.toString());
		// A trailing space still parses as JSON but changes the signed bytes, so only the
		// signature check can catch it.
		tampered.put("body", tampered.getString("body") + " ");
		reject(() -> EnrollmentLink.validateGrant(tampered, pin, now), "Tampered grant accepted");
		JSONObject reusablePersonal = grant("arrival", pin, now);
		// The grant is re-signed, so its signature stays valid and only the one-use rule for
		// arrival grants can reject it.
		reusablePersonal.put("uses", 2);
		reject(() -> EnrollmentLink.validateGrant(sign(reusablePersonal, first), pin, now),
				"Personal grant became reusable");
		JSONObject withRole = new JSONObject(create.toString());
		withRole.put("admin", true);
		// The extra "admin" key is signed too, so the test expects the field check in
		// validateGrant to refuse it.
		reject(() -> EnrollmentLink.validateGrant(sign(withRole, first), pin, now),
				"Grant added administrative role");
		// The appended "&extra=1" trips the single-parameter rule in parse.
		reject(() -> EnrollmentLink.parse(uri(signedCreate, disclosedConfig, pin) + "&extra=1", pin, now),
				"Extra URI field accepted");
	}
}
