/*
 * Runs the enrollment client through a signed create-grant link on a freshly named isolated
 * context. It stores the link, queues a pending group and checks that the pending choice persists
 * and cannot change. It then builds an acknowledgement and a receipt signed with the same pinned
 * key. Validation must accept them and reject a missing receipt, a missing install hash, another
 * device's id and a duplicated hash.
 */
package org.dralara.app;

import android.content.Context;

import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EnrollmentClientTests {
	public static void run(Context base) throws Exception {
		// A random UUID names the isolated context, so each run starts from empty preferences.
		Context context = PilotTests.isolated(base, UUID.randomUUID().toString(), "enrollment");
		Ledger ledger = new Ledger(context);
		KeyPair keys = EnrollmentLinkTests.keys();
		String pin = Ledger.b64(keys.getPublic().getEncoded());
		long now = System.currentTimeMillis();
		// EnrollmentLink.store resolves trust through trustedKey, which reads this "network"
		// preference, so the pin must be committed before the link is stored.
		context.getSharedPreferences("network", Context.MODE_PRIVATE)
				.edit().putString("trustKey", pin).commit();
		JSONObject signedGrant = EnrollmentLinkTests.sign(
				EnrollmentLinkTests.grant("create", pin, now), keys);
		EnrollmentLink.store(context,
				EnrollmentLinkTests.uri(signedGrant,
						EnrollmentLinkTests.config(keys, now), pin));

		// Queuing with capacity 10 only records a pending request, so no group may count as
		// created until an acknowledgement is validated.
		String groupId = EnrollmentClient.queue(context, ledger, 10);
		EnrollmentLinkTests.check(!ledger.hasCreatedGroup(),
				"Unacknowledged installation created a successful group");
		EnrollmentLinkTests.check(EnrollmentClient.pending(context)
						&& EnrollmentClient.selectedCapacity(context) == 10,
				"Pending selection not durable");
		// While a request is pending, a retry with the same capacity must return the same group
		// id, and a different capacity such as 50 must throw.
		EnrollmentLinkTests.check(EnrollmentClient.queue(
						context, ledger, 10).equals(groupId),
				"Retry changed group identity");
		EnrollmentLinkTests.reject(() -> EnrollmentClient.queue(
						context, ledger, 50), "Pending capacity changed");

		// The queued install event sits in the "event" state entry; the acknowledgement must list
		// the hash of its body.
		JSONObject eventEnvelope = new JSONObject(
				EnrollmentClient.state(context).getString("event", ""));
		String installHash = Ledger.hash(eventEnvelope.getString("body"));
		JSONObject body = new JSONObject(signedGrant.getString("body"));
		// The receipt is signed by the trust key and ties together the group, this device, the
		// creator role, the install hash and the grant id.
		JSONObject receipt = EnrollmentLinkTests.sign(Ledger.obj(
				"type", "enrollment", "group", groupId,
				"round", 0, "who", Ledger.hash(pin), "name", "خیریه",
				"time", now, "nonce", UUID.randomUUID().toString(), "data", Ledger.obj(
						"v", 1, "profile", body.getString("profile"),
						"device", ledger.me,
						"role", "creator",
						"eventHashes", new JSONArray().put(installHash),
						"grantId", body.getString("id"))), keys);
		JSONObject acknowledgement = Ledger.obj("v", 1, "deviceId", ledger.me,
				"groups", new JSONArray().put(groupId),
				"ack", new JSONArray().put(installHash),
				"config", EnrollmentLinkTests.config(keys, now),
				"storeId", "testStore1",
				"authorization", new JSONArray().put(receipt));
		// A valid acknowledgement carrying one receipt must yield exactly one accepted
		// authorization.
		JSONArray acceptedAuthorizations = EnrollmentClient
				.validateAcknowledgement(acknowledgement, ledger.me, eventEnvelope, null);
		EnrollmentLinkTests.check(acceptedAuthorizations.length() == 1,
				"Valid installation ack rejected");
		EnrollmentClient.validateAuthorizations(acknowledgement.getJSONArray("authorization"),
				pin, body.getString("profile"), ledger.me,
				body.getString("id"), eventEnvelope, null);
		EnrollmentLinkTests.reject(() -> EnrollmentClient.validateAuthorizations(new JSONArray(), pin,
				body.getString("profile"), ledger.me, body.getString("id"), eventEnvelope, null),
				"Missing official enrollment receipt accepted");
		// Each negative case starts from a fresh copy made through toString, so it changes only
		// the one field it tests.
		JSONObject missing = new JSONObject(acknowledgement.toString())
				.put("ack", new JSONArray());
		EnrollmentLinkTests.reject(() -> EnrollmentClient.validateAcknowledgement(
						missing, ledger.me, eventEnvelope, null),
				"Missing install ack treated as successful");
		JSONObject wrongDevice = new JSONObject(acknowledgement.toString())
				.put("deviceId", Ledger.hash("wrong"));
		EnrollmentLinkTests.reject(() -> EnrollmentClient.validateAcknowledgement(
						wrongDevice, ledger.me, eventEnvelope, null),
				"Another device ack accepted");
		JSONObject duplicate = new JSONObject(acknowledgement.toString())
				.put("ack", new JSONArray().put(installHash).put(installHash));
		EnrollmentLinkTests.reject(() -> EnrollmentClient.validateAcknowledgement(
						duplicate, ledger.me, eventEnvelope, null),
				"Duplicate ack accepted");

		// EnrollmentLink.store removes "entry" from this state, so plain preferences must not hold
		// it afterwards.
		EnrollmentLinkTests.check(!EnrollmentClient.state(context).contains("entry"),
				"Plain preferences exposed routing metadata");
	}
}
