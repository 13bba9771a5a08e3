/*
 * Implements the Motor signing and encryption interface by handing each call, with its arguments,
 * straight to the static X39Core methods and returning their results. It is exposed as the single
 * UNICO instance.
 */
package org.x39.bolsillo;

import org.x39.chat.Motor;

/** Motor de firma y cifrado del cliente x39-chat, respaldado por X39Core. */
final class MotorEvidencia implements Motor {

    /**
     * The instance is created once when the class loads. The private constructor means callers
     * must use UNICO.
     */
    static final MotorEvidencia UNICO = new MotorEvidencia();

    private MotorEvidencia() {}

    /**
     * Every method forwards unchanged to X39Core.
     */
    @Override public byte[] firmar(byte[] claveFirma, byte[] mensaje) {
        return X39Core.signMessage(claveFirma, mensaje);
    }

    @Override public String sellarFirmado(byte[] destinoClavePublica, byte[] miClaveFirma,
                                          byte[] contenido, long ahoraSeg) {
        // Callers supply the time as ahoraSeg, so this class reads no clock itself.
        return X39Core.sealSigned(destinoClavePublica, miClaveFirma, contenido, ahoraSeg);
    }

    /**
     * Here the sealed envelope arrives as Base64 text, while verificarFirmado takes raw bytes.
     */
    @Override public byte[] abrir(byte[] miClavePrivada, String sobre, long ahoraSeg,
                                  long maxEdadSeg) {
        // The current time and the maximum age both come from the caller. Here the envelope is
        // text and the result is bytes.
        return X39Core.open(miClavePrivada, sobre, ahoraSeg, maxEdadSeg);
    }

    @Override public byte[] verificarFirmado(byte[] miClavePublica, byte[] firmaAutor,
                                             byte[] sobre) {
        return X39Core.verifySigned(miClavePublica, firmaAutor, sobre);
    }

    @Override public byte[] nuevoParCifrado() {
        // The key pair comes back as a single byte array. Any split into parts is left to the
        // caller.
        return X39Core.generateKeypair();
    }

    @Override public String identidadATexto(byte[] clavePublica, byte[] firmaPublica) {
        return X39Core.identityToText(clavePublica, firmaPublica);
    }

    @Override public byte[] identidadDeTexto(String text) {
        return X39Core.identityFromText(text);
    }

    @Override public String huellaIdentidad(byte[] clavePublica, byte[] firmaPublica) {
        return X39Core.identityFingerprint(clavePublica, firmaPublica);
    }
}
