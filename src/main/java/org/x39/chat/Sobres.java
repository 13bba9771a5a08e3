package org.x39.chat;

/**
 * Cierra y abre los sobres firmados del contenido entre contactos.
 * Sin red ni Android.
 */
public final class Sobres {

    /** Tamaños de las claves, en bytes. */
    public static final int KEM_PK = 1568, KEM_SK = 3168, SIG_PK = 2592;

    /** Margen de reloj, en segundos. */
    public static final long MARGEN_RELOJ_S = 300;

    private final Motor motor;
    private final long ventanaEntregaS;

    public Sobres(Motor motor, long ventanaEntregaS) {
        this.motor = motor;
        this.ventanaEntregaS = ventanaEntregaS;
    }

    /** La ventana de entrega del sobre, en segundos. */
    public long ventanaEntregaS() { return ventanaEntregaS; }

    private static long ahora() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Cierra un contenido firmado para {@code toEnc} (la clave de cifrado
     * del contacto) y firmante {@code ownSigning}. */
    public String cerrar(byte[] toEnc, byte[] ownSigning, byte[] cborContenido) {
        return motor.sellarFirmado(toEnc, ownSigning, cborContenido, ahora());
    }

    /** ¿Pasó ya la ventana de entrega desde {@code entradaS}? */
    public boolean caducado(long entradaS) {
        return ahora() - entradaS > ventanaEntregaS;
    }

    /**
     * Abre un sobre recibido: separa el cid delantero y verifica la firma
     * del resto.
     */
    public Abierto abrir(byte[] ownEnc,
                         byte[] ownEncPublica, byte[] fromSigning, String sobre) {
        byte[] conCid = motor.abrir(ownEnc, sobre, ahora(), ventanaEntregaS);
        if (conCid.length < CID) throw new IllegalStateException("sobre incompleto");
        byte[] cid = new byte[CID];
        System.arraycopy(conCid, 0, cid, 0, CID);
        byte[] firmado = new byte[conCid.length - CID];
        System.arraycopy(conCid, CID, firmado, 0, firmado.length);
        byte[] cbor = motor.verificarFirmado(ownEncPublica, fromSigning, firmado);
        return new Abierto(cid, cbor);
    }

    private static final int CID = 16;

    /** Lo que sale del sobre: el cid y la carga. */
    public static final class Abierto {
        public final byte[] cid;
        public final byte[] carga;
        Abierto(byte[] cid, byte[] carga) { this.cid = cid; this.carga = carga; }
    }
}
