/*
 * Tests the device identity and the LAN peer network by pairing the app, reached through `Host`,
 * with an in-test `Peer` that speaks the same handshake over loopback TCP. Setup reads the
 * identity, adds region `r:3:4`, and starts the network with that object. A `Peer` is then
 * advertised through `host.peer`, and either the app dials the peer's server socket (`handshake`)
 * or the peer dials the port the app advertised (`dial`). Both sides exchange signed hellos and
 * derive an AES-GCM key from ECDH plus both nonces in id order, then send length-prefixed
 * encrypted JSON frames. The tests check emitted events in `lines`, region-filtered broadcast, the
 * redial rule, retry of an overlapping NSD resolve, and refusal of a peer whose id is not its
 * key's fingerprint.
 */
package com.fenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/** The device identity, and LAN peers meeting a second device that speaks the same handshake. */
@RunWith(RobolectricTestRunner.class)
public class LanPeerTest {
    /**
     * Host callbacks append to this while the test thread polls it in `awaitLine`.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private Host host;
    /**
     * The app's peer id; `Peer` compares its own fingerprint with it to decide which side dials.
     */
    private String ownId;

    @Before
    public void launch() throws Exception {
        host = new Host(lines::add);
        // The identity object itself, with a region added, becomes the arguments to
        // `LanPeerNetwork.start`.
        JSONObject identity = host.call("DeviceIdentity", "getIdentity", "{}").getJSONObject("resolve");
        ownId = identity.getString("peerId");
        identity.put("region", "r:3:4");
        assertTrue(host.call("LanPeerNetwork", "start", identity.toString()).has("resolve"));
    }

    @After
    public void stop() throws Exception {
        host.call("LanPeerNetwork", "stop", "{}");
    }

    /**
     * Two lowercase hex digits per byte; `%02x` prints a negative byte unsigned, so -1 gives "ff",
     * and a 32-byte SHA-256 digest gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /**
     * Checks first and sleeps 10 ms after each miss, for up to 500 tries or about 5 s, returning
     * true once any line contains `part`.
     */
    private boolean awaitLine(String part) throws InterruptedException {
        for (int wait = 0; wait < 500; wait++, Thread.sleep(10)) {
            if (lines.stream().anyMatch(line -> line.contains(part))) return true;
        }
        return false;
    }

    @Test
    public void identityIsStableAndItsIdIsTheKeysFingerprint() throws Exception {
        JSONObject again = host.call("DeviceIdentity", "getIdentity", "{}").getJSONObject("resolve");
        assertEquals(ownId, again.getString("peerId"));
        byte[] key = Base64.getDecoder().decode(again.getString("publicKey"));
        // The id must be the hex SHA-256 of the encoded public key.
        assertEquals(ownId, hex(MessageDigest.getInstance("SHA-256").digest(key)));
        // The host has also announced itself on a "peer {…}" line; `dial` reads the app's port
        // from that line.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("peer {") && line.contains("\"id\":\"" + ownId + "\"")));
    }

    @Test
    public void peersMeetExchangeMessagesAndGoQuietAfterStop() throws Exception {
        // A null claimed id means the peer's id is its real fingerprint, and the default
        // `appDials` makes the app do the dialling.
        try (Peer peer = new Peer(null, "r:4:5")) {
            // Advertising comes first; `handshake` then waits on `accept` for the app's
            // connection.
            host.peer(peer.advertisement());
            peer.handshake();
            assertTrue(awaitLine("\"event\":\"LanPeerNetwork.peerConnected\",\"data\":{\"peerId\":\"" + peer.id));
            peer.send("{\"text\":\"from peer\"}");
            // The peer's decrypted payload reaches the web layer as a string inside the event
            // data.
            assertTrue(awaitLine("{\"peerId\":\"" + peer.id + "\",\"payload\":\"{\\\"text\\\":\\\"from peer\\\"}\"}"));
            assertTrue(host.call("LanPeerNetwork", "send", "{\"peerId\":\"" + peer.id + "\",\"payload\":\"{\\\"n\\\":1}\"}").has("resolve"));
            assertEquals("{\"n\":1}", peer.receive());
            // A broadcast to region `r:5:6` counts this peer at `r:4:5` as delivered.
            JSONObject near = host.call("LanPeerNetwork", "broadcast", "{\"payload\":\"{\\\"n\\\":2}\",\"region\":\"r:5:6\"}");
            assertEquals(1, near.getJSONObject("resolve").getInt("delivered"));
            assertEquals("{\"n\":2}", peer.receive());
            // A broadcast to `r:6:4` reaches no one, so no frame is left queued for the peer.
            JSONObject far = host.call("LanPeerNetwork", "broadcast", "{\"payload\":\"{\\\"n\\\":3}\",\"region\":\"r:6:4\"}");
            assertEquals(0, far.getJSONObject("resolve").getInt("delivered"));
            assertTrue(host.call("LanPeerNetwork", "send", "{\"peerId\":\"unknown\",\"payload\":\"{}\"}").has("reject"));
            host.call("LanPeerNetwork", "stop", "{}");
            int before = lines.size();
            // The late send may throw or succeed; either way, no new line may appear within the
            // 300 ms that follows.
            try {
                peer.send("{\"text\":\"late\"}");
            } catch (Exception closed) {
                // The app has hung up already.
            }
            Thread.sleep(300);
            assertEquals(lines.subList(before, lines.size()).toString(), before, lines.size());
        }
    }

    @Test
    public void afterADisconnectOnlyTheLowerIdDialsAgain() throws Exception {
        // With `appDials` false the peer's fingerprint sorts below `ownId`, so the peer is the
        // side that dials.
        try (Peer peer = new Peer(null, "r:3:4", false)) {
            host.peer(peer.advertisement());
            peer.dial();
            assertTrue(awaitLine("\"event\":\"LanPeerNetwork.peerConnected\",\"data\":{\"peerId\":\"" + peer.id));
            // Dropping the socket from the peer's side must make the app report a disconnect.
            peer.socket.close();
            assertTrue(awaitLine("\"event\":\"LanPeerNetwork.peerDisconnected\",\"data\":{\"peerId\":\"" + peer.id));
            // The peer has the lower id, so it dials again, and the app waits for it.
            peer.server.setSoTimeout(4_000);
            // The timeout shows that no connection from the app arrived within 4 s.
            assertThrows(SocketTimeoutException.class, peer.server::accept);
        }
    }

    @Test
    public void aResolveThatOverlapsAnotherIsTriedAgain() throws Exception {
        try (Peer peer = new Peer(null, "r:3:4")) {
            // NSD callbacks are driven by hand through the shadow here, rather than through
            // `host.peer`, so that the first resolve can be failed.
            ShadowNsdManager nsd = shadowOf(host.application.getSystemService(NsdManager.class));
            NsdServiceInfo found = Host.found(peer.advertisement());
            // Every discovery listener for the service type hears of the peer, which makes the app
            // start a resolve.
            for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(found.getServiceType())) listener.onServiceFound(found);
            NsdManager.ResolveListener first = nsd.getResolveListeners(found).get(0);
            first.onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE);
            // Polls for up to 300 × 10 ms for the app to register a second resolve after the
            // `FAILURE_ALREADY_ACTIVE` failure.
            for (int wait = 0; wait < 300 && nsd.getResolveListeners(found).size() < 2; wait++) Thread.sleep(10);
            NsdServiceInfo resolved = Host.resolved(peer.advertisement());
            // Only the retried resolve succeeds, so `peerDiscovered` can only come from the retry.
            for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
                if (listener != first) listener.onServiceResolved(resolved);
            }
            assertTrue(awaitLine("\"event\":\"LanPeerNetwork.peerDiscovered\",\"data\":{\"peerId\":\"" + peer.id));
        }
    }

    @Test
    public void peerWhoseIdIsNotItsKeysFingerprintIsRefused() throws Exception {
        // Sixty-four `f`s have the length of a real hex fingerprint but do not match this key.
        try (Peer impostor = new Peer("f".repeat(64), "r:3:4")) {
            host.peer(impostor.advertisement());
            try {
                impostor.handshake();
                impostor.receive();
            } catch (EOFException | java.net.SocketException refused) {
                // The app closed the connection after reading this hello.
            }
            // Whether the connection ends in the handshake or in `receive`, the app must never
            // report the impostor as connected.
            assertFalse(lines.stream().anyMatch(line -> line.contains("peerConnected")));
        }
    }

    /** The second device: its own identity key, listening for the app to dial it. */
    private final class Peer implements AutoCloseable {
        /**
         * Long-term EC key pair that signs every hello this peer sends.
         */
        final KeyPair identity;
        /**
         * The id advertised and put in hellos: the key's fingerprint, or the claimed id when one
         * is given.
         */
        final String id;
        /**
         * Base64 of the X.509 encoding of the public key, as carried in `key` fields.
         */
        final String key;
        final String region;
        /**
         * Port 0 picks a free port; a backlog of 1 on loopback is enough for the one app
         * connection.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        /**
         * `socket`, the streams and `session` are set by `handshake`, so `send` and `receive` work
         * only after it returns.
         */
        Socket socket;
        DataInputStream input;
        DataOutputStream output;
        SecretKeySpec session;

        Peer(String claimedId, String region) throws Exception {
            // By default the app dials.
            this(claimedId, region, true);
        }

        /** appDials: an id above the app's, so that the app dials; else below it, so that this peer dials. */
        Peer(String claimedId, String region, boolean appDials) throws Exception {
            KeyPair pair;
            String fingerprint;
            // Makes new key pairs until the fingerprint's order against `ownId` matches
            // `appDials`, so `appDials` true needs a fingerprint above `ownId`. With a claimed id
            // the first pair is kept. Equal-length lowercase hex compares like the numbers it
            // encodes, so about half the pairs qualify.
            do {
                pair = generate();
                fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(pair.getPublic().getEncoded()));
            } while (claimedId == null && fingerprint.compareTo(ownId) > 0 != appDials);
            identity = pair;
            id = claimedId == null ? fingerprint : claimedId;
            key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            this.region = region;
            // A missing dial makes `accept` fail after 10 s instead of hanging the test.
            server.setSoTimeout(10_000);
        }

        /**
         * The same fields the app reads from an NSD record: id, key, version "1", region, plus the
         * loopback host and the listening port.
         */
        JSONObject advertisement() throws Exception {
            return new JSONObject().put("id", id).put("key", key).put("v", "1").put("region", region)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress()).put("port", server.getLocalPort());
        }

        void handshake() throws Exception {
            // As the accepting side, the peer reads the app's hello before writing its own.
            handshake(server.accept(), false);
        }

        /** Dials the app at the port that it advertises. */
        void dial() throws Exception {
            // `substring(5)` drops the "peer " prefix and leaves JSON; `get` throws when the app
            // has printed no such line.
            String advertised = lines.stream().filter(line -> line.startsWith("peer {") && line.contains(ownId)).findFirst().get();
            handshake(new Socket(InetAddress.getLoopbackAddress(), new JSONObject(advertised.substring(5)).getInt("port")), true);
        }

        /** The dialer writes its hello first; both then confirm the session key with a ping. */
        void handshake(Socket socket, boolean dialer) throws Exception {
            this.socket = socket;
            socket.setSoTimeout(10_000);
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
            // A fresh ephemeral pair and a 16-byte nonce per connection feed the key derivation
            // below.
            KeyPair ephemeral = generate();
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            JSONObject hello = new JSONObject().put("v", "1").put("id", id).put("key", key)
                .put("e", Base64.getEncoder().encodeToString(ephemeral.getPublic().getEncoded()))
                .put("n", Base64.getEncoder().encodeToString(nonce)).put("r", region);
            // The signature covers `canonical(hello)` only; `s` is added afterwards, so it is not
            // part of the signed text.
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(identity.getPrivate());
            sign.update(canonical(hello).getBytes(StandardCharsets.UTF_8));
            hello.put("s", Base64.getEncoder().encodeToString(sign.sign()));
            // The dialer writes first, while the acceptor writes only after it has verified the
            // remote hello.
            if (dialer) writeFrame(hello.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject remote = new JSONObject(new String(readFrame(), StandardCharsets.UTF_8));
            // The app's hello is signed by its device key, whose fingerprint is its id.
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(remote.getString("key")))));
            verify.update(canonical(remote).getBytes(StandardCharsets.UTF_8));
            assertTrue(verify.verify(Base64.getDecoder().decode(remote.getString("s"))));
            assertEquals(ownId, remote.getString("id"));
            if (!dialer) writeFrame(hello.toString().getBytes(StandardCharsets.UTF_8));
            // ECDH of this side's ephemeral private key with the remote `e` gives the shared
            // secret.
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(remote.getString("e")))), true);
            // The key is SHA-256 of the secret, the lower id, the higher id, the lower side's
            // nonce, and then the higher side's nonce. For example, if the app's id sorts first,
            // the order is app id, peer id, app nonce, peer nonce, so both sides hash the same
            // bytes no matter who dialed.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(agreement.generateSecret());
            boolean appFirst = remote.getString("id").compareTo(id) < 0;
            for (String part : appFirst
                    ? new String[] { remote.getString("id"), id, remote.getString("n"), hello.getString("n") }
                    : new String[] { id, remote.getString("id"), hello.getString("n"), remote.getString("n") }) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            // The 32-byte digest is used as an AES-256 key.
            session = new SecretKeySpec(digest.digest(), "AES");
            // The ping proves the key works; `receive` skips pings from either side.
            send("{\"kind\":\"ping\"}");
        }

        void send(String payload) throws Exception {
            // Each frame gets a new random 12-byte GCM nonce with a 128-bit tag, sent as Base64
            // `n` beside the ciphertext `c`.
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, session, new GCMParameterSpec(128, nonce));
            writeFrame(new JSONObject().put("n", Base64.getEncoder().encodeToString(nonce))
                .put("c", Base64.getEncoder().encodeToString(cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8))))
                .toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns the first decrypted payload that does not contain `"ping"`; with the wrong key,
         * `doFinal` fails its tag check and throws.
         */
        String receive() throws Exception {
            while (true) {
                JSONObject envelope = new JSONObject(new String(readFrame(), StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, session, new GCMParameterSpec(128, Base64.getDecoder().decode(envelope.getString("n"))));
                String payload = new String(cipher.doFinal(Base64.getDecoder().decode(envelope.getString("c"))), StandardCharsets.UTF_8);
                if (!payload.contains("\"ping\"")) return payload;
            }
        }

        private KeyPair generate() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // P-256, the curve the hello keys are encoded for.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        }

        /**
         * The six fields, newline-joined in a fixed order; `getString` throws if any field is
         * missing.
         */
        private String canonical(JSONObject hello) throws Exception {
            return String.join("\n", hello.getString("v"), hello.getString("id"), hello.getString("key"),
                hello.getString("e"), hello.getString("n"), hello.getString("r"));
        }

        private byte[] readFrame() throws Exception {
            // A 4-byte big-endian length, then exactly that many bytes; a stream that ends early
            // throws `EOFException`, which the impostor test catches.
            byte[] frame = new byte[input.readInt()];
            input.readFully(frame);
            return frame;
        }

        private void writeFrame(byte[] frame) throws Exception {
            output.writeInt(frame.length);
            output.write(frame);
            // Flushing sends each frame at once, so the other side's blocking read can finish.
            output.flush();
        }

        @Override
        public void close() throws Exception {
            // `socket` stays null when no handshake ran.
            if (socket != null) socket.close();
            server.close();
        }
    }
}
