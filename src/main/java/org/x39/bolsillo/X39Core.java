package org.x39.bolsillo;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters;
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;
import org.x39.chat.Sobres;

/**
 * Motor X39 visto desde Java: las operaciones nativas de {@code x39jni}.
 * El tiempo entra como argumento.
 * Las que la app llama están escritas aquí en Java (BouncyCastle ML-KEM-1024 y ML-DSA-87,
 * AES-256-GCM); las demás siguen declaradas sin biblioteca que las respalde.
 */
final class X39Core {
    private X39Core() {}

    static final int PK_LEN = 1568;
    static final int SK_LEN = 3168;
    static final int CID_LEN = 16;

    // ── Identidad firmante (ML-DSA-87) ──

    /** Longitud de la clave pública ML-DSA-87. */
    static final int DSA_PK_LEN = 2592;
    /** Longitud de la semilla de firma. */
    static final int DSA_SEED_LEN = 32;
    /** Longitud de la clave de sala. */
    static final int ROOM_KEY_LEN = 32;
    /** Longitud de una firma ML-DSA-87. */
    static final int SIG_LEN = 4627;
    /** Etiqueta de formato de los sobres firmados. */
    static final byte SIGNED_TAG = 2;

    /** Prefijo del texto de identidad. */
    private static final String ID_PREFIJO = "X39ID1:";
    /** Bytes de comprobación al final de la identidad (SHA-256 de las dos claves). */
    private static final int ID_CHECK = 4;
    private static final int NONCE_LEN = 12;
    private static final SecureRandom AZAR = new SecureRandom();

    /** Par ML-KEM-1024: pública (1568) seguida de secreta (3168). */
    static byte[] generateKeypair() {
        MLKEMKeyPairGenerator g = new MLKEMKeyPairGenerator();
        g.init(new MLKEMKeyGenerationParameters(AZAR, MLKEMParameters.ml_kem_1024));
        AsymmetricCipherKeyPair par = g.generateKeyPair();
        return junta(((MLKEMPublicKeyParameters) par.getPublic()).getEncoded(),
                ((MLKEMPrivateKeyParameters) par.getPrivate()).getEncoded());
    }

    private static MLDSAPrivateKeyParameters claveFirma(byte[] semilla) {
        if (semilla == null || semilla.length != DSA_SEED_LEN) {
            throw new IllegalArgumentException("semilla de firma de " + DSA_SEED_LEN + " bytes");
        }
        return new MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_87, semilla);
    }

    /** Clave pública ML-DSA-87 (2592) que sale de la semilla. */
    static byte[] signingPublicKey(byte[] signingSk) {
        return claveFirma(signingSk).getPublicKeyParameters().getEncoded();
    }

    /** Firma ML-DSA-87 (4627) con la clave de la semilla {@code sk}. */
    static byte[] signMessage(byte[] sk, byte[] message) {
        MLDSASigner s = new MLDSASigner();
        s.init(true, new ParametersWithRandom(claveFirma(sk), AZAR));
        s.update(message, 0, message.length);
        try {
            return s.generateSignature();
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 1 si la firma vale, 0 si no (también con claves o firmas mal formadas). */
    static int verifyMessage(byte[] pk, byte[] message, byte[] sig) {
        try {
            if (pk.length != DSA_PK_LEN || sig.length != SIG_LEN) return 0;
            MLDSASigner s = new MLDSASigner();
            s.init(false, new MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_87, pk));
            s.update(message, 0, message.length);
            return s.verifySignature(sig) ? 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * kem || dsa de un texto "X39ID1:" + base64url(kem || dsa || 4 primeros bytes de su SHA-256);
     * tira IllegalArgumentException si viene mal.
     */
    static byte[] identityFromText(String text) {
        if (text == null || !text.startsWith(ID_PREFIJO)) {
            throw new IllegalArgumentException("la identidad no empieza por " + ID_PREFIJO);
        }
        byte[] b = Base64.getUrlDecoder().decode(text.substring(ID_PREFIJO.length()));
        if (b.length != PK_LEN + DSA_PK_LEN + ID_CHECK) {
            throw new IllegalArgumentException("identidad de longitud incorrecta");
        }
        byte[] claves = Arrays.copyOf(b, PK_LEN + DSA_PK_LEN);
        if (!MessageDigest.isEqual(Arrays.copyOf(sha256(claves), ID_CHECK),
                Arrays.copyOfRange(b, claves.length, b.length))) {
            throw new IllegalArgumentException("identidad alterada");
        }
        return claves;
    }

    static String identityToText(byte[] kemPk, byte[] dsaPk) {
        if (kemPk.length != PK_LEN || dsaPk.length != DSA_PK_LEN) {
            throw new IllegalArgumentException("claves de longitud incorrecta");
        }
        byte[] claves = junta(kemPk, dsaPk);
        return ID_PREFIJO + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(junta(claves, Arrays.copyOf(sha256(claves), ID_CHECK)));
    }

    /** 12 grupos de 4 cifras hex de SHA-256(kem || dsa), separados por espacios. */
    static String identityFingerprint(byte[] kemPk, byte[] dsaPk) {
        byte[] h = sha256(junta(kemPk, dsaPk));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i += 2) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X%02X", h[i], h[i + 1]));
        }
        return sb.toString();
    }

    static native byte[] publicKeyFromText(String text);
    static native String publicKeyToText(byte[] pk);

    /** seal de SIGNED_TAG || firma(kem del destinatario || payload) || payload. */
    static String sealSigned(byte[] toPk, byte[] signingSk, byte[] payload,
                                    long nowSecs) {
        byte[] firma = signMessage(signingSk, junta(toPk, payload));
        return seal(toPk, junta(junta(new byte[]{SIGNED_TAG}, firma), payload), nowSecs);
    }

    /**
     * Comprueba la etiqueta y la firma de {@code dsaPk} sobre la clave KEM propia
     * ({@code toPk}: la pública) y la carga; devuelve la carga o tira.
     */
    static byte[] verifySigned(byte[] toPk, byte[] dsaPk, byte[] sobre) {
        if (!estaFirmado(sobre)) throw new SecurityException("sobre sin firma");
        byte[] firma = Arrays.copyOfRange(sobre, 1, 1 + SIG_LEN);
        byte[] carga = Arrays.copyOfRange(sobre, 1 + SIG_LEN, sobre.length);
        if (verifyMessage(dsaPk, junta(toPk, carga), firma) != 1) {
            throw new SecurityException("firma no válida");
        }
        return carga;
    }

    static byte[] generateSigningSeed() {
        byte[] s = new byte[DSA_SEED_LEN];
        AZAR.nextBytes(s);
        return s;
    }

    static native String fingerprint(byte[] dsaPk);

    // ── Directorio ──

    static native String directoryEntryCreate(byte[] pk, byte[] dsaPk, String etiqueta);
    static native String directoryNormalizeCode(String code);
    /** Código de búsqueda del directorio para una clave pública de firma. */
    static native String directoryCode(byte[] dsaPk);

    static native int maxPlaintextForQr();
    static native byte[] qrMatrix(byte[] payloadUtf8);

    static native String invitationVerify(byte[] dsaPk, String code, String signature);
    static native String revocationVerify(byte[] dsaPk, String revocation);
    static native String accreditationVerify(byte[] signerPk, byte[] signerDsaPk,
                                             String accreditation, String contextPk);

    // ── Salas ──

    static native String roomEncrypt(byte[] key, String room, int version, byte[] content);
    static native byte[] roomDecrypt(byte[] key, String room, int version, String sealed);
    static native byte[] roomNewKey();
    static native String roomSign(byte[] dsaSk, String room, int version, String roomKeyHash);
    static native int roomVerify(byte[] dsaPk, String room, int version, String roomKeyHash,
                                 String signature);
    static native String roomChainLink(String room, String previousHash, long version,
                                       String roomKeyHash, String signer, String signature);
    static native String accreditationCreate(byte[] signerDsaSk, String signerDsaPkHash);

    // ── Llamadas ──

    static native byte[] callEncapsulate(byte[] calleePk);
    static native byte[] callDecapsulate(byte[] calleeSk, byte[] callSecret);
    static native byte[] callOffer(String kind, String callId, int endpoint, byte[] dsaSk,
                                   String calleeCid);
    static native int callVerifyOffer(String kind, String callId, int endpoint, byte[] dsaPk,
                                      String calleeCid, byte[] nonce, byte[] mac);
    static native byte[] callDerive(String answerId, String callId, byte[] callSecret,
                                    byte[] offerNonce, byte[] answerNonce, byte[] peerMac,
                                    String labelPrefix, byte[] salt, int length);
    static native String callSas(byte[] transcriptHash, String callId);

    // ── OTS ──

    /** SHA-256(sha del archivo || nonce): las operaciones OTS append(nonce), sha256. */
    static byte[] otsCommitment(byte[] ikm, byte[] transcript) {
        return sha256(junta(ikm, transcript));
    }

    /** Alturas de bloque Bitcoin del .ots, separadas por comas; "" si no hay. */
    static String otsBlocks(byte[] commitment) {
        return OtsArchivo.bloques(commitment);
    }

    /**
     * Junta la respuesta de un calendario en el nodo cuyo mensaje es {@code sig0}; con
     * {@code intermediate == null} empieza el .ots del sha {@code idx0} con el nonce {@code idx1}.
     */
    static byte[] otsIncorporate(byte[] intermediate, byte[] idx0, byte[] idx1,
                                        byte[] sig0, byte[] sig1) {
        return OtsArchivo.incorporar(intermediate, idx0, idx1, sig0, sig1);
    }

    /** Una línea "calendario compromisoHex" por atestación pendiente todavía sin Bitcoin. */
    static String otsPending(byte[] intermediate) {
        return OtsArchivo.pendientes(intermediate);
    }

    static native String directoryEntryRead(String sealed, String code);

    /**
     * Base64 de kem (1568) || nonce (12) || AES-256-GCM(hora de envío (8) || cid (16) ||
     * contenido), con la clave SHA-256 del secreto ML-KEM-1024 y el kem como dato asociado.
     */
    static String seal(byte[] toPk, byte[] contentCbor, long nowSecs) {
        SecretWithEncapsulation kem = new MLKEMGenerator(AZAR).generateEncapsulated(
                new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_1024, toPk));
        byte[] nonce = new byte[NONCE_LEN];
        byte[] cid = new byte[CID_LEN];
        AZAR.nextBytes(nonce);
        AZAR.nextBytes(cid);
        byte[] hora = ByteBuffer.allocate(8).putLong(nowSecs).array();
        byte[] cifrado = gcm(Cipher.ENCRYPT_MODE, kem.getSecret(), nonce, kem.getEncapsulation(),
                junta(junta(hora, cid), contentCbor));
        return Base64.getEncoder().encodeToString(
                junta(junta(kem.getEncapsulation(), nonce), cifrado));
    }

    /** cid || contenido; tira si algo falla, si caducó (maxAge) o si viene del futuro. */
    static byte[] open(byte[] toSk, String sealed, long nowSecs, long maxAgeSecs) {
        byte[] b = Base64.getDecoder().decode(sealed);
        if (b.length < PK_LEN + NONCE_LEN + 16 + 8 + CID_LEN) {
            throw new IllegalArgumentException("sobre corto");
        }
        byte[] kem = Arrays.copyOf(b, PK_LEN);
        byte[] secreto = new MLKEMExtractor(new MLKEMPrivateKeyParameters(
                MLKEMParameters.ml_kem_1024, toSk)).extractSecret(kem);
        byte[] plano = gcm(Cipher.DECRYPT_MODE, secreto,
                Arrays.copyOfRange(b, PK_LEN, PK_LEN + NONCE_LEN), kem,
                Arrays.copyOfRange(b, PK_LEN + NONCE_LEN, b.length));
        long enviado = ByteBuffer.wrap(plano).getLong();
        if (nowSecs - enviado > maxAgeSecs) throw new SecurityException("sobre caducado");
        if (enviado - nowSecs > Sobres.MARGEN_RELOJ_S) {
            throw new SecurityException("sobre del futuro");
        }
        return Arrays.copyOfRange(plano, 8, plano.length);
    }

    static native byte[] unverifiedPayload(byte[] sealed);

    private static byte[] gcm(int modo, byte[] secreto, byte[] nonce, byte[] asociado,
                              byte[] datos) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(modo, new SecretKeySpec(sha256(secreto), "AES"),
                    new GCMParameterSpec(128, nonce));
            c.updateAAD(asociado);
            return c.doFinal(datos);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("sobre no válido", e);
        }
    }

    static byte[] sha256(byte[] datos) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(datos);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] junta(byte[] a, byte[] b) {
        byte[] o = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, o, a.length, b.length);
        return o;
    }

    /** Un sobre firmado lleva la etiqueta delantera y al menos una firma entera. */
    static boolean estaFirmado(byte[] sobre) {
        return sobre.length >= 1 + SIG_LEN && sobre[0] == SIGNED_TAG;
    }

    // ── Textos canónicos de las acciones de sala ──

    static String roomActionEnvelope(String room, String channelEpoch) {
        return "sobre:" + room + ":" + channelEpoch;
    }

    static String roomActionMember(String code) {
        return "miembro:" + code;
    }
}
