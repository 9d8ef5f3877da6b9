/*
 * Turns a gateway response into a payload for one request. A signed receipt is verified against
 * the gateway key, and its scope is then compared field by field with the request. A response
 * without a receipt passes through unchanged only when one is not required.
 */
package org.dralara.app;

import java.io.IOException;

import org.json.JSONObject;

/** Verifies gateway-origin delivery acknowledgements for one exact request. */
final class DeliveryReceipt {
    private DeliveryReceipt() {}

    static JSONObject unpack(JSONObject response, String kind, String gatewayKey,
                             String profile, String device, String requestNonce,
                             long epoch, boolean required) throws Exception {
        if (!response.has("receipt")) {
            if (required) throw new IOException("Official delivery receipt missing");
            // With required false the whole response is returned, not a payload.
            return response;
        }
        EnrollmentLink.fields(response, "receipt");
        JSONObject receipt = EnrollmentLink.verify(
                response.getJSONObject("receipt"), gatewayKey, 131072);
        EnrollmentLink.fields(receipt, "v", "kind", "profile", "device",
                "requestNonce", "epoch", "payload");
        // A receipt signed for another request nonce, epoch, kind, device or profile fails here
        // even though its signature is valid.
        if (Ledger.exactLong(receipt, "v") != 1 ||
                !kind.equals(receipt.getString("kind")) ||
                !profile.equals(receipt.getString("profile")) ||
                !EnrollmentLink.uuid(profile) ||
                !device.equals(receipt.getString("device")) ||
                !requestNonce.equals(receipt.getString("requestNonce")) ||
                epoch != Ledger.exactLong(receipt, "epoch"))
            throw new IOException("Official delivery receipt scope differs from request");
        // Only the signed payload is returned.
        return receipt.getJSONObject("payload");
    }
}
