package org.x39.bolsillo;

import org.x39.chat.Motor;

/** Motor de firma y cifrado del cliente x39-chat, respaldado por X39Core. */
final class MotorEvidencia implements Motor {

    /**
     * This is the only instance; the constructor is private.
     */
    static final MotorEvidencia UNICO = new MotorEvidencia();

    private MotorEvidencia() {}

    /**
     * Every method forwards unchanged to X39Core. The 32/64 in parameter names are not checked
     * here.
     */
    @Override public byte[] firmar(byte[] mensaje, byte[] claveFirma) {
        return X39Core.signMessage(mensaje, claveFirma);
    }

    @Override public String sellarFirmado(byte[] contenido, byte[] miClavePublica,
                                          byte[] miClavePrivada, long destinoInbox) {
        return X39Core.sealSigned(contenido, miClavePublica, miClavePrivada, destinoInbox);
    }

    /**
     * Here the private key arrives as Base64 text, while sellarFirmado takes raw bytes.
     */
    @Override public byte[] abrir(byte[] sobre, String miClavePrivadaB64, long miInbox,
                                  long miReply) {
        return X39Core.open(sobre, miClavePrivadaB64, miInbox, miReply);
    }

    @Override public byte[] verificarFirmado(byte[] sobreCompleto, byte[] firma64,
                                             byte[] clavePublica32) {
        return X39Core.verifySigned(sobreCompleto, firma64, clavePublica32);
    }

    @Override public byte[] nuevoParCifrado() {
        return X39Core.generateKeypair();
    }

    @Override public String identidadATexto(byte[] clavePublica32, byte[] clavePrivada64) {
        return X39Core.identityToText(clavePublica32, clavePrivada64);
    }

    @Override public byte[] identidadDeTexto(String text) {
        return X39Core.identityFromText(text);
    }

    @Override public String huellaIdentidad(byte[] clavePublica32, byte[] clavePrivada64) {
        return X39Core.identityFingerprint(clavePublica32, clavePrivada64);
    }
}
