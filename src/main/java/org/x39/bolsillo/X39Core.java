package org.x39.bolsillo;

/**
 * Motor X39 visto desde Java: las operaciones nativas de {@code x39jni}.
 * El tiempo entra como argumento.
 */
final class X39Core {
    private X39Core() {}

    static {
        System.loadLibrary("x39jni");
    }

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

    static native byte[] generateKeypair();
    static native byte[] signingPublicKey(byte[] signingSk);
    static native byte[] signMessage(byte[] sk, byte[] message);
    static native int verifyMessage(byte[] pk, byte[] message, byte[] sig);
    static native byte[] identityFromText(String text);
    static native String identityToText(byte[] kemPk, byte[] dsaPk);
    static native String identityFingerprint(byte[] kemPk, byte[] dsaPk);
    static native byte[] publicKeyFromText(String text);
    static native String publicKeyToText(byte[] pk);
    static native String sealSigned(byte[] toPk, byte[] signingSk, byte[] payload,
                                    long nowSecs);
    static native byte[] verifySigned(byte[] dsaPk, byte[] toSk, byte[] sobre);
    static native byte[] generateSigningSeed();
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

    static native byte[] otsCommitment(byte[] ikm, byte[] transcript);
    static native String otsBlocks(byte[] commitment);
    static native byte[] otsIncorporate(byte[] intermediate, byte[] idx0, byte[] idx1,
                                        byte[] sig0, byte[] sig1);
    static native String otsPending(byte[] intermediate);

    static native String directoryEntryRead(String sealed, String code);

    static native String seal(byte[] toPk, byte[] contentCbor, long nowSecs);
    static native byte[] open(byte[] toSk, String sealed, long nowSecs, long maxAgeSecs);
    static native byte[] unverifiedPayload(byte[] sealed);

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
