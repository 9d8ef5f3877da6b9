/*
 * Receives a scenario snapshot as a JSON string extra, checks its size, decodes it into
 * ScenarioState, and forwards the re-encoded state to MainActivity with clear-top and single-top
 * flags. Both the first launch and later intents go through route. The activity finishes after
 * forwarding or after showing a toast with the error message.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ScenarioPreviewActivity extends Activity {
    static final String PREVIEW_PREFS = "studio-main-preview";
    /**
     * Applies to both character count and UTF-8 byte count; for example, 40,000 characters of two
     * bytes each pass the length test but give 80,000 bytes, over the 65,536 limit.
     */
    private static final int MAX_SNAPSHOT_BYTES = 64 * 1024;
    static ScenarioState decodeSnapshot(String encoded) throws Exception {
        // Reject missing or oversized snapshots before parsing them.
        if (encoded == null || encoded.isEmpty()) {
            throw new IllegalArgumentException("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0645\u0648\u0646\u0647 \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.");
        }
        // A UTF-8 encoding is never shorter than the char count, so the cheap length test rejects
        // large input before any encoding is done.
        if (encoded.length() > MAX_SNAPSHOT_BYTES
                || encoded.getBytes(StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES) {
            throw new IllegalArgumentException("\u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0646\u0645\u0648\u0646\u0647 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.");
        }
        // JSON parse errors and decode failures propagate to route, which reports them in a toast.
        return ScenarioState.decode(new JSONObject(encoded));
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        try {
            // A null intent yields a null snapshot, which decodeSnapshot rejects with an
            // exception.
            String encoded = intent == null
                    ? null : intent.getStringExtra("studioScenario");
            ScenarioState state = decodeSnapshot(encoded);
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("studioScenario", state.encode().toString())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception error) {
            // The toast text is the exception message appended to a fixed prefix and passed
            // through ArabicText.text.
            Toast.makeText(this,
                    ArabicText.text("\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0627\u0639\u0645\u0627\u0644 \u0646\u0634\u062f: " + error.getMessage()),
                    Toast.LENGTH_LONG).show();
        } finally {
            // finish runs on both success and failure, so this activity does not remain on the
            // back stack.
            finish();
        }
    }
}
