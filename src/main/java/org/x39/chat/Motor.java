package org.x39.chat;

/**
 * La frontera criptográfica: el único punto donde el chat toca al Motor;
 * nada del resto de {@code org.x39.chat} importa {@code org.x39.bolsillo}.
 *
 * <p>Son las operaciones del chat: un sobre firmado ({@link #sellarFirmado}),
 * su verificación ({@link #verificarFirmado}) y la identidad en texto.
 */
public interface Motor {

    /** Genera un par de cifrado nuevo. */
    byte[] nuevoParCifrado();

    /**
     * Sella y firma el contenido ya serializado para el destinatario:
     * devuelve el sobre.
     */
    String sellarFirmado(byte[] destinatarioEncPublica, byte[] ownFirma,
                         byte[] contenidoCbor, long unixSeg);

    /** Verifica un sobre firmado recibido y devuelve su contenido. */
    byte[] verificarFirmado(byte[] ownEnc,
                            byte[] authorFirma, byte[] sobre);

    /** Firma con la clave de firmante propia. */
    byte[] firmar(byte[] ownFirmaSecreta, byte[] mensaje);

    /** Abre un sobre recibido con la clave de cifrado propia. */
    byte[] abrir(byte[] ownEnc,
                 String sobre, long unixSeg, long maxAgeSegundos);

    /** Huella de una identidad (clave de cifrado y clave de firma). */
    String huellaIdentidad(byte[] encPublica, byte[] firmaPublica);

    /** Identidad en texto a partir de las dos claves públicas. */
    String identidadATexto(byte[] encPublica, byte[] firmaPublica);

    /** Lee una identidad en texto. */
    byte[] identidadDeTexto(String identificador);
}
