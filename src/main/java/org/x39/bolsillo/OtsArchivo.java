/*
 * Reads and writes OpenTimestamps proof files. incorporar either starts a tree from a 32-byte file
 * hash and a nonce or parses an existing proof. It then attaches a calendar response under the
 * node whose message equals the commitment and writes the whole tree out again. While parsing,
 * each child's message is computed by applying its operation to the parent's message, so buscar
 * can find a commitment at any depth. pendientes and bloques only read the tree, and no state
 * survives between calls.
 */
package org.x39.bolsillo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * Lee y escribe el archivo .ots separado de OpenTimestamps (el de {@code ots verify}):
 * cabecera, versión 1, sha256 del archivo y el árbol de operaciones con sus atestaciones.
 */
final class OtsArchivo {
    /**
     * Only static helpers; no instances.
     */
    private OtsArchivo() {}

    /**
     * Header compared byte for byte by leer and written unchanged at the start of every output;
     * the version byte and SHA256 follow it.
     */
    static final byte[] MAGIA = bytes(0x00, 0x4f, 0x70, 0x65, 0x6e, 0x54, 0x69, 0x6d, 0x65,
            0x73, 0x74, 0x61, 0x6d, 0x70, 0x73, 0x00, 0x00, 0x50, 0x72, 0x6f, 0x6f, 0x66, 0x00,
            0xbf, 0x89, 0xe2, 0xe8, 0x84, 0xe8, 0x92, 0x94);
    /**
     * 8-byte attestation tags, matched with Arrays.equals against Parte.arg of op-0 parts.
     */
    static final byte[] PENDIENTE = bytes(0x83, 0xdf, 0xe3, 0x0d, 0x2e, 0xf9, 0x0c, 0x8e);
    static final byte[] BITCOIN = bytes(0x05, 0x88, 0x96, 0x0d, 0x73, 0xd7, 0x19, 0x01);
    /**
     * Opcode bytes as they appear in the tree stream; 0 marks an attestation and 0xff separates
     * parts, so neither is an operation.
     */
    private static final int SHA256 = 0x08, SHA1 = 0x02, RIPEMD160 = 0x03,
            APPEND = 0xf0, PREPEND = 0xf1;

    /** Un nodo: su mensaje y sus partes; varias se escriben como (ff parte)* parte. */
    private static final class Nodo {
        /**
         * Computed from the parent's msg, or the file hash for the root; buscar matches
         * commitments against it.
         */
        final byte[] msg;
        /**
         * Never empty after parsing, because nodo always reads one final part; escribir relies on
         * that to produce a readable stream.
         */
        final List<Parte> partes = new ArrayList<>();
        Nodo(byte[] msg) { this.msg = msg; }
    }

    /** op 0: atestación (arg = etiqueta de 8 bytes, carga); si no, operación con arg e hijo. */
    private static final class Parte {
        /**
         * 0 for an attestation, otherwise one of the opcode constants.
         */
        final int op;
        /**
         * For attestations arg is the tag and carga the payload; for operations only APPEND and
         * PREPEND have an arg, and carga is null.
         */
        final byte[] arg, carga;
        /**
         * Null for attestations.
         */
        final Nodo hijo;
        Parte(int op, byte[] arg, byte[] carga, Nodo hijo) {
            this.op = op; this.arg = arg; this.carga = carga; this.hijo = hijo;
        }
    }

    /** Junta {@code respuesta} (un timestamp desde {@code compromiso}) y devuelve el .ots. */
    static byte[] incorporar(byte[] ots, byte[] sha, byte[] nonce, byte[] compromiso,
                             byte[] respuesta) {
        Nodo raiz;
        // New proof: root hash, then the nonce appended, then SHA256 of that; for a 16-byte nonce
        // that is 32, then 48, then 32 bytes.
        if (ots == null) {
            if (sha.length != 32) throw new IllegalArgumentException("el sha256 tiene 32 bytes");
            raiz = new Nodo(sha);
            Nodo anadido = operar(raiz, APPEND, nonce);
            operar(anadido, SHA256, null);
        } else {
            raiz = leer(ots);
        }
        // The commitment must equal a message already in the tree, or the response cannot be
        // attached.
        Nodo destino = buscar(raiz, compromiso);
        if (destino == null) throw new IllegalArgumentException("compromiso ausente del .ots");
        ByteBuffer in = ByteBuffer.wrap(respuesta);
        // The response is parsed as a node whose message is the commitment, so its operations are
        // replayed from there.
        Nodo nuevo = nodo(in, compromiso);
        if (in.hasRemaining()) throw new IllegalArgumentException("sobran bytes en la respuesta");
        // Merging rather than replacing keeps earlier calendars' branches and drops parts that are
        // already present.
        fusionar(destino, nuevo);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(MAGIA, 0, MAGIA.length);
        o.write(1);
        o.write(SHA256);
        o.write(raiz.msg, 0, raiz.msg.length);
        escribir(o, raiz);
        return o.toByteArray();
    }

    /** "calendario compromisoHex" por atestación pendiente cuyo nodo aún no lleva a Bitcoin. */
    static String pendientes(byte[] ots) {
        StringBuilder sb = new StringBuilder();
        pendientes(leer(ots), sb);
        return sb.toString().trim();
    }

    /**
     * A pending attestation is skipped when any branch from the same node, not only its own,
     * reaches a Bitcoin attestation.
     */
    private static void pendientes(Nodo n, StringBuilder sb) {
        boolean anclado = !alturas(n, new TreeSet<>()).isEmpty();
        for (Parte p : n.partes) {
            if (p.op != 0) pendientes(p.hijo, sb);
            else if (!anclado && Arrays.equals(p.arg, PENDIENTE)) {
                // The payload's leading varbytes is read as ASCII text, the calendar, and is
                // followed by the node message in hex. trim drops the final newline and gives an
                // empty string when nothing is pending.
                sb.append(new String(varbytes(ByteBuffer.wrap(p.carga)), StandardCharsets.US_ASCII))
                        .append(' ').append(Boveda.aHex(n.msg)).append('\n');
            }
        }
    }

    /**
     * Heights come out ascending and without duplicates because of the TreeSet, for example
     * {800100, 800000} gives "800000,800100"; an empty string means none.
     */
    static String bloques(byte[] ots) {
        StringBuilder sb = new StringBuilder();
        for (long h : alturas(leer(ots), new TreeSet<>())) {
            sb.append(sb.length() > 0 ? "," : "").append(h);
        }
        return sb.toString();
    }

    private static TreeSet<Long> alturas(Nodo n, TreeSet<Long> alturas) {
        for (Parte p : n.partes) {
            if (p.op != 0) alturas(p.hijo, alturas);
            else if (Arrays.equals(p.arg, BITCOIN)) alturas.add(varuint(ByteBuffer.wrap(p.carga)));
        }
        return alturas;
    }

    private static Nodo leer(byte[] ots) {
        ByteBuffer in = ByteBuffer.wrap(ots);
        byte[] magia = new byte[MAGIA.length], sha = new byte[32];
        in.get(magia);
        // Running out of input throws BufferUnderflowException from ByteBuffer rather than this
        // message.
        if (!Arrays.equals(magia, MAGIA) || in.get() != 1 || in.get() != SHA256) {
            throw new IllegalArgumentException("no es un .ots sha256 de versión 1");
        }
        in.get(sha);
        Nodo raiz = nodo(in, sha);
        // Trailing bytes are rejected so that a truncated or concatenated file is not accepted
        // silently.
        if (in.hasRemaining()) throw new IllegalArgumentException("sobran bytes en el .ots");
        return raiz;
    }

    private static Nodo nodo(ByteBuffer in, byte[] msg) {
        Nodo n = new Nodo(msg);
        int b;
        while ((b = in.get() & 0xff) == 0xff) n.partes.add(parte(in, in.get() & 0xff, msg));
        n.partes.add(parte(in, b, msg));
        return n;
    }

    private static Parte parte(ByteBuffer in, int op, byte[] msg) {
        if (op == 0) {
            byte[] etiqueta = new byte[8];
            in.get(etiqueta);
            return new Parte(0, etiqueta, varbytes(in), null);
        }
        byte[] arg = op == APPEND || op == PREPEND ? varbytes(in) : null;
        // Unknown opcodes fail inside aplicar. Parsing recurses once for each nested operation.
        return new Parte(op, arg, null, nodo(in, aplicar(op, arg, msg)));
    }

    private static void escribir(ByteArrayOutputStream o, Nodo n) {
        for (int i = 0; i < n.partes.size(); i++) {
            Parte p = n.partes.get(i);
            // Mirrors nodo: 0xff before every part except the last.
            if (i < n.partes.size() - 1) o.write(0xff);
            o.write(p.op);
            if (p.op == 0) {
                o.write(p.arg, 0, 8);
                escribirVarbytes(o, p.carga);
            } else {
                if (p.arg != null) escribirVarbytes(o, p.arg);
                escribir(o, p.hijo);
            }
        }
    }

    /** Junta las partes de {@code nuevo} en {@code n} sin repetir atestaciones ni operaciones. */
    private static void fusionar(Nodo n, Nodo nuevo) {
        for (Parte p : nuevo.partes) {
            Parte ya = null;
            for (Parte q : n.partes) {
                // Arrays.equals treats two nulls as equal, so operations without an arg, such as
                // SHA256, match on op alone.
                boolean igual = q.op == p.op && Arrays.equals(q.arg, p.arg);
                if (igual && Arrays.equals(q.carga, p.carga)) ya = q;
            }
            if (ya == null) n.partes.add(p);
            else if (p.op != 0) fusionar(ya.hijo, p.hijo);
        }
    }

    /**
     * Depth-first, and the first match wins; attestations have no child and are skipped.
     */
    private static Nodo buscar(Nodo n, byte[] msg) {
        if (Arrays.equals(n.msg, msg)) return n;
        for (Parte p : n.partes) {
            Nodo r = p.op == 0 ? null : buscar(p.hijo, msg);
            if (r != null) return r;
        }
        return null;
    }

    private static Nodo operar(Nodo n, int op, byte[] arg) {
        Nodo hijo = new Nodo(aplicar(op, arg, n.msg));
        n.partes.add(new Parte(op, arg, null, hijo));
        return hijo;
    }

    private static byte[] aplicar(int op, byte[] arg, byte[] msg) {
        try {
            switch (op) {
                case SHA256: return MessageDigest.getInstance("SHA-256").digest(msg);
                case SHA1: return MessageDigest.getInstance("SHA-1").digest(msg);
                // APPEND and PREPEND differ only in the order in which msg and arg are passed to
                // X39Core.junta.
                case APPEND: return X39Core.junta(msg, arg);
                case PREPEND: return X39Core.junta(arg, msg);
                case RIPEMD160:
                    RIPEMD160Digest d = new RIPEMD160Digest();
                    byte[] r = new byte[20];
                    d.update(msg, 0, msg.length);
                    d.doFinal(r, 0);
                    return r;
                default: throw new IllegalArgumentException("operación OTS desconocida " + op);
            }
        } catch (NoSuchAlgorithmException e) {
            // Turned into an unchecked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** varuint: LEB128 sin signo. */
    private static long varuint(ByteBuffer in) {
        // Seven bits per byte, lowest group first, and a set high bit means more bytes follow. For
        // example ac 02 gives 0x2c + (2 << 7) = 300.
        long v = 0;
        // At most nine bytes, that is 63 bits, so the result is never negative; a tenth
        // continuation byte throws.
        for (int s = 0; s < 63; s += 7) {
            int b = in.get() & 0xff;
            v |= (long) (b & 0x7f) << s;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("varuint demasiado largo");
    }

    private static byte[] varbytes(ByteBuffer in) {
        long n = varuint(in);
        // The length is checked against the remaining input before allocating, so the int cast
        // cannot overflow.
        if (n > in.remaining()) throw new IllegalArgumentException("varbytes demasiado largo");
        byte[] b = new byte[(int) n];
        in.get(b);
        return b;
    }

    private static void escribirVarbytes(ByteArrayOutputStream o, byte[] b) {
        int n = b.length;
        // Inverse of varuint: 300 is written as 0xac then 0x02.
        for (; n > 0x7f; n >>>= 7) o.write(n & 0x7f | 0x80);
        o.write(n);
        o.write(b, 0, b.length);
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Keeps the low 8 bits, so values from 0x80 to 0xff become negative bytes with the same
        // bit pattern.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
