package org.x39.bolsillo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * Partición de un texto en partes para códigos QR.
 *
 * Cada parte lleva ETIQUETA + POSICIÓN + TROZO, y la etiqueta es el SHA-256 del
 * texto COMPLETO: partes de dos textos distintos no se mezclan.
 */
final class QrPartes {

    /** Cabecera de las partes v2. */
    static final String PREFIJO = "X39QP2:";

    /** Número de partes por defecto; el recolector admite hasta 64 posiciones. */
    static final int PARTES = 12;

    /**
     * Length of a 32-byte SHA-256 in unpadded base64url: ceil(32*8/6) = 43 characters. The
     * collector rejects tags of any other length.
     */
    private static final int ETIQUETA_LEN = 43; // SHA-256 en base64url sin relleno

    private QrPartes() {
    }

    /**
     * Both trocear and Recolector hash through this with ISO-8859-1, so a tag matches only while
     * both sides keep the same encoding.
     */
    private static byte[] sha256(String texto) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(texto.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String etiqueta(String texto) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(texto));
    }

    /** Parte el texto en [PREFIJO etiqueta:i/n:trozo, …], con trozos de tamaño redondeado hacia arriba. */
    static List<String> trocear(String texto, int partes) {
        // Ceiling division, so partes must be at least 1. Example: 100 characters in 12 parts
        // gives size 9; parts 1–11 carry 9 characters and part 12 carries 1.
        int tamano = (texto.length() + partes - 1) / partes;
        String etq = etiqueta(texto);
        List<String> salida = new ArrayList<>(partes);
        for (int i = 0; i < partes; i++) {
            // Clamping keeps substring in range when the text is shorter than partes. For example,
            // 5 characters in 12 parts fill parts 1–5 and leave 6–12 empty. Every position is
            // still emitted so the collector can count up to n.
            int desde = Math.min(i * tamano, texto.length());
            int hasta = Math.min((i + 1) * tamano, texto.length());
            salida.add(PREFIJO + etq + ":" + (i + 1) + "/" + partes + ":" +
                    texto.substring(desde, hasta));
        }
        return salida;
    }

    /** Se lanza ante partes que no pertenecen al mismo texto. */
    static final class Mezcla extends Exception {
        Mezcla() {
            super("partes de dos identidades distintas");
        }
    }

    /** Re-ensambla las partes llegadas en cualquier orden, con cualquier repetición. */
    static final class Recolector {

        private String etiqueta;
        private int total;
        private final HashMap<Integer, String> trozos = new HashMap<>();

        int leidas() {
            return trozos.size();
        }

        int totales() {
            return total;
        }

        /**
         * Acepta una parte escaneada. Devuelve el texto entero cuando la última
         * cae; null mientras faltan. Lanza {@link Mezcla} ante partes de otra
         * etiqueta o una posición que contradice la ya leída.
         */
        String anadir(String parte) throws Mezcla {
            if (!parte.startsWith(PREFIJO)) {
                throw new IllegalArgumentException("no es una parte " + PREFIJO);
            }
            // Limit 3 keeps any ':' inside the chunk. The tag is base64url and the position is
            // digits and '/', so neither holds a colon.
            String[] campos = parte.substring(PREFIJO.length()).split(":", 3);
            if (campos.length != 3) {
                throw new IllegalArgumentException("parte mal formada");
            }
            String etq = campos[0];
            String pos = campos[1];
            String trozo = campos[2];
            if (etq.length() != ETIQUETA_LEN) {
                throw new IllegalArgumentException("etiqueta de longitud incorrecta");
            }
            String[] pn = pos.split("/");
            if (pn.length != 2) {
                throw new IllegalArgumentException("posición mal formada: " + pos);
            }
            final int i;
            final int n;
            try {
                i = Integer.parseInt(pn[0]);
                n = Integer.parseInt(pn[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("posición mal formada: " + pos);
            }
            // This is the 64-position ceiling. trocear called with more parts produces strings
            // that are rejected here.
            if (n < 1 || n > 64 || i < 1 || i > n) {
                throw new IllegalArgumentException("posición fuera de rango: " + pos);
            }
            // The first accepted part fixes the tag and total for the life of this collector.
            if (etiqueta == null) {
                etiqueta = etq;
                total = n;
            }
            if (!etq.equals(etiqueta) || n != total) {
                throw new Mezcla();
            }
            // A repeated scan with the same content is accepted and leaves the count unchanged,
            // because the map is keyed by position.
            String ya = trozos.get(i);
            if (ya != null && !ya.equals(trozo)) {
                throw new Mezcla(); // misma posición, otro contenido
            }
            trozos.put(i, trozo);
            if (trozos.size() < total) {
                return null;
            }
            StringBuilder todo = new StringBuilder();
            // size equals total and every key was checked to be in 1..total, so each get here
            // returns a chunk.
            for (int k = 1; k <= total; k++) {
                todo.append(trozos.get(k));
            }
            String texto = todo.toString();
            if (!MessageDigest.isEqual(sha256(texto),
                    Base64.getUrlDecoder().decode(etiqueta))) {
                throw new Mezcla(); // el texto re-ensamblado no es el declarado
            }
            return texto;
        }
    }
}
