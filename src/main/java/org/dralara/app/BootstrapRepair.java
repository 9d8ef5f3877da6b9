/*
 * Refreshes the stored discovery configuration from the network, but only inside an active sync
 * window whose policy comes from full or else from the stored discovery. refresh resolves a
 * download route bounded by the window end, then parses the text with the trusted key and
 * validates it against full and the existing config. Only then does it install the text and set
 * preferDiscovery. check is the guard that stops work once the token is cancelled or the window
 * has closed.
 */
package org.dralara.app;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class BootstrapRepair {
    private static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(work -> {
                Thread thread = new Thread(work, "charity-bootstrap-cutoff");
                thread.setDaemon(true);
                return thread;
            });

    private BootstrapRepair() {
    }

    static void check(
            long close, BoundedHttps.CancelToken token
    ) throws IOException {
        // Time is in epoch milliseconds; at exactly close the window already counts as ended.
        if (token.cancelled || System.currentTimeMillis() >= close) {
            throw new IOException(
                    "Bootstrap recovery window ended"
            );
        }
    }

    static DiscoveryConfig.Discovery refresh(
            Context context, NetworkConfig.Config full,
            BoundedHttps.CancelToken token
    ) throws Exception {
        DiscoveryConfig.Discovery existing =
                DiscoveryConfig.load(context);
        // full's policy wins; the stored discovery's policy is used only when full is null.
        SyncPolicy policy = full != null ? full.policy :
                existing == null ? null : existing.policy;
        SyncPolicy.Window window = policy == null ? null :
                policy.activeWindow(System.currentTimeMillis());
        if (window == null || !SyncEngine.hasInternet(context)) {
            throw new IOException(
                    "Bootstrap recovery is outside the authorized window"
            );
        }
        PublicDownloadRoute.Route route =
                PublicDownloadRoute.resolve(
                        context, window.endMillis, token
                );
        // Checked again after the resolve step, so a route that arrives after the window end or
        // after cancellation is dropped before parsing.
        check(window.endMillis, token);
        String raw = route.discovery;
        DiscoveryConfig.Discovery update =
                DiscoveryConfig.parse(
                        raw, EnrollmentLink.trustedKey(context)
                );
        DiscoveryConfig.validateAgainstFull(
                update, full
        );
        DiscoveryConfig.validateUpdate(
                existing, update
        );
        // The update needs an endpoint for the current time and an epoch equal to the window's
        // epochIndex; e.g. window epoch 3 with update epoch 2 is rejected.
        if (
                update.endpoint(System.currentTimeMillis()) == null
                        || update.epoch != window.epochIndex
        ) {
            throw new IOException(
                    "Recovered discovery does not cover the live window"
            );
        }
        DiscoveryConfig.Discovery saved =
                DiscoveryConfig.install(context, raw, false);
        // commit writes synchronously, so the preference is stored before refresh returns.
        EnrollmentClient.state(context).edit()
                .putBoolean("preferDiscovery", true).commit();
        return saved;
    }
}
