/*
 * Plain JUnit tests of X39Core without an Android runner. They cover KEM key pairs, envelopes
 * sealed and opened through Sobres with signature and time checks, identity text and fingerprints,
 * ML-DSA-87 sizes and verification, and building and upgrading .ots proofs. The expected byte
 * strings are assembled with b and vb so that whole files can be compared byte for byte.
 */
package org.x39.bolsillo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;
import org.x39.chat.Sobres;

/** El motor en Java: sobres, identidad, firma y .ots. */
public class X39CoreTest {
    /**
     * The 3600 acts as the maximum envelope age in seconds: sobreCaducadoOFuturoSeRechaza accepts
     * an envelope sealed 3000 s ago and rejects one sealed 4000 s ago.
     */
    private static final Sobres SOBRES = new Sobres(MotorEvidencia.UNICO, 3600);
    private static final byte[] CARGA = "{\"t\":\"hola\"}".getBytes(StandardCharsets.UTF_8);

    private static byte[][] par() {
        byte[] p = X39Core.generateKeypair();
        // Usage below shows the first 1568 bytes serve as the key to seal to, and the remaining
        // 3168 as the key to open with.
        assertEquals(1568 + 3168, p.length);
        return new byte[][]{Arrays.copyOf(p, 1568), Arrays.copyOfRange(p, 1568, p.length)};
    }

    @Test public void sobreFirmadoSoloLoAbreSuDestinatario() {
        byte[][] bob = par(), carol = par();
        byte[] ana = X39Core.generateSigningSeed(), otro = X39Core.generateSigningSeed();
        byte[] anaPk = X39Core.signingPublicKey(ana);
        String sobre = SOBRES.cerrar(bob[0], ana, CARGA);

        Sobres.Abierto ab = SOBRES.abrir(bob[1], bob[0], anaPk, sobre);
        assertArrayEquals(CARGA, ab.carga);
        // The opened envelope carries a 16-byte cid alongside the payload.
        assertEquals(16, ab.cid.length);

        assertThrows(Exception.class, () -> SOBRES.abrir(carol[1], carol[0], anaPk, sobre));
        byte[] otroPk = X39Core.signingPublicKey(otro);
        assertThrows(Exception.class, () -> SOBRES.abrir(bob[1], bob[0], otroPk, sobre));
        byte[] b = Base64.getDecoder().decode(sobre);
        // Flipping one bit 20 bytes from the end must make opening fail.
        b[b.length - 20] ^= 1;
        String cambiado = Base64.getEncoder().encodeToString(b);
        assertThrows(Exception.class, () -> SOBRES.abrir(bob[1], bob[0], anaPk, cambiado));

        // La firma ata al destinatario: reenviado a Carol no vale. Sin etiqueta tampoco.
        byte[] conCid = X39Core.open(bob[1], sobre, ahora(), 60);
        byte[] firmado = Arrays.copyOfRange(conCid, 16, conCid.length);
        // The signed part resealed to Carol must still fail, because the signature was checked
        // against Bob's key.
        String reenviado = X39Core.seal(carol[0], firmado, ahora());
        assertThrows(Exception.class, () -> SOBRES.abrir(carol[1], carol[0], anaPk, reenviado));
        // Verifying with Bob's key, the one the signature was made for, returns the payload.
        assertArrayEquals(CARGA, X39Core.verifySigned(bob[0], anaPk, firmado));
        firmado[0] = 1;
        assertThrows(Exception.class, () -> X39Core.verifySigned(bob[0], anaPk, firmado));
    }

    @Test public void sobreCaducadoOFuturoSeRechaza() {
        byte[][] bob = par();
        byte[] ana = X39Core.generateSigningSeed(), anaPk = X39Core.signingPublicKey(ana);
        long t = ahora();
        // 3000 s old falls inside the 3600 s limit; 4000 s old falls outside it.
        String reciente = X39Core.sealSigned(bob[0], ana, CARGA, t - 3000);
        assertArrayEquals(CARGA, SOBRES.abrir(bob[1], bob[0], anaPk, reciente).carga);
        String viejo = X39Core.sealSigned(bob[0], ana, CARGA, t - 4000);
        assertThrows(Exception.class, () -> SOBRES.abrir(bob[1], bob[0], anaPk, viejo));
        // Sealed 400 s in the future must be rejected by Sobres.
        String futuro = X39Core.sealSigned(bob[0], ana, CARGA, t + 400);
        assertThrows(Exception.class, () -> SOBRES.abrir(bob[1], bob[0], anaPk, futuro));
        String adelantado = X39Core.seal(bob[0], CARGA, t + 200);
        // Unsigned seal and raw open: the result is cid plus payload, 16 + 12 = 28 bytes.
        assertEquals(CARGA.length + 16, X39Core.open(bob[1], adelantado, t, 10).length);
    }

    @Test public void identidadEnTexto() {
        byte[] kem = par()[0], dsa = X39Core.signingPublicKey(X39Core.generateSigningSeed());
        String t = X39Core.identityToText(kem, dsa);
        assertTrue(t.startsWith("X39ID1:"));
        assertTrue(StandardCharsets.US_ASCII.newEncoder().canEncode(t));
        // Surrounding spaces and the newline must be tolerated when reading an identity back.
        Object[] leida = ChatEvidencia.leerIdentidad(" " + t + "\n");
        assertArrayEquals(kem, (byte[]) leida[0]);
        assertArrayEquals(dsa, (byte[]) leida[1]);
        assertEquals(12, X39Core.identityFingerprint(kem, dsa).split(" ").length);
        assertNotEquals(X39Core.identityFingerprint(kem, dsa),
                X39Core.identityFingerprint(par()[0], dsa));

        char c = t.charAt(100);
        // Swaps the character at index 100 for a different one, A or B, so exactly one character
        // changes.
        String cambiada = t.substring(0, 100) + (c == 'A' ? 'B' : 'A') + t.substring(101);
        // Wrong version prefix, 8 characters cut off, one character changed, a trailing extra
        // character, and an empty body must each throw.
        for (String mala : new String[]{"X39ID2:" + t.substring(7), t.substring(0, t.length() - 8),
                cambiada, t + "!", "X39ID1:"}) {
            assertThrows(IllegalArgumentException.class, () -> X39Core.identityFromText(mala));
        }
    }

    @Test public void firmaMlDsa87() {
        byte[] semilla = X39Core.generateSigningSeed();
        byte[] pk = X39Core.signingPublicKey(semilla), msg = "X39-EVIDENCIA-v1|x|y".getBytes();
        byte[] sig = X39Core.signMessage(semilla, msg);
        assertEquals(32, semilla.length);
        assertEquals(2592, pk.length);
        assertEquals(4627, sig.length);
        assertArrayEquals(pk, X39Core.signingPublicKey(semilla));
        // verifyMessage reports the result as an int, 1 for valid and 0 for a wrong message or
        // key.
        assertEquals(1, X39Core.verifyMessage(pk, msg, sig));
        assertEquals(0, X39Core.verifyMessage(pk, "otro".getBytes(), sig));
        byte[] otraPk = X39Core.signingPublicKey(X39Core.generateSigningSeed());
        assertEquals(0, X39Core.verifyMessage(otraPk, msg, sig));
    }

    @Test public void otsPendienteYLuegoBitcoin() throws Exception {
        byte[] sha = X39Core.otsCommitment(new byte[]{1}, new byte[0]), nonce = new byte[16];
        nonce[3] = 7;
        byte[] compromiso = X39Core.otsCommitment(sha, nonce);
        byte[] x = {9, 9}, y = {5};
        byte[] hojaA = X39Core.otsCommitment(compromiso, x);
        byte[] hojaB = X39Core.otsCommitment(compromiso, y);
        byte[] resA = respuesta(x, "https://a.example"), resB = respuesta(y, "https://b.example");

        byte[] ots = X39Core.otsIncorporate(null, sha, nonce, compromiso, resA);
        // The expected file is the magic, version 1, the sha256 op (8) with the file hash, then
        // append (0xf0) of the nonce, sha256, and the calendar response.
        assertArrayEquals(b(OtsArchivo.MAGIA, 1, 8, sha, 0xf0, vb(nonce), 8, resA), ots);
        ots = X39Core.otsIncorporate(ots, sha, nonce, compromiso, resB);
        // A second calendar response joins with an extra 0xff byte placed ahead of the first
        // response.
        assertArrayEquals(b(OtsArchivo.MAGIA, 1, 8, sha, 0xf0, vb(nonce), 8, 0xff, resA, resB),
                ots);
        // Incorporating a response already present leaves the file unchanged.
        assertArrayEquals(ots, X39Core.otsIncorporate(ots, null, null, compromiso, resA));
        // Each pending calendar is listed as its url and the hex of its leaf, one per line.
        assertEquals("https://a.example " + Boveda.aHex(hojaA) + "\nhttps://b.example "
                + Boveda.aHex(hojaB), X39Core.otsPending(ots));
        assertEquals("", X39Core.otsBlocks(ots));

        // Altura 840000 en LEB128: c0 a2 33.
        byte[] mejora = b(0xf1, vb(y), 8, 0, OtsArchivo.BITCOIN, vb(b(0xc0, 0xa2, 0x33)));
        // The upgrade attached under leaf A replaces A's pending entry, so only B stays pending.
        ots = X39Core.otsIncorporate(ots, null, null, hojaA, mejora);
        assertEquals("https://b.example " + Boveda.aHex(hojaB), X39Core.otsPending(ots));
        assertEquals("840000", X39Core.otsBlocks(ots));
        ots = X39Core.otsIncorporate(ots, null, null, hojaB, mejora);
        assertEquals("", X39Core.otsPending(ots));
        assertEquals("840000", X39Core.otsBlocks(ots));
        byte[] fin = ots;
        // A 32-byte commitment that appears nowhere in the file must be rejected.
        assertThrows(Exception.class,
                () -> X39Core.otsIncorporate(fin, null, null, new byte[32], mejora));
        // A file cut by one byte must fail to parse.
        assertThrows(Exception.class, () -> X39Core.otsBlocks(Arrays.copyOf(fin, fin.length - 1)));
    }

    /** Respuesta de un calendario a POST /digest: append(x), sha256, pendiente en url. */
    private static byte[] respuesta(byte[] x, String url) {
        // A pending-calendar response: append x, sha256, then the PENDIENTE tag with the url
        // wrapped twice in varbytes.
        return b(0xf0, vb(x), 8, 0, OtsArchivo.PENDIENTE, vb(vb(url.getBytes())));
    }

    private static long ahora() { return System.currentTimeMillis() / 1000; }

    /** varbytes: longitud (un byte, < 128) y los bytes. */
    private static byte[] vb(byte[] d) { return b(d.length, d); }

    /**
     * Integers write only their low 8 bits, so 0xf0 or -120 each become one byte; any part that is
     * neither byte[] nor Integer fails the cast.
     */
    private static byte[] b(Object... partes) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object p : partes) {
            if (p instanceof byte[]) o.writeBytes((byte[]) p);
            else o.write((Integer) p);
        }
        return o.toByteArray();
    }
}
