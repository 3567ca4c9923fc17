/*
 * Runs a Capacitor plugin that finds peers on the local network through DNS-SD, links to each over
 * TCP with a signed ephemeral ECDH handshake, and then exchanges AES-GCM-encrypted,
 * length-prefixed JSON frames. start opens a listening socket on a free port, advertises it with
 * id, key, version and region attributes, and starts discovery. Each resolved advertisement is
 * stored in endpoints and may lead to connect. Dialled and accepted sockets both pass through
 * establish, which registers the link in connections and then blocks in readEncryptedLoop,
 * emitting events to the web layer. The running flag, the shared maps and the executors are torn
 * down together by stopInternal, after which start can run again.
 */
package com.fenvolix.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "LanPeerNetwork")
public class LanPeerNetworkPlugin extends Plugin {
  /**
   * Both advertised and used as a filter on discovery, so peers using any other type string are
   * never resolved.
   */
  private static final String SERVICE_TYPE = "_fenvolix._tcp.";
  /**
   * Sent as the "v" TXT attribute and inside every hello; any other value makes discovery skip the
   * peer and the handshake throw.
   */
  private static final int PROTOCOL_VERSION = 1;
  /**
   * Upper bound in bytes for one frame body, enforced by writeFrame and readFrame, and also
   * applied to decrypted messages in readEncryptedLoop.
   */
  private static final int MAX_FRAME_BYTES = 1024 * 1024;
  /**
   * Serves as the TCP connect timeout and as the read timeout during the handshake; establish
   * clears the read timeout after key confirmation so idle links stay open.
   */
  private static final int CONNECT_TIMEOUT_MS = 5000;
  /**
   * Shared source of the 16-byte hello nonces and the 12-byte GCM nonces.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Volatile because the accept loop, worker threads and NSD callbacks read it without the lock;
   * every loop, emit and reconnect checks it so they wind down after stopInternal.
   */
  private volatile boolean running = false;
  private NsdManager nsdManager;
  private NsdManager.RegistrationListener registrationListener;
  private NsdManager.DiscoveryListener discoveryListener;
  private ServerSocket serverSocket;
  private ExecutorService executor;
  private ScheduledExecutorService scheduler;
  private String ownId;
  private String ownPublicKey;
  private String ownRegion;
  /**
   * Latest advertised endpoint per peer id, replaced on each resolve and kept after a disconnect
   * so establish can find the address to redial.
   */
  private final Map<String, PeerEndpoint> endpoints = new ConcurrentHashMap<>();
  /**
   * Live, key-confirmed links keyed by remote id; putIfAbsent in establish keeps at most one per
   * peer.
   */
  private final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
  /**
   * Ids with a dial in progress; add returning false stops a second concurrent dial to the same
   * peer.
   */
  private final Set<String> connecting = ConcurrentHashMap.newKeySet();

  @PluginMethod
  public void start(PluginCall call) {
    String peerId = call.getString("peerId");
    String publicKey = call.getString("publicKey");
    String region = call.getString("region", "r:0:0");
    if (peerId == null || publicKey == null) {
      call.reject("Peer identity is required.");
      return;
    }
    // The lock makes repeat calls harmless: a start while already running resolves at once and
    // leaves the existing identity, sockets and listeners untouched.
    synchronized (this) {
      if (running) {
        call.resolve();
        return;
      }
      try {
        ownId = peerId;
        ownPublicKey = publicKey;
        ownRegion = region;
        // Set before the accept loop is submitted, because acceptLoop exits immediately while
        // running is false.
        running = true;
        executor = Executors.newCachedThreadPool();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        // Port 0 lets the OS pick a free port; registerService advertises whichever port was
        // chosen.
        serverSocket = new ServerSocket(0);
        serverSocket.setReuseAddress(true);
        executor.execute(this::acceptLoop);
        registerService(serverSocket.getLocalPort());
        discoverServices();
        // First heartbeat after 10 seconds, then every 10 seconds after the previous run ends.
        scheduler.scheduleWithFixedDelay(this::heartbeat, 10, 10, TimeUnit.SECONDS);
        call.resolve();
      } catch (Exception error) {
        // running is already true here, so stopInternal tears down whatever was created before the
        // failure and a later start begins fresh.
        stopInternal();
        call.reject("Unable to start LAN peer networking.", error);
      }
    }
  }

  @PluginMethod
  public void broadcast(PluginCall call) {
    String payload = call.getString("payload");
    String region = call.getString("region", "r:0:0");
    if (payload == null || payload.length() > MAX_FRAME_BYTES) {
      call.reject("Valid payload required.");
      return;
    }
    int delivered = 0;
    for (PeerConnection connection : connections.values()) {
      if (nearby(connection.region, region) && connection.send(payload)) {
        delivered++;
      }
    }
    JSObject result = new JSObject();
    result.put("delivered", delivered);
    call.resolve(result);
  }

  @PluginMethod
  public void send(PluginCall call) {
    String peerId = call.getString("peerId");
    String payload = call.getString("payload");
    // A null peerId and an unknown peer end in the same rejection.
    PeerConnection connection = peerId == null ? null : connections.get(peerId);
    if (connection == null || payload == null || payload.length() > MAX_FRAME_BYTES) {
      call.reject("Peer connection or payload unavailable.");
      return;
    }
    // send closes the socket before returning false, so that link's reader then fails and
    // establish reports the disconnect.
    if (!connection.send(payload)) {
      call.reject("Peer connection closed.");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    stopInternal();
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    stopInternal();
    super.handleOnDestroy();
  }

  /**
   * running is cleared first so loops stop, emit drops events and scheduleReconnect does nothing.
   * Links are closed before the map is cleared, so each reader thread fails, and its finally
   * either finds its entry already gone or emits nothing. A second call returns at once.
   */
  private synchronized void stopInternal() {
    if (!running) return;
    running = false;
    if (scheduler != null) scheduler.shutdownNow();
    for (PeerConnection connection : connections.values()) connection.close();
    connections.clear();
    endpoints.clear();
    connecting.clear();
    // Closing the server socket makes the blocked accept throw, ending acceptLoop without an error
    // event because running is already false.
    try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
    try { if (registrationListener != null) nsdManager.unregisterService(registrationListener); } catch (Exception ignored) {}
    try { if (discoveryListener != null) nsdManager.stopServiceDiscovery(discoveryListener); } catch (Exception ignored) {}
    // shutdownNow interrupts running workers; the executor fields stay set and are replaced on the
    // next start.
    if (executor != null) executor.shutdownNow();
    registrationListener = null;
    discoveryListener = null;
    serverSocket = null;
  }

  private void registerService(int port) {
    NsdServiceInfo info = new NsdServiceInfo();
    // The service name carries at most the first 12 characters of the id; peers read the full id
    // from the "id" attribute.
    info.setServiceName("FenvoLix-" + ownId.substring(0, Math.min(12, ownId.length())));
    info.setServiceType(SERVICE_TYPE);
    info.setPort(port);
    info.setAttribute("id", ownId);
    info.setAttribute("key", ownPublicKey);
    info.setAttribute("v", String.valueOf(PROTOCOL_VERSION));
    info.setAttribute("region", ownRegion);
    registrationListener = new NsdManager.RegistrationListener() {
      // networkReady arrives once the system confirms registration, which can be after start has
      // already resolved.
      @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) { emit("networkReady", new JSObject()); }
      @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { emitError("mDNS registration failed: " + errorCode); }
      @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
      @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
    };
    nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
  }

  private void discoverServices() {
    discoveryListener = new NsdManager.DiscoveryListener() {
      @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { emitError("mDNS discovery failed: " + errorCode); }
      @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
      @Override public void onDiscoveryStarted(String serviceType) {}
      @Override public void onDiscoveryStopped(String serviceType) {}
      @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
      @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
        // Also drops finds that arrive after stop.
        if (!running || !SERVICE_TYPE.equals(serviceInfo.getServiceType())) return;
        resolve(serviceInfo);
      }
    };
    nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
  }

  private void resolve(NsdServiceInfo serviceInfo) {
    try {
      nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
        // Before Android 14 only one resolve runs at a time, so one that overlaps another fails as
        // already active and is tried again a second later.
        @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
          // Any other failure code is dropped, and that peer is retried only if discovery reports
          // it again.
          if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && running) scheduler.schedule(() -> resolve(serviceInfo), 1, TimeUnit.SECONDS);
        }
        @Override public void onServiceResolved(NsdServiceInfo resolved) {
          try {
            String id = attribute(resolved, "id");
            String publicKey = attribute(resolved, "key");
            String version = attribute(resolved, "v");
            String region = attribute(resolved, "region");
            // Skips adverts that lack id or key, carry another version, come from this device's
            // own id, or have no resolved host.
            if (id == null || publicKey == null || !String.valueOf(PROTOCOL_VERSION).equals(version) || id.equals(ownId) || resolved.getHost() == null) return;
            PeerEndpoint endpoint = new PeerEndpoint(id, publicKey, region == null ? "r:0:0" : region, resolved.getHost().getHostAddress(), resolved.getPort());
            // Replacing the earlier entry means later reconnects, and the identity check in
            // verifyHello for dialled links, use the newest advert.
            endpoints.put(id, endpoint);
            JSObject event = new JSObject();
            event.put("peerId", id);
            event.put("publicKey", publicKey);
            event.put("protocolVersion", version);
            event.put("host", endpoint.host);
            event.put("port", endpoint.port);
            event.put("region", endpoint.region);
            emit("peerDiscovered", event);
            // Only the peer with the lower id dials out, so each pair opens a single connection.
            if (ownId.compareTo(id) < 0) connect(endpoint);
          } catch (Exception ignored) {}
        }
      });
    } catch (Exception ignored) {}
  }

  private void connect(PeerEndpoint endpoint) {
    // Skips when stopped, already linked or already dialling; connecting.add both tests and claims
    // the id in one step.
    if (!running || connections.containsKey(endpoint.id) || !connecting.add(endpoint.id)) return;
    executor.execute(() -> {
      try {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(endpoint.host, endpoint.port), CONNECT_TIMEOUT_MS);
        establish(socket, true, endpoint);
      } catch (Exception ignored) {
        // Only a failed TCP connect lands here, since establish catches its own errors; the dial
        // is retried every 3 seconds while the peer stays unreachable and running holds.
        scheduleReconnect(endpoint);
      } finally {
        // establish blocks for the whole life of the link, so the id stays in connecting until the
        // link ends.
        connecting.remove(endpoint.id);
      }
    });
  }

  private void scheduleReconnect(PeerEndpoint endpoint) {
    // scheduler is null only before the first start.
    if (!running || scheduler == null) return;
    scheduler.schedule(() -> connect(endpoint), 3, TimeUnit.SECONDS);
  }

  /**
   * Runs on one executor thread and hands each accepted socket to another worker as responder with
   * no expected endpoint, so such peers are checked only against their own hello.
   */
  private void acceptLoop() {
    while (running) {
      try {
        Socket socket = serverSocket.accept();
        executor.execute(() -> establish(socket, false, null));
      } catch (Exception error) {
        if (running) emitError("LAN listener stopped unexpectedly.");
        break;
      }
    }
  }

  private void establish(Socket socket, boolean initiator, PeerEndpoint expected) {
    PeerConnection connection = null;
    try {
      // A peer that stalls for 5 seconds during the handshake makes the read throw and the socket
      // close.
      socket.setSoTimeout(CONNECT_TIMEOUT_MS);
      DataInputStream input = new DataInputStream(socket.getInputStream());
      DataOutputStream output = new DataOutputStream(socket.getOutputStream());
      // Each attempt builds a fresh ephemeral key pair and nonce, so every link gets its own
      // session key.
      Hello local = makeHello();
      Hello remote;
      // The initiator writes its hello first and the responder reads first, so neither side blocks
      // waiting for the other.
      if (initiator) {
        writeFrame(output, local.toJson().toString().getBytes(StandardCharsets.UTF_8));
        remote = Hello.parse(new String(readFrame(input), StandardCharsets.UTF_8));
      } else {
        remote = Hello.parse(new String(readFrame(input), StandardCharsets.UTF_8));
        writeFrame(output, local.toJson().toString().getBytes(StandardCharsets.UTF_8));
      }
      // Any mismatch throws, and the catch below closes the socket without emitting an event.
      verifyHello(remote, expected);
      SecretKey key = deriveSessionKey(local, remote);
      // Key confirmation: each side sends a ping under the session key and must decrypt the other's
      // before the link counts, so a replayed hello, whose ephemeral private key the sender lacks,
      // never registers under the real peer's id.
      writeFrame(output, encrypt(key, "{\"kind\":\"ping\"}"));
      JSONObject confirmation = new JSONObject(new String(readFrame(input), StandardCharsets.UTF_8));
      // The decrypted text itself is not inspected; a GCM tag that fails to verify, or a missing
      // "n" or "c", throws and drops the link.
      decrypt(key, confirmation.getString("n"), confirmation.getString("c"));
      socket.setSoTimeout(0);
      connection = new PeerConnection(remote.id, remote.region, socket, input, output, key);
      // If a link to this id already exists, the new socket is closed and the old link kept; the
      // finally then leaves the map alone because the stored value is a different object.
      PeerConnection previous = connections.putIfAbsent(remote.id, connection);
      if (previous != null) {
        connection.close();
        return;
      }
      JSObject connected = new JSObject();
      connected.put("peerId", remote.id);
      connected.put("region", remote.region);
      emit("peerConnected", connected);
      // Blocks on this thread until the link fails or stop closes it.
      readEncryptedLoop(connection);
    } catch (Exception ignored) {
      try { socket.close(); } catch (Exception ignoredAgain) {}
    } finally {
      // The two-argument remove succeeds only for this exact object, so a rejected duplicate or a
      // link already cleared by stopInternal emits no disconnect.
      if (connection != null && connections.remove(connection.id, connection)) {
        connection.close();
        JSObject disconnected = new JSObject();
        disconnected.put("peerId", connection.id);
        emit("peerDisconnected", disconnected);
        PeerEndpoint endpoint = endpoints.get(connection.id);
        // As on discovery, only the peer with the lower id dials again.
        if (endpoint != null && ownId.compareTo(endpoint.id) < 0) scheduleReconnect(endpoint);
      }
    }
  }

  /**
   * Each frame must be a JSON envelope of base64 nonce "n" and ciphertext "c"; pings are swallowed
   * and other plaintexts are forwarded as raw strings. A plaintext that is not a JSON object, a
   * bad tag or a framing error throws and ends the link through establish's finally.
   */
  private void readEncryptedLoop(PeerConnection connection) throws Exception {
    while (running && !connection.socket.isClosed()) {
      JSONObject envelope = new JSONObject(new String(readFrame(connection.input), StandardCharsets.UTF_8));
      String nonce = envelope.optString("n", null);
      String ciphertext = envelope.optString("c", null);
      if (nonce == null || ciphertext == null) throw new IllegalArgumentException("Malformed encrypted frame.");
      byte[] plaintext = decrypt(connection.key, nonce, ciphertext);
      if (plaintext.length > MAX_FRAME_BYTES) throw new IllegalArgumentException("Oversized message.");
      String payload = new String(plaintext, StandardCharsets.UTF_8);
      JSONObject parsed = new JSONObject(payload);
      if ("ping".equals(parsed.optString("kind"))) continue;
      JSObject event = new JSObject();
      event.put("peerId", connection.id);
      event.put("payload", payload);
      emit("peerMessage", event);
    }
  }

  private void heartbeat() {
    for (PeerConnection connection : connections.values()) {
      // A failed ping closes the socket. The reader then fails, and establish's finally emits the
      // disconnect and, on the lower-id side, schedules a reconnect.
      if (!connection.send("{\"kind\":\"ping\"}")) connection.close();
    }
  }

  private Hello makeHello() throws Exception {
    // The private half stays in Hello.ephemeral for deriveSessionKey; toJson never writes it out.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair ephemeral = generator.generateKeyPair();
    byte[] nonceBytes = new byte[16];
    RANDOM.nextBytes(nonceBytes);
    Hello hello = new Hello(ownId, ownPublicKey, Base64.encodeToString(ephemeral.getPublic().getEncoded(), Base64.NO_WRAP), Base64.encodeToString(nonceBytes, Base64.NO_WRAP), ownRegion, ephemeral);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    // Signed with the private key from DeviceIdentityPlugin, while the hello carries ownPublicKey
    // from start; the receiving verifyHello checks the signature against that carried key.
    signature.initSign(DeviceIdentityPlugin.getOrCreateKeyPair().getPrivate());
    // canonical covers version, id, public key, ephemeral key, nonce and region, so changing any
    // of them breaks the signature.
    signature.update(hello.canonical().getBytes(StandardCharsets.UTF_8));
    hello.signature = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    return hello;
  }

  private void verifyHello(Hello remote, PeerEndpoint expected) throws Exception {
    // The claimed id must equal DeviceIdentityPlugin.fingerprint of the decoded public key, which
    // ties each id to one key.
    if (!String.valueOf(PROTOCOL_VERSION).equals(remote.version) || !remote.id.equals(DeviceIdentityPlugin.fingerprint(Base64.decode(remote.publicKey, Base64.DEFAULT)))) throw new IllegalArgumentException("Unverified peer identity.");
    // Only dialled links have an expected endpoint, so only they must also match the mDNS advert.
    if (expected != null && (!expected.id.equals(remote.id) || !expected.publicKey.equals(remote.publicKey))) throw new IllegalArgumentException("Peer identity changed from mDNS advertisement.");
    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(remote.publicKey, Base64.DEFAULT)));
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(publicKey);
    signature.update(remote.canonical().getBytes(StandardCharsets.UTF_8));
    if (!signature.verify(Base64.decode(remote.signature, Base64.DEFAULT))) throw new IllegalArgumentException("Invalid peer handshake signature.");
  }

  // Both sides hash the ECDH secret with ids and nonces in the same (id-sorted) order to get the same key.
  private SecretKey deriveSessionKey(Hello local, Hello remote) throws Exception {
    PublicKey remoteEphemeral = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(remote.ephemeralKey, Base64.DEFAULT)));
    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
    keyAgreement.init(local.ephemeral.getPrivate());
    keyAgreement.doPhase(remoteEphemeral, true);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(keyAgreement.generateSecret());
    // For ids "a" and "b" both sides hash secret, "a", "b", a's nonce, b's nonce, whichever of
    // them is local.
    if (local.id.compareTo(remote.id) < 0) { digest.update(local.id.getBytes(StandardCharsets.UTF_8)); digest.update(remote.id.getBytes(StandardCharsets.UTF_8)); digest.update(local.nonce.getBytes(StandardCharsets.UTF_8)); digest.update(remote.nonce.getBytes(StandardCharsets.UTF_8)); }
    else { digest.update(remote.id.getBytes(StandardCharsets.UTF_8)); digest.update(local.id.getBytes(StandardCharsets.UTF_8)); digest.update(remote.nonce.getBytes(StandardCharsets.UTF_8)); digest.update(local.nonce.getBytes(StandardCharsets.UTF_8)); }
    // The 32-byte SHA-256 output is used directly as an AES-256 key.
    return new SecretKeySpec(digest.digest(), "AES");
  }

  private static byte[] encrypt(SecretKey key, String plaintext) throws Exception {
    // A fresh random 12-byte nonce per message travels beside the ciphertext in the envelope.
    byte[] nonce = new byte[12];
    RANDOM.nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    JSONObject envelope = new JSONObject();
    envelope.put("n", Base64.encodeToString(nonce, Base64.NO_WRAP));
    // In GCM the 16-byte tag is appended to the ciphertext, so "c" is the plaintext length plus 16
    // bytes before base64.
    envelope.put("c", Base64.encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
    return envelope.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] decrypt(SecretKey key, String nonce, String ciphertext) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(nonce, Base64.DEFAULT)));
    // doFinal throws when the tag does not match, which callers treat as a broken link.
    return cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
  }

  private static void writeFrame(DataOutputStream output, byte[] payload) throws Exception {
    // Empty frames are refused as well, so readFrame can reject a zero length.
    if (payload.length == 0 || payload.length > MAX_FRAME_BYTES) throw new IllegalArgumentException("Invalid frame length.");
    // Locks on the stream so concurrent broadcast, send and heartbeat calls never interleave one
    // frame's length with another's body.
    synchronized (output) {
      output.writeInt(payload.length);
      output.write(payload);
      output.flush();
    }
  }

  private static byte[] readFrame(DataInputStream input) throws Exception {
    // The 4-byte big-endian length comes from writeInt; for example 00 00 00 10 means 16 body
    // bytes follow.
    int length = input.readInt();
    if (length <= 0 || length > MAX_FRAME_BYTES) throw new IllegalArgumentException("Invalid frame length.");
    byte[] payload = new byte[length];
    input.readFully(payload);
    return payload;
  }

  private static String attribute(NsdServiceInfo info, String key) {
    // Returns null when the advert has no attributes or lacks this key.
    byte[] raw = info.getAttributes() == null ? null : info.getAttributes().get(key);
    return raw == null ? null : new String(raw, StandardCharsets.UTF_8);
  }

  // Regions look like "r:<x>:<y>"; neighbouring cells (distance at most 1 on each axis) count as nearby.
  private static boolean nearby(String left, String right) {
    try {
      String[] a = left.split(":"); String[] b = right.split(":");
      // "r:1:2" against "r:2:3" differs by 1 on each axis and is nearby; against "r:3:2" it
      // differs by 2 and is not. The first part is never compared, and a wrong part count or a
      // non-number gives false.
      return a.length == 3 && b.length == 3 && Math.abs(Integer.parseInt(a[1]) - Integer.parseInt(b[1])) <= 1 && Math.abs(Integer.parseInt(a[2]) - Integer.parseInt(b[2])) <= 1;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Every event is dropped once stopped, including disconnects raised during teardown.
   */
  private void emit(String event, JSObject data) { if (running) notifyListeners(event, data); }
  private void emitError(String message) { JSObject data = new JSObject(); data.put("message", message); emit("networkError", data); }

  /**
   * Advertised address and identity of one peer, as resolved from its TXT attributes.
   */
  private static class PeerEndpoint {
    final String id; final String publicKey; final String region; final String host; final int port;
    PeerEndpoint(String id, String publicKey, String region, String host, int port) { this.id = id; this.publicKey = publicKey; this.region = region; this.host = host; this.port = port; }
  }

  /**
   * One authenticated link; close ignores errors, and send closes the socket on any failure and
   * returns false.
   */
  private static class PeerConnection {
    final String id; final String region; final Socket socket; final DataInputStream input; final DataOutputStream output; final SecretKey key;
    PeerConnection(String id, String region, Socket socket, DataInputStream input, DataOutputStream output, SecretKey key) { this.id = id; this.region = region; this.socket = socket; this.input = input; this.output = output; this.key = key; }
    void close() { try { socket.close(); } catch (Exception ignored) {} }
    boolean send(String payload) { try { writeFrame(output, encrypt(key, payload)); return true; } catch (Exception ignored) { close(); return false; } }
  }

  /**
   * version is fixed to this build's protocol; ephemeral is null for parsed remote hellos, and
   * signature is set after construction.
   */
  private static class Hello {
    final String version = String.valueOf(PROTOCOL_VERSION); final String id; final String publicKey; final String ephemeralKey; final String nonce; final String region; final KeyPair ephemeral; String signature;
    Hello(String id, String publicKey, String ephemeralKey, String nonce, String region, KeyPair ephemeral) { this.id = id; this.publicKey = publicKey; this.ephemeralKey = ephemeralKey; this.nonce = nonce; this.region = region; this.ephemeral = ephemeral; }
    /**
     * A missing region defaults to "r:0:0", while any other missing field throws JSONException and
     * so fails the handshake.
     */
    static Hello parse(String text) throws Exception { JSONObject object = new JSONObject(text); Hello hello = new Hello(object.getString("id"), object.getString("key"), object.getString("e"), object.getString("n"), object.optString("r", "r:0:0"), null); hello.signature = object.getString("s"); if (!String.valueOf(PROTOCOL_VERSION).equals(object.getString("v"))) throw new IllegalArgumentException("Unsupported protocol."); return hello; }
    String canonical() { return version + "\n" + id + "\n" + publicKey + "\n" + ephemeralKey + "\n" + nonce + "\n" + region; }
    JSONObject toJson() throws Exception { JSONObject object = new JSONObject(); object.put("v", version); object.put("id", id); object.put("key", publicKey); object.put("e", ephemeralKey); object.put("n", nonce); object.put("r", region); object.put("s", signature); return object; }
  }
}
