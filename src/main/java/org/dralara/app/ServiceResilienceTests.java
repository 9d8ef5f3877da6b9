/*
 * Exercises outage handling and route-failure reporting against an isolated context. It checks
 * that only a correctly signed receipt clears the outage flag. It also checks how a Transport with
 * stubbed discovery, pause and Internet hooks reacts to connectivity changes while the outage is
 * set and after it is cleared. It then drives RouteFailureJournal through recording, deferral,
 * offering, signed acknowledgement, a fixed hash vector, its size bound and rejection of an
 * oversized stored journal. Each step depends on the journal contents left by the previous one.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceResilienceTests {
    /**
     * Wraps a response in a version 1 sync-delivery envelope with epoch 0, bound to the given
     * profile, device and nonce, and signs it with the given keys.
     */
    static JSONObject receipt(
            JSONObject response, KeyPair receiptKeys, String profileId,
            String deviceKey, String requestNonce) throws Exception {
        JSONObject unsigned = Ledger.obj("v", 1, "kind", "sync-delivery",
                "profile", profileId, "device", deviceKey,
                "requestNonce", requestNonce, "epoch", 0, "payload", response);
        return Ledger.obj("receipt", EnrollmentLinkTests.sign(unsigned, receiptKeys));
    }

    static void run(Context base) throws Exception {
        Context context = PilotTests.isolated(base, UUID.randomUUID().toString(),
                "service-resilience");
        KeyPair receiptKeys = EnrollmentLinkTests.keys();
        // A second, unrelated key pair; receipts signed with it must fail verification against
        // receiptKey.
        KeyPair attackerKeys = EnrollmentLinkTests.keys();
        String receiptKey = Ledger.b64(receiptKeys.getPublic().getEncoded());
        String profileId = UUID.randomUUID().toString();
        String deviceKey = Ledger.hash("resilience-device");
        String requestNonce = UUID.randomUUID().toString();
        JSONObject empty = Ledger.obj("routeFailuresAck", new JSONArray());
        JSONObject signed = receipt(empty, receiptKeys, profileId,
                deviceKey, requestNonce);

        // Sets the outage first; every later check depends on the flag being set.
        ServiceAvailability.failedAllRoutes(context);
        EnrollmentLinkTests.check(!ServiceAvailability.preferInternet(true,
                        ServiceAvailability.unavailable(context)),
                "Blocked service still suppresses Bluetooth merely because Internet is validated");
        // The bare response is passed without its signed receipt wrapper, so verification must
        // fail.
        EnrollmentLinkTests.reject(() -> ServiceAvailability.signedSuccess(context,
                        empty, "sync-delivery", receiptKey, profileId, deviceKey,
                        requestNonce, 0), "Unsigned service response reset outage");
        EnrollmentLinkTests.reject(() -> ServiceAvailability.signedSuccess(context,
                        receipt(empty, attackerKeys, profileId, deviceKey,
                                requestNonce), "sync-delivery", receiptKey, profileId, deviceKey,
                        requestNonce, 0), "Impostor service reset outage");
        EnrollmentLinkTests.check(ServiceAvailability.unavailable(context),
                "Invalid success removed service outage");

        // Returns null for Bluetooth and connectivity services and drops broadcasts, so Transport
        // runs without real radios or receivers.
        Context systemServices = new ContextWrapper(context) {
            @Override public Object getSystemService(String name) {
                if (Context.BLUETOOTH_SERVICE.equals(name)
                        || Context.CONNECTIVITY_SERVICE.equals(name)) return null;
                return super.getSystemService(name);
            }
            @Override public android.content.Context getApplicationContext() {
                return this;
            }
            @Override public void sendBroadcast(Intent intent) {}
        };
        // Counters for discover, pauseBluetooth and autoInternet calls, in that order.
        int[] events = {0, 0, 0};
        Transport transport = new Transport(systemServices, new Ledger(context), null) {
            @Override void discover() { events[0]++; }
            @Override void pauseBluetooth() { events[1]++; }
            @Override void autoInternet() { events[2]++; }
            @Override boolean hasInternet() { return true; }
        };
        // Stops the transport's scheduler so that no background task changes the counters during
        // the checks.
        transport.timer.shutdownNow();
        transport.running = true;
        try {
            EnrollmentLinkTests.check(transport.allowed(transport.session),
                    "Enabled Bluetooth rejected during total service outage with validated Internet");
            // During the outage, a connectivity change must start discovery once and try Internet
            // once without pausing Bluetooth, and must leave the flag set.
            transport.connectivityChanged();
            EnrollmentLinkTests.check(events[0] == 1 && events[1] == 0 && events[2] == 1
                            && ServiceAvailability.unavailable(context),
                    "Connectivity callback cleared outage or stopped service recovery attempts");
            // With running false, Bluetooth must not be allowed even during an outage.
            transport.running = false;
            EnrollmentLinkTests.check(!transport.allowed(transport.session),
                    "Service outage enabled Bluetooth without user opt-in");
            transport.running = true;
            ServiceAvailability.signedSuccess(context, signed, "sync-delivery",
                    receiptKey, profileId, deviceKey, requestNonce, 0);
            // After a valid signed success, the next connectivity change must pause Bluetooth.
            transport.connectivityChanged();
            EnrollmentLinkTests.check(!ServiceAvailability.unavailable(context)
                            && !transport.allowed(transport.session) && events[1] == 1,
                    "Official service recovery did not restore Internet priority");
            EnrollmentLinkTests.check(!ServiceAvailability.preferInternet(false, false),
                    "Offline phone incorrectly preferred Internet");
        } finally {
            transport.close();
        }

        long now = System.currentTimeMillis();
        // 259_201_000 ms is three days (259_200_000) plus one second before now.
        long published = now - 259_201_000L;
        NetworkConfig.Config config = NetworkConfigV3Tests.parse(
                NetworkConfigV3Tests.body(profileId, published, 1, 1), receiptKeys);
        SyncPolicy.Window window = config.policy.activeWindow(now);
        NetworkConfig.Endpoint route = config.endpoint(0L, now);
        // The device is not yet registered, so this record must leave the journal empty.
        RouteFailureJournal.record(context, route, "connect");
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 0,
                "Unregistered device reported route failures");
        EnrollmentClient.state(context).edit().putBoolean("registered", true).commit();
        int[] tries = {0};
        // Records every route failure seen inside withRoutes. It is removed in finally so later
        // requests do not record into this context.
        // GatewayPool orders the routes by this device's seed, so the first failed route is kept
        // for the repeat below.
        NetworkConfig.Endpoint[] firstFailed = {null};
        BoundedHttps.failureListener.set((BoundedHttps.FailureListener) (failed, reason) -> {
            if (firstFailed[0] == null) firstFailed[0] = failed;
            RouteFailureJournal.record(context, failed, reason);
        });
        try {
            // The first two attempts throw a timeout before POST and the third returns, so two
            // failures reach the listener as timeouts.
            BoundedHttps.withRoutes(route, sent -> {
                tries[0]++;
                if (tries[0] < 3) {
                    throw new BoundedHttps.BeforePostException(
                            new SocketTimeoutException("fixture timeout before POST"));
                }
                return Ledger.obj("ok", true);
            });
        } finally {
            BoundedHttps.failureListener.remove();
        }
        JSONArray pending = RouteFailureJournal.offer(context, config, window, now + 1_000L);
        EnrollmentLinkTests.check(tries[0] == 3 && pending.length() == 2
                        && pending.getJSONObject(0).getString("reason").equals("timeout"),
                "Failed primary routes were not deferred for successful fallback report");
        // Recording the first failed route again with another reason must not add a third entry.
        RouteFailureJournal.record(context, firstFailed[0], "tls");
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 2,
                "Repeated same-route failures inflated evidence count");

        JSONArray offered = RouteFailureJournal.offer(context, config, window,
                System.currentTimeMillis());
        // The stored pending text must not contain the host name in plain form.
        EnrollmentLinkTests.check(!RouteFailureJournal.state(context).getString("pending", "")
                        .contains("first.example"),
                "Route evidence exposed plaintext destination cache");
        JSONArray acknowledged = new JSONArray();
        for (int index = 0; index < offered.length(); index++) {
            acknowledged.put(RouteFailureJournal.hash(offered.getJSONObject(index)));
        }
        JSONObject ack = Ledger.obj("routeFailuresAck", acknowledged);
        JSONObject ackReceipt = receipt(ack, receiptKeys, profileId,
                deviceKey, requestNonce);
        // Passing the raw ack instead of a signed receipt must be rejected and must leave both
        // entries in place.
        EnrollmentLinkTests.reject(() -> RouteFailureJournal.acknowledge(context, offered,
                ack, receiptKey, profileId, deviceKey, requestNonce, 0),
                "Unsigned route ACK erased pending evidence");
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 2,
                "Failed acknowledgement changed journal");
        // An acknowledgement for a hash that was never offered must be refused.
        EnrollmentLinkTests.reject(() -> RouteFailureJournal.validateAck(offered,
                new JSONArray().put(Ledger.hash("unoffered"))),
                "Unsent route failure acknowledged");
        // Offering with no config must not drop pending entries.
        RouteFailureJournal.offer(context, null, window, System.currentTimeMillis());
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 2,
                "Offline deferral discarded pending journal");
        RouteFailureJournal.acknowledge(context, offered, ackReceipt, receiptKey,
                profileId, deviceKey, requestNonce, 0);
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 0,
                "Signed route ACK did not clear matching evidence");

        // Fixed fields whose hash must equal the value that JSON.stringify of the same tuple, in
        // this field order, gives under SHA-256 and unpadded base64url.
        JSONObject canonical = Ledger.obj("epoch", 3, "routeRevision", 2,
                "url", "https://first.example/sync", "reason", "timeout",
                "time", 1_700_000_000_000L);
        EnrollmentLinkTests.check(RouteFailureJournal.hash(canonical)
                        .equals("8msB8h0IRR4KVYfvFQXQ2-CWmLYIvE41-tfyDA9zUpg"),
                "Android route report hash differs from independent Node tuple vector");
        // Ten distinct configs each record one route failure; the journal must keep only six.
        for (int index = 1; index <= 10; index++) {
            NetworkConfig.Config distinct = NetworkConfigV3Tests.parse(
                    NetworkConfigV3Tests.body(profileId, published, index, index),
                    receiptKeys);
            RouteFailureJournal.record(context,
                    distinct.endpoint(0L, System.currentTimeMillis()), "connect");
        }
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 6,
                "Route journal exceeded bound");
        // Seven entries written straight into storage exceed the bound, so read must return none
        // of them.
        JSONArray resource = new JSONArray();
        for (int index = 0; index < 7; index++) resource.put(canonical);
        RouteFailureJournal.state(context).edit()
                .putString("pending", resource.toString()).commit();
        EnrollmentLinkTests.check(RouteFailureJournal.read(context).length() == 0,
                "Tampered oversized journal was transmitted");
    }
}
