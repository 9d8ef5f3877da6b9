/*
 * Exercises DeliveryReceipt.unpack with receipts signed by a freshly generated gateway key. It
 * covers one accepted receipt, four cases that must throw, and the no-receipt path with required
 * false.
 */
package org.dralara.app;

import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeliveryReceiptTests {
    static void run() throws Exception {
        // The second key pair signs a receipt that must fail verification against gatewayPublic.
        KeyPair gatewayKey = EnrollmentLinkTests.keys(), attacker = EnrollmentLinkTests.keys();
        String gatewayPublic = Ledger.b64(gatewayKey.getPublic().getEncoded());
        String profile = UUID.randomUUID().toString(), device = Ledger.hash("fixture-device");
        String request = UUID.randomUUID().toString();
        // An offset of 5,000,000,000 is above the 32-bit maximum of 2,147,483,647, so the first
        // check fails if the value is narrowed to an int on the way through.
        JSONObject payload = Ledger.obj("v", 2, "ack", new JSONArray()
                .put(Ledger.hash("fixture-body")), "cursor",
                Ledger.obj("storeId", "fixture", "offset", 5_000_000_000L));
        JSONObject receipt = Ledger.obj("v", 1, "kind", "sync-delivery",
                "profile", profile, "device", device, "requestNonce", request,
                "epoch", 3, "payload", payload);
        JSONObject envelope = Ledger.obj("receipt", EnrollmentLinkTests.sign(receipt, gatewayKey));
        EnrollmentLinkTests.check(DeliveryReceipt.unpack(envelope, "sync-delivery", gatewayPublic,
                profile, device, request, 3, true).getJSONObject("cursor")
                        .getLong("offset") == 5_000_000_000L, "Official delivery cursor truncated to 32 bits");
        // The same signed receipt must be refused when the caller passes a new nonce, and then
        // when it passes epoch 4 instead of 3.
        EnrollmentLinkTests.reject(() -> DeliveryReceipt.unpack(envelope, "sync-delivery", gatewayPublic,
                profile, device, UUID.randomUUID().toString(), 3, true),
                "Delivery replayed for another request");
        EnrollmentLinkTests.reject(() -> DeliveryReceipt.unpack(envelope, "sync-delivery", gatewayPublic,
                profile, device, request, 4, true),
                "Delivery replayed for another epoch");
        EnrollmentLinkTests.reject(() -> DeliveryReceipt.unpack(Ledger.obj("receipt",
                EnrollmentLinkTests.sign(receipt, attacker)), "sync-delivery", gatewayPublic,
                profile, device, request, 3, true),
                "TLS gateway forged server acknowledgement");
        // The bare payload has no receipt key, so required true must throw, while required false
        // must return that very object, checked by identity.
        EnrollmentLinkTests.reject(() -> DeliveryReceipt.unpack(payload, "sync-delivery", gatewayPublic,
                profile, device, request, 3, true),
                "Missing official delivery accepted in production");
        EnrollmentLinkTests.check(DeliveryReceipt.unpack(payload, "sync-delivery", gatewayPublic,
                profile, device, request, 3, false) == payload,
                "Explicit pilot compatibility removed");
    }
}
