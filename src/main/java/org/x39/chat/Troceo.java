package org.x39.chat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Troceo de ficheros grandes en cargas JSON que viajan como mensajes del chat.
 *
 * <p>Puro: sin Android, sin red, sin nada nativo. Cada trozo es autónomo:
 * lleva id, índice, total, nombre, tipo, tamaño y clase.
 */
public final class Troceo {

    /** Bytes de fichero por trozo. */
    public static final int TROZO = 48 * 1024;

    private Troceo() {}

    /** ¿Cuántos trozos salen de un fichero de {@code bytes} bytes? */
    public static int trozosDe(long bytes) {
        return (int) ((bytes + TROZO - 1) / TROZO);
    }

    /** Id de un trozo: id del fichero, {@code #} e índice. */
    public static String idTrozo(String id, int n) {
        return id + "#" + n;
    }

    /** Id del fichero a partir del id de un trozo; null si no lleva {@code #}. */
    public static String ficheroDeIdTrozo(String idTrozo) {
        int almohadilla = idTrozo.indexOf('#');
        return almohadilla < 0 ? null : idTrozo.substring(0, almohadilla);
    }

    /** Carga JSON del trozo {@code n} de {@code contenido}. */
    public static byte[] carga(String id, byte[] contenido, int n,
                               String nombre, String mime, String clase) throws Exception {
        int total = trozosDe(contenido.length);
        int ini = n * TROZO;
        int fin = Math.min(ini + TROZO, contenido.length);
        byte[] corte = new byte[fin - ini];
        System.arraycopy(contenido, ini, corte, 0, corte.length);
        JSONObject o = new JSONObject()
                .put("v", 1).put("k", "fich")
                .put("id", id).put("n", n).put("t", total)
                .put("nom", nombre).put("mime", mime).put("tam", contenido.length).put("cl", clase)
                .put("d", Base64.getEncoder().encodeToString(corte));
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** ¿Es esta carga un trozo de fichero? */
    public static boolean esTrozo(JSONObject json) {
        return "fich".equals(json.optString("k"));
    }

    /** Índices {@code [0,total)} para el barrido. */
    public static List<Integer> indices(int total) {
        List<Integer> r = new ArrayList<>(total);
        for (int i = 0; i < total; i++) r.add(i);
        return r;
    }

    /**
     * Montador de trozos entrantes. Por cada fichero, las partes recibidas; al
     * completarse, reconstruye y libera el montaje.
     */
    public static final class Juntador {
        private final Map<String, Entrante> abiertos = new HashMap<>();

        /**
         * Mete un trozo. Devuelve los bytes COMPLETOS del fichero al
         * juntar el último, o {@code null} si faltan partes (o el trozo
         * es inválido).
         */
        public synchronized byte[] meter(JSONObject json) {
            String id = json.optString("id", "");
            int n = json.optInt("n", -1);
            int t = json.optInt("t", 0);
            if (id.isEmpty() || n < 0 || t <= 0 || n >= t) return null;

            Entrante e = abiertos.get(id);
            if (e == null) { e = new Entrante(json); abiertos.put(id, e); }
            if (n >= e.total) return null;
            byte[] corte;
            try { corte = Base64.getDecoder().decode(json.optString("d", "")); }
            catch (IllegalArgumentException ex) { return null; }
            e.partes.put(n, corte);
            if (e.partes.size() < e.total) return null;

            long largo = 0;
            for (int i = 0; i < e.total; i++) {
                byte[] p = e.partes.get(i);
                if (p == null) return null;
                largo += p.length;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.max(Math.min(largo, Integer.MAX_VALUE - 8), 1));
            for (int i = 0; i < e.total; i++) {
                byte[] p = e.partes.get(i);
                out.write(p, 0, p.length);
            }
            abiertos.remove(id);
            return out.toByteArray();
        }

        /** Estado de un montaje en curso (para el barrido); null si no existe. */
        public synchronized Entrante enCurso(String id) { return abiertos.get(id); }
    }

    /** Un fichero a medio llegar. */
    public static final class Entrante {
        public final String id, nombre, mime, clase;
        public final long tam;
        public final int total;
        private final Map<Integer, byte[]> partes = new HashMap<>();
        Entrante(JSONObject json) {
            this.id = json.optString("id");
            this.nombre = json.optString("nom", "fichero");
            this.mime = json.optString("mime", "application/octet-stream");
            this.clase = json.optString("cl", "");
            this.total = json.optInt("t", 0);
            this.tam = json.optLong("tam", 0);
        }
        public int recibidos() { return partes.size(); }
    }
}
