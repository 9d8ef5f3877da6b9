/*
 * Runs offline record exchange between phones over Bluetooth RFCOMM and stands aside whenever
 * internet sync is preferred. start() opens the listening sockets and a 45 s discovery tick.
 * discover() picks a known peer or starts a scan, the broadcast receiver and probeNext() check
 * each found device's services, and connect() or acceptLoop() hands a linked socket to exchange()
 * on the two-thread pool. Each pass handshakes, swaps routing controls on the routing service,
 * then swaps ledger pages with acknowledgements. The session counter is bumped by stop(), so every
 * queued task compares its captured generation and quietly drops out once the transport has been
 * restarted, paused or closed.
 */
package org.dralara.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transport {
    interface Listener { void update(String message); }
    static final UUID SERVICE = UUID.fromString("832ac3dc-bb74-4b15-af14-e86b96b019b5");
    static final UUID ROUTING_SERVICE = UUID.fromString("537f0a44-7ea6-4931-9adc-351e39d62d32");
    /**
     * Wire constants for the framed protocol: MAGIC and VERSION open every link, ACK and COMPLETE
     * head the three-int replies, MAX_FRAME caps one page in bytes and MAX_CHUNK_EVENTS its record
     * count, MAX_LINKS bounds live sockets and pool threads, MAX_PEERS bounds both the scan sample
     * and the stored known-peer list.
     */
    static final int MAGIC = 0x43434232, VERSION = 2, MAX_FRAME = 65536, ACK = 0x41434b32, COMPLETE = 0x444f4e45, MAX_LINKS = 2, MAX_PEERS = 32, MAX_CHUNK_EVENTS = 32;
    static final long CONNECT_TIMEOUT_SECONDS = 25, EXCHANGE_TIMEOUT_SECONDS = 120;

    final Context context;
    final Ledger ledger;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Exactly MAX_LINKS worker threads with a queue of MAX_LINKS; when both are full, execute()
     * throws RejectedExecutionException, which acceptLoop and connect catch and turn into
     * releasing the socket or clearing the connecting flag.
     */
    final ExecutorService pool = new ThreadPoolExecutor(MAX_LINKS, MAX_LINKS, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_LINKS));
    /**
     * Single thread that runs the minute-long ledger upkeep, the discovery tick and the connect
     * and exchange watchdogs, so a slow task delays the others.
     */
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final BluetoothAdapter adapter;
    final ConnectivityManager network;
    volatile Listener listener;
    volatile boolean running, closed;
    volatile boolean receiverRegistered;
    BluetoothServerSocket server, routingServer;
    /**
     * Sockets that are connecting or linked; every read and write of the set synchronizes on it,
     * and registerSocket refuses a new one once it holds MAX_LINKS.
     */
    final Set<BluetoothSocket> sockets = new HashSet<>();
    /**
     * Guards against two outgoing connects at once; connect() sets it by compare-and-set and its
     * worker or failure path clears it.
     */
    final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Reservoir sample of at most MAX_PEERS nearby devices, keyed by address in insertion order,
     * which later becomes the probe order.
     */
    final LinkedHashMap<String, BluetoothDevice> discovered = new LinkedHashMap<>();
    final ArrayDeque<BluetoothDevice> serviceQueue = new ArrayDeque<>();
    final Random neighborRandom = new Random();
    ScheduledFuture<?> repeating;
    volatile boolean networkRegistered;
    volatile boolean scanning, scanRequested;
    /**
     * knownCursor rotates through stored peers across discover() calls; discoveredObservations
     * counts distinct devices seen in the current scan for the reservoir draw.
     */
    int knownCursor, discoveredObservations;
    String pendingService;
    /**
     * Bumped by start() and stop(); tasks capture it as their generation and stop acting once it
     * no longer matches.
     */
    volatile long session;
    volatile String lastMessage = "داده‌ها روی این گوشی ذخیره می‌شوند";
    /**
     * Network changes are re-evaluated on the main thread; a lost network is rechecked after 1.5 s
     * instead of at once.
     */
    final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network available) { main.post(Transport.this::connectivityChanged); }
        @Override public void onCapabilitiesChanged(Network available, NetworkCapabilities caps) { main.post(Transport.this::connectivityChanged); }
        @Override public void onLost(Network lost) { main.postDelayed(Transport.this::connectivityChanged, 1500); }
    };

    /**
     * Runs on the main thread, as do discover, scanNearby and probeNext, so the scan state fields
     * are touched from one thread.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!running || closed) return;
            String action = intent.getAction();
            if ("org.dralara.app.SERVICE_AVAILABILITY_CHANGED".equals(action)) { connectivityChanged(); return; }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    stop(); say("بلوتوث گوشی خاموش شده است");
                }
                return;
            }
            // Every discovery event is dropped while internet is preferred, and pauseBluetooth
            // also cancels any scan in progress.
            if (internetPreferred()) { pauseBluetooth(); return; }
            try {
            if (BluetoothDevice.ACTION_FOUND.equals(action) && scanning) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                rememberNearby(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && scanning) {
                // When the scan ends, the sampled devices are queued in insertion order and probed
                // one by one.
                scanning = false; serviceQueue.clear(); serviceQueue.addAll(discovered.values()); probeNext();
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the reply for the device currently being queried counts; late or foreign
                // UUID results are ignored.
                if (device == null || !device.getAddress().equals(pendingService)) return;
                pendingService = null;
                if (supports(device)) connect(device); else probeNext();
            } } catch (Exception cause) {
                pendingService = null;
                say("جست‌وجوی خودکار موقتاً متوقف شد؛ مجوزها و تنظیمات بلوتوث را بررسی کنید");
            }
        }
    };

    /**
     * Uses the application context so the transport does not hold an activity; a failed network
     * callback registration just leaves networkRegistered false.
     */
    Transport(Context context, Ledger ledger, Listener listener) {
        this.context = context.getApplicationContext(); this.ledger = ledger; this.listener = listener;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        network = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network != null) { try { network.registerDefaultNetworkCallback(networkCallback); networkRegistered = true; } catch (RuntimeException ignored) { } }
        // Every 60 s after a 2 s delay: reassigns invitations, processes announcements, finalizes
        // due ballots and broadcasts changes, then rechecks connectivity on the main thread.
        timer.scheduleAtFixedRate(() -> {
            if (closed) return;
            int assignmentChanges = InvitationAssignments.process(this.context, this.ledger);
            CharityAnnouncements.process(this.context, this.ledger);
            // A ballot that every member has voted in closes without waiting for its countdown.
            try { if (this.ledger.autoFinalizeVotingDue() > 0) PeerSync.changed(this.context, this.ledger); } catch (Exception ignored) { }
            if (assignmentChanges > 0) say("دعوت‌های باقی‌مانده میان اعضای واجد شرایط تقسیم شد");
            main.post(this::connectivityChanged);
        }, 2, 60, TimeUnit.SECONDS);
    }

    /**
     * Keeps a uniform random sample of at most MAX_PEERS distinct devices from one scan (reservoir
     * sampling).
     */
    void rememberNearby(BluetoothDevice candidate) {
        if (candidate == null) return;
        String address = candidate.getAddress();
        if (discovered.containsKey(address)) return; // preserve each device's probe turn
        // Capped so the count cannot overflow and break nextInt.
        if (discoveredObservations < Integer.MAX_VALUE) discoveredObservations++; // reservoir item count
        if (discovered.size() < MAX_PEERS) { discovered.put(address, candidate); return; }
        // For the 33rd distinct device the count is 33 and slot is drawn from 0 to 32; with chance
        // 32/33 it names a current entry by insertion position, which is evicted for the newcomer,
        // and slot 32 discards the newcomer.
        int slot = neighborRandom.nextInt(discoveredObservations);
        if (slot < MAX_PEERS) {
            String random = new ArrayList<>(discovered.keySet()).get(slot);
            discovered.remove(random); discovered.put(address, candidate);
        }
    }

    int activeConnections() {
        synchronized (sockets) {
            int active = 0;
            for (BluetoothSocket socket : sockets) if (socket.isConnected()) active++;
            return active;
        }
    }

    /**
     * Sockets registered but not yet connected, found as the set size minus connected ones;
     * clamped at zero because the two counts are read at slightly different moments.
     */
    int pendingConnections() { synchronized (sockets) { return Math.max(0, sockets.size() - activeConnections()); } }
    /**
     * A new listener gets the latest status replayed on the main thread, unless it was replaced or
     * the transport closed before the post ran.
     */
    synchronized void setListener(Listener value) { listener = value; if (value != null) main.post(() -> { if (!closed && listener == value) value.update(lastMessage); }); }
    synchronized void clearListener(Listener value) { if (listener == value) listener = null; }

    boolean hasInternet() {
        if (network == null) return false;
        try {
            Network active = network.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : network.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException cause) { return false; }
    }

    /**
     * Chooses internet over Bluetooth from the validated-internet check plus the stored service
     * availability flag.
     */
    boolean internetPreferred() { return ServiceAvailability.preferInternet(hasInternet(), ServiceAvailability.unavailable(context)); }

    /**
     * Internet sync is tried whenever validated internet exists, even when Bluetooth keeps running
     * because the service is marked unavailable.
     */
    void connectivityChanged() {
        if (closed) return;
        if (internetPreferred()) pauseBluetooth(); else if (running) discover();
        if (hasInternet()) autoInternet();
    }

    void autoInternet() {
        if (!closed && hasInternet()) SyncEngine.tryAsync(context, ledger, message -> {
            if (closed || message == null) return;
            say(message);
        });
    }

    /**
     * The message is stored first so a listener attached later still receives it through
     * setListener.
     */
    void say(String message) {
        if (closed) return; lastMessage = message;
        main.post(() -> { Listener current = listener; if (!closed && current != null) current.update(message); });
    }

    /**
     * Drops all scan state so discover() starts fresh, while running stays true so Bluetooth
     * resumes when internet is lost.
     */
    void pauseBluetooth() {
        scanning = false; scanRequested = false; pendingService = null; serviceQueue.clear(); discovered.clear();
        try { if (adapter != null) adapter.cancelDiscovery(); } catch (Exception ignored) { }
        // Closing sockets makes blocked reads and writes throw, so the running exchanges end and
        // release their slots.
        synchronized (sockets) { for (BluetoothSocket socket : sockets) closeSocket(socket); } // wake readers
    }

    static void closeSocket(BluetoothSocket socket) { if (socket != null) try { socket.close(); } catch (IOException ignored) { } }
    /**
     * A generation is valid only while not closed, still running, not restarted and not deferring
     * to internet.
     */
    boolean allowed(long generation) { return !closed && running && session == generation && !internetPreferred(); }
    /**
     * Checking allowed and the link limit inside the same lock as the add keeps at most MAX_LINKS
     * sockets even when accept and connect race; a refused socket is closed here.
     */
    boolean registerSocket(BluetoothSocket socket, long generation) {
        synchronized (sockets) {
            if (!allowed(generation) || sockets.size() >= MAX_LINKS) { closeSocket(socket); return false; }
            sockets.add(socket); return true;
        }
    }
    boolean idle() { synchronized (sockets) { return sockets.isEmpty(); } }
    void releaseSocket(BluetoothSocket socket) { synchronized (sockets) { sockets.remove(socket); } closeSocket(socket); }

    /**
     * Throws with a user message when closed, adapterless or Bluetooth is off; a second call while
     * running does nothing.
     */
    @SuppressLint("MissingPermission")
    synchronized void start() throws Exception {
        if (closed) throw new IOException("ارتباط بسته شده است");
        if (adapter == null) throw new IOException("این گوشی بلوتوث ندارد");
        if (!adapter.isEnabled()) throw new IOException("ابتدا بلوتوث گوشی را روشن کنید");
        if (running) return;
        BluetoothServerSocket localServer = adapter.listenUsingRfcommWithServiceRecord("DralaRa", SERVICE);
        BluetoothServerSocket localRoutingServer = null;
        // The routing listener is optional; if it cannot be opened only the plain service accepts
        // links.
        try { localRoutingServer = adapter.listenUsingRfcommWithServiceRecord("DralaRaRouting", ROUTING_SERVICE); }
        catch (IOException | RuntimeException ignored) {}
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("org.dralara.app.SERVICE_AVAILABILITY_CHANGED");
            // From API 33 a receiver flag must be given; exported is used so system Bluetooth
            // broadcasts arrive.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(receiver, filter);
            receiverRegistered = true;
            // The new generation ties both listener threads and the discovery tick to this run, so
            // stop() retires them all by bumping session.
            server = localServer; routingServer = localRoutingServer; running = true; long generation = ++session;
            new Thread(() -> acceptLoop(localServer, generation, false), "charity-bluetooth-listener").start();
            if (localRoutingServer != null) { BluetoothServerSocket r = localRoutingServer; new Thread(() -> acceptLoop(r, generation, true), "charity-routing-listener").start(); }
            // First discovery after 4 s, then every 45 s, always on the main thread; a tick from
            // an older run is skipped by the session check.
            repeating = timer.scheduleAtFixedRate(() -> main.post(() -> { if (session == generation) discover(); }), 4, 45, TimeUnit.SECONDS);
            say("ارتباط بلوتوث آماده است؛ هنگام نبود اینترنت اتصال خودکار انجام می‌شود");
        } catch (Exception cause) {
            running = false;
            try { localServer.close(); } catch (IOException ignored) {}
            if (localRoutingServer != null) try { localRoutingServer.close(); } catch (IOException ignored) {}
            if (receiverRegistered) { context.unregisterReceiver(receiver); receiverRegistered = false; }
            throw cause;
        }
    }
    /**
     * Blocks in accept() per link; each accepted socket becomes a responder exchange with routing
     * enabled only on the routing listener.
     */
    void acceptLoop(BluetoothServerSocket serverSocket, long generation, boolean routingRelay) {
        while (!closed && running && session == generation) {
            try {
                BluetoothSocket socket = serverSocket.accept();
                // A refused socket is already closed by registerSocket, so the loop just waits for
                // the next one.
                if (!registerSocket(socket, generation)) continue;
                try { pool.execute(() -> exchange(socket, false, generation, routingRelay)); }
                catch (RejectedExecutionException rejected) { releaseSocket(socket); }
            } catch (IOException | RuntimeException cause) {
                // stop() closes the server and makes accept throw; since session has then moved
                // on, the posted check does nothing, and only an unexpected error in a live run
                // stops and reports.
                main.post(() -> { if (!closed && running && session == generation) { stop(); say("دریافت بلوتوث متوقف شد؛ بلوتوث و مجوزهای گوشی را بررسی کنید"); } });
                return;
            }
        }
    }

    /**
     * An outgoing link uses the routing service when the peer advertises it, otherwise the plain
     * service.
     */
    static UUID preferredService(ParcelUuid[] remoteServices) {
        if (remoteServices != null) for (ParcelUuid service : remoteServices) if (ROUTING_SERVICE.equals(service.getUuid())) return ROUTING_SERVICE;
        return SERVICE;
    }

    /**
     * Relies on the cached service list; a null list counts as unsupported, which sends the device
     * to an SDP query in probeNext.
     */
    boolean supports(BluetoothDevice device) {
        ParcelUuid[] services = device.getUuids();
        if (services == null) return false;
        for (ParcelUuid service : services) {
            if (SERVICE.equals(service.getUuid()) || ROUTING_SERVICE.equals(service.getUuid())) return true;
        }
        return false;
    }
    /**
     * One discovery step, run only when no socket, connect, scan, query or queued probe is active.
     */
    @SuppressLint("MissingPermission")
    void discover() {
        if (!running || closed) return;
        if (internetPreferred()) { pauseBluetooth(); autoInternet(); return; }
        if (!idle() || connecting.get() || scanning || pendingService != null || !serviceQueue.isEmpty()) return;
        // After a known-peer attempt sets scanRequested, the next step is a full scan, so known
        // peers and scans alternate.
        if (scanRequested) { scanNearby(); return; }
        try {
            if (!adapter.isEnabled()) { stop(); say("بلوتوث گوشی خاموش شده است"); return; }
            List<String> known = new ArrayList<>(context.getSharedPreferences("settings", 0)
                    .getStringSet("knownPeers", Collections.emptySet()));
            Collections.sort(known);
            // Sorted addresses with floorMod give a stable round robin: with three peers, cursor
            // 0, 1, 2, 3 picks index 0, 1, 2, 0, and a cursor that wraps negative still yields a
            // valid index.
            if (!known.isEmpty()) { String address = known.get(Math.floorMod(knownCursor++, known.size())); scanRequested = true; connect(adapter.getRemoteDevice(address), true); }
            else scanNearby();
        } catch (Exception cause) {
            say("جست‌وجو انجام نشد؛ مجوزها و تنظیمات بلوتوث را بررسی کنید");
        }
    }
    /**
     * Starts a fresh scan, seeding the sample with bonded devices that already advertise one of
     * the services.
     */
    @SuppressLint("MissingPermission")
    void scanNearby() {
        if (!running || closed || internetPreferred() || !idle() || connecting.get() || scanning || pendingService != null) return;
        try {
            if (adapter.isDiscovering()) return;
            // Resets the sample and its counter so each scan draws its own reservoir.
            scanRequested = false; discovered.clear(); discoveredObservations = 0; serviceQueue.clear();
            for (BluetoothDevice preset : adapter.getBondedDevices()) if (supports(preset)) rememberNearby(preset);
            scanning = adapter.startDiscovery();
            // If discovery does not start, the bonded candidates are still probed.
            if (!scanning) { serviceQueue.addAll(discovered.values()); probeNext();
                say("جست‌وجوی گوشی جدید شروع نشد؛ تنظیمات و مجوزها را بررسی کنید"); }
        } catch (Exception cause) { scanning = false; say("جست‌وجوی گوشی جدید انجام نشد؛ مجوز بلوتوث را بررسی کنید"); }
    }

    /**
     * Takes devices from the queue until one is connected or an asynchronous service query is
     * pending.
     */
    @SuppressLint("MissingPermission")
    void probeNext() {
        if (!running || closed || internetPreferred() || pendingService != null || connecting.get() || !idle()) return;
        for (BluetoothDevice candidate = serviceQueue.poll(); candidate != null; candidate = serviceQueue.poll()) {
            try { if (supports(candidate)) { connect(candidate); return; }
                pendingService = candidate.getAddress();
                // When the query cannot start, the next device is tried at once.
                if (!candidate.fetchUuidsWithSdp()) { pendingService = null; continue; }
                String waiting = pendingService; long generation = session;
                // If no ACTION_UUID reply for this device arrives within 7 s in the same session,
                // the wait is dropped and the queue advances.
                main.postDelayed(() -> { if (session == generation && waiting.equals(pendingService)) { pendingService = null; probeNext(); } }, 7000);
                return;
            } catch (Exception ignored) { pendingService = null; }
        }
    }

    void connect(BluetoothDevice device) { connect(device, false); }

    /**
     * trustedKnownPeer marks a stored-peer attempt, after which the follow-up is a scan rather
     * than the next queued probe.
     */
    @SuppressLint("MissingPermission")
    void connect(BluetoothDevice device, boolean trustedKnownPeer) {
        long generation = session;
        // Only one outgoing connect at a time; a busy flag or stale generation returns without
        // side effects.
        if (device == null || !allowed(generation) || !connecting.compareAndSet(false, true)) return;
        scanning = false;
        // Discovery is cancelled before connecting and the socket work runs on the pool, off the
        // main thread.
        try { adapter.cancelDiscovery(); pool.execute(() -> {
            BluetoothSocket candidate = null; ScheduledFuture<?> watchdog = null;
            try {
                if (!allowed(generation)) return;
                UUID service = preferredService(device.getUuids());
                candidate = device.createRfcommSocketToServiceRecord(service);
                BluetoothSocket activeCandidate = candidate;
                if (!registerSocket(activeCandidate, generation)) return;
                // connect() can block for a long time, so the watchdog closes the socket after 25
                // s to make it throw; it is cancelled once connected.
                watchdog = timer.schedule(() -> closeSocket(activeCandidate), CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // The exchange runs as initiator on this worker; afterwards the socket is
                // released, the flag cleared and the next scan or probe posted to the main thread
                // for the same session.
                activeCandidate.connect(); watchdog.cancel(false); exchange(activeCandidate, true, generation, ROUTING_SERVICE.equals(service));
            } catch (Exception cause) { if (allowed(generation)) say("اتصال بلوتوث برقرار نشد؛ گوشی مقصد باید ارتباط برنامه را فعال کرده باشد"); }
            finally { if (watchdog != null) watchdog.cancel(false); if (candidate != null) releaseSocket(candidate); connecting.set(false); main.post(() -> { if (session == generation) { if (trustedKnownPeer || scanRequested) scanNearby(); else probeNext(); } }); }
        }); } catch (Exception cause) { connecting.set(false); if (allowed(generation)) { say("اتصال بلوتوث شروع نشد؛ مجوزها را بررسی کنید"); main.post(() -> { if (session == generation) { if (trustedKnownPeer || scanRequested) scanNearby(); else probeNext(); } }); } }
    }

    /**
     * Checked between protocol steps so an exchange aborts with an IOException as soon as the run
     * stops or internet becomes preferred.
     */
    void ensureOffline(long generation) throws IOException { if (!allowed(generation)) throw new IOException("تبادل بلوتوث متوقف شده است"); }

    /**
     * One full sync over a linked socket; the whole exchange is bounded by a 120 s watchdog that
     * closes the socket.
     */
    void exchange(BluetoothSocket socket, boolean initiatedByMe, long generation, boolean routingRelay) {
        ScheduledFuture<?> watchdog = null;
        try {
            ensureOffline(generation);
            watchdog = timer.schedule(() -> closeSocket(socket), EXCHANGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            negotiate(in, out, initiatedByMe);
            ensureOffline(generation);
            // Routing controls go first and in opposite orders on the two sides, so one side
            // writes while the other reads.
            if (routingRelay) {
                if (initiatedByMe) { sendRouting(out, in, generation); receiveRouting(in, out, generation); }
                else { receiveRouting(in, out, generation); sendRouting(out, in, generation); }
            }
            int received;
            // The responder receives first, then skips the records whose body hashes it just got;
            // the initiator cannot know the partner's set and sends everything.
            if (initiatedByMe) { sendRecords(out, in, generation, Collections.emptySet()); received = receiveRecords(in, out, generation).count; }
            else { Received first = receiveRecords(in, out, generation); received = first.count; sendRecords(out, in, generation, first.ids); }
            ensureOffline(generation);
            // Locked on the transport so two concurrent exchanges do not lose each other's
            // known-peer updates.
            synchronized (this) {
                SharedPreferences prefs = context.getSharedPreferences("settings", 0);
                Set<String> known = new LinkedHashSet<>(prefs.getStringSet("knownPeers", Collections.emptySet()));
                String peerAddress = socket.getRemoteDevice().getAddress();
                // Remove then add moves the peer to the end, so the list is ordered least to most
                // recently synced and the front entries are trimmed past MAX_PEERS.
                known.remove(peerAddress); known.add(peerAddress);
                while (known.size() > MAX_PEERS) known.remove(known.iterator().next());
                context.getSharedPreferences("settings", 0).edit().putLong("lastSync", System.currentTimeMillis()).putStringSet("knownPeers", known).apply();
            }
            say("همگام‌سازی بلوتوث انجام شد؛ " + received + " ثبت جدید دریافت شد");
            BluetoothMetrics.completed(context);
        } catch (Exception cause) {
            BluetoothMetrics.failed(context);
            // Capacity and version errors show their own text; anything else gets a generic note,
            // because pages merged before the failure stay merged.
            if (allowed(generation)) say(cause instanceof Ledger.CapacityException || cause instanceof ProtocolException ? cause.getMessage() : "تبادل کامل نشد؛ بسته‌های کامل دریافت‌شده روی گوشی حفظ شدند");
        }
        finally { if (watchdog != null) watchdog.cancel(false); releaseSocket(socket); main.post(() -> { if (session == generation) { if (scanRequested) scanNearby(); else probeNext(); } }); }
    }

    /**
     * Raised when the peer's opening magic or version differs; its message is shown to the user.
     */
    static final class ProtocolException extends IOException {
        ProtocolException() { super("نسخهٔ برنامه روی هر دو گوشی باید به‌روز باشد"); }
    }

    /**
     * The initiator writes magic and version before reading, the responder reads before replying,
     * so neither side waits on the other.
     */
    static void negotiate(DataInputStream in, DataOutputStream out, boolean initiatedByMe) throws IOException {
        if (initiatedByMe) { out.writeInt(MAGIC); out.writeInt(VERSION); out.flush(); }
        if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new ProtocolException();
        if (!initiatedByMe) { out.writeInt(MAGIC); out.writeInt(VERSION); out.flush(); }
    }

    /**
     * Sends each pending routing control as its own one-record page, each acknowledged before the
     * next, then a zero length as end marker.
     */
    void sendRouting(DataOutputStream out, DataInputStream in, long generation) throws Exception {
        JSONArray pending = RoutingRelay.offer(context, System.currentTimeMillis());
        int acknowledged = 0;
        for (int pageIndex = 0; pageIndex < pending.length(); pageIndex++, acknowledged++) {
            writePage(out, in, new JSONArray().put(pending.getJSONObject(pageIndex)), acknowledged, generation);
        }
        ensureOffline(generation); out.writeInt(0); out.flush();
        // The peer's COMPLETE must report as many pages and records as were sent; with one record
        // per page both equal pending.length().
        if (in.readInt() != COMPLETE || in.readInt() != acknowledged || in.readInt() != pending.length()) throw new IOException("Routing control completion is invalid");
        ensureOffline(generation);
    }

    /**
     * Accepts at most MAX_LINKS routing pages of exactly one record each and acknowledges every
     * page before reading the next.
     */
    int receiveRouting(DataInputStream in, DataOutputStream out, long generation) throws Exception {
        int pages = 0, accepted = 0;
        while (true) {
            ensureOffline(generation);
            int length = in.readInt();
            if (length == 0) break;
            if (pages >= MAX_LINKS) throw new IOException("Too many Bluetooth routing controls");
            JSONArray page = new JSONArray(readFrame(in, length));
            if (page.length() != 1) throw new IOException("Routing control page must contain one record");
            ensureOffline(generation);
            if (RoutingRelay.accept(context, page.getJSONObject(0), System.currentTimeMillis())) accepted++;
            ensureOffline(generation);
            // Acknowledges the page by index and record count whether or not RoutingRelay accepted
            // it.
            out.writeInt(ACK); out.writeInt(pages); out.writeInt(1); out.flush();
            BluetoothMetrics.transferred(context, false, length, 1, 0); pages++;
        }
        // Pages and records are equal here because each page carries one record.
        out.writeInt(COMPLETE); out.writeInt(pages); out.writeInt(pages); out.flush();
        return accepted;
    }

    /**
     * Streams the ledger as JSON array pages of up to MAX_CHUNK_EVENTS records and MAX_FRAME
     * bytes, skipping bodies whose hashes the partner already sent.
     */
    void sendRecords(DataOutputStream out, DataInputStream in, long generation, Set<String> partnerHashes) throws Exception {
        // Events are copied under the ledger lock so merges from another exchange cannot disturb
        // the iteration.
        List<JSONObject> events; synchronized (ledger) { events = new ArrayList<>(ledger.events.values()); }
        // size starts at 2 for the array brackets.
        int page = 0, total = 0; JSONArray batch = new JSONArray(); int size = 2;
        for (JSONObject event : events) {
            if (partnerHashes.contains(Ledger.hash(event.getString("body")))) continue;
            int eventBytes = event.toString().getBytes(StandardCharsets.UTF_8).length;
            if (eventBytes > MAX_FRAME - 2) throw new IOException("یک ثبت برای تبادل بلوتوث بیش از حد بزرگ است");
            int comma = batch.length() == 0 ? 0 : 1;
            // Flushes before adding when the batch is full or the event would overflow: with
            // 100-byte events the size goes 102, 203, 304, so 32 events send first at 3,233 bytes.
            if (batch.length() >= MAX_CHUNK_EVENTS || size + eventBytes + comma > MAX_FRAME) { writePage(out, in, batch, page++, generation); total += batch.length(); batch = new JSONArray(); size = 2; comma = 0; }
            batch.put(event); size += eventBytes + comma;
        }
        if (batch.length() > 0) { writePage(out, in, batch, page++, generation); total += batch.length(); }
        ensureOffline(generation);
        out.writeInt(0); out.flush();
        // The receiver's page and record totals must match what was sent, or the exchange fails.
        if (in.readInt() != COMPLETE || in.readInt() != page || in.readInt() != total) throw new IOException("تأیید پایان تبادل نامعتبر است");
        ensureOffline(generation);
    }

    /**
     * Writes one length-prefixed page and blocks until the peer's ACK echoes the same page index
     * and record count.
     */
    void writePage(DataOutputStream out, DataInputStream in, JSONArray batch, int page, long generation) throws Exception {
        byte[] bytes = batch.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FRAME) throw new IOException("بسته بیش از حد مجاز است");
        ensureOffline(generation);
        out.writeInt(bytes.length); out.write(bytes); out.flush();
        if (in.readInt() != ACK || in.readInt() != page || in.readInt() != batch.length()) throw new IOException("تأیید بسته بلوتوث نامعتبر است");
        ensureOffline(generation);
        BluetoothMetrics.transferred(context, true, bytes.length, batch.length(), 0);
    }

    static String readFrame(DataInputStream in) throws IOException { return readFrame(in, in.readInt()); }
    static String readFrame(DataInputStream in, int length) throws IOException {
        // Two bytes is the shortest JSON array; lengths above MAX_FRAME are refused before
        // allocating.
        if (length < 2 || length > MAX_FRAME) throw new IOException("اندازه بسته نامعتبر است");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        // Strict decoding throws on malformed UTF-8 instead of inserting replacement characters.
        CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        return strict.decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Number of newly imported records plus the body hashes received, which the responder passes
     * back to sendRecords.
     */
    static final class Received { final int count; final Set<String> ids; Received(int c, Set<String> i) { count = c; ids = i; } }
    /**
     * Reads pages until a zero length, merging each into the ledger and acknowledging it before
     * the next page arrives.
     */
    Received receiveRecords(DataInputStream in, DataOutputStream out, long generation) throws Exception {
        Set<String> ids = new HashSet<>(); long totalBytes = 0; int pages = 0, events = 0, imported = 0;
        while (true) {
            ensureOffline(generation); int length = in.readInt();
            if (length == 0) break; String json = readFrame(in, length);
            JSONArray batch = new JSONArray(json);
            // Bounds one transfer to 1 to 32 records per page and at most 10,000 pages and 10,000
            // records overall.
            if (batch.length() < 1 || batch.length() > MAX_CHUNK_EVENTS || pages >= 10_000 ||
                    events + batch.length() > 10_000) throw new IOException("تعداد ثبت‌های بسته نامعتبر است");
            totalBytes += length;
            if (totalBytes > 8408608L) throw new IOException("حجم کل تبادل بیش از حد مجاز است");
            // Hashes come from Ledger.verifiedBody before merging, so an exception there aborts
            // the exchange before the page is merged or acknowledged.
            Set<String> pageIds = new HashSet<>();
            for (int index = 0; index < batch.length(); index++)
                pageIds.add(Ledger.hash(Ledger.verifiedBody(batch.getJSONObject(index))));
            // Each page is merged and processed before its ACK, so a later failure keeps all pages
            // acknowledged so far.
            ensureOffline(generation); int added = ledger.merge(json); imported += added;
            ledger.markSynced(json); InvitationAssignments.process(context, ledger);
            CharityAnnouncements.process(context, ledger);
            ids.addAll(pageIds); events += batch.length();
            // The ACK carries this page's index and record count, matching the check in writePage.
            ensureOffline(generation); out.writeInt(ACK); out.writeInt(pages++); out.writeInt(batch.length()); out.flush();
            BluetoothMetrics.transferred(context, false, length, batch.length(), added);
        }
        // COMPLETE reports total pages and records for the check at the end of sendRecords.
        ensureOffline(generation); out.writeInt(COMPLETE); out.writeInt(pages); out.writeInt(events); out.flush();
        return new Received(imported, ids);
    }

    void internet(String reason) { autoInternet(); }

    /**
     * Bumping session invalidates every pending tick, accept loop, probe timeout and exchange;
     * closing the servers and sockets unblocks their threads.
     */
    synchronized void stop() {
        running = false; session++; scanning = false; scanRequested = false; pendingService = null;
        serviceQueue.clear(); discovered.clear();
        if (repeating != null) { repeating.cancel(false); repeating = null; }
        if (receiverRegistered) { try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {} receiverRegistered = false; }
        try { if (adapter != null) adapter.cancelDiscovery(); } catch (Exception ignored) {}
        if (server != null) { try { server.close(); } catch (IOException ignored) {} server = null; }
        synchronized (sockets) { for (BluetoothSocket socket : sockets) closeSocket(socket); }
        if (routingServer != null) { try { routingServer.close(); } catch (IOException ignored) {} routingServer = null; }
    }

    /**
     * Final and idempotent: drops the listener, stops Bluetooth, clears queued main-thread posts
     * and ends both executors, after which say() and the tasks do nothing.
     */
    void close() {
        if (closed) return; closed = true; listener = null; stop(); main.removeCallbacksAndMessages(null);
        if (networkRegistered) { try { network.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {} networkRegistered = false; }
        pool.shutdownNow(); timer.shutdownNow();
    }
}
