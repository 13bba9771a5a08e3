package org.x39.chat;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.json.JSONObject;

/**
 * El cable del chat, sin red y sin Android: escribe los marcos salientes
 * y reparte los entrantes.
 */
public final class Protocolo {

    private Protocolo() {}

    // ── Entrante ──

    /** Todos los tipos de mensaje-de-chat que este cliente reparte; el resto se ignora. */
    public static boolean esDelChat(String type) {
        return "msg".equals(type) || "delivered".equals(type)
                || "undelivered".equals(type);
    }

    /**
     * Reparte un marco ya conocido como mensaje-de-chat.
     * Algo que no se pueda parsear se ignora en silencio.
     */
    public static void repartir(String type, String raw, Escucha escucha) {
        try {
            JSONObject o = new JSONObject(raw);
            if ("msg".equals(type)) {
                // El contenido llega como "sobre"; si falta, se acepta "ct".
                String sobre = !o.isNull("sobre") ? o.optString("sobre", "") : o.isNull("ct") ? "" : o.optString("ct", "");
                String remitente = o.optString("from", "");
                String id = o.optString("id", "");
                if (!sobre.isEmpty() && !remitente.isEmpty()) {
                    escucha.sobreRecibido(remitente, id, sobre);
                }
            } else if ("delivered".equals(type) || "undelivered".equals(type)) {
                escucha.acuseRecibo(o.optString("id", ""), "delivered".equals(type));
            }
        } catch (Exception ignorar) {
        }
    }

    /** Extrae el valor de {@code "type"} sin parsear el JSON entero. */
    public static String tipoDe(String raw) {
        int i = raw.indexOf("\"type\"");
        if (i < 0) return "";
        int q1 = raw.indexOf('"', raw.indexOf(':', i) + 1);
        if (q1 < 0) return "";
        int q2 = raw.indexOf('"', q1 + 1);
        return (q1 < 0 || q2 < 0) ? "" : raw.substring(q1 + 1, q2);
    }

    public interface Escucha {
        /** Un sobre recibido de {@code remitente}. */
        void sobreRecibido(String remitente, String id, String sobre);

        /** El acuse de un mensaje propio: entregado o no. */
        void acuseRecibo(String id, boolean entregado);
    }

    // ── Saliente ──

    /** Registro firmado que sale al abrir el canal. */
    public static String registro(Motor motor, byte[] ownFirma,
                                  byte[] dsaPublica,
                                  String bh) throws Exception {
        String ts = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .format(OffsetDateTime.now(ZoneOffset.UTC));
        // Texto firmado: contexto fijo, buzón y marca de tiempo.
        String firmado = "X39-SIGNAL-REG-v1|bh=" + bh + "|ts=" + ts;
        byte[] sig = motor.firmar(ownFirma, firmado.getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("type", "register")
                .put("bh", bh)
                .put("pk_mldsa", b64(dsaPublica))
                .put("sig", b64(sig))
                .put("ts", ts).toString();
    }

    /** Marco de un mensaje saliente: id, destinatario y sobre. */
    public static String mensaje(String id, String to, String sobre) throws Exception {
        return new JSONObject()
                .put("type", "msg")
                .put("id", id)
                .put("to", to)
                .put("sobre", sobre).toString();
    }

    /** Base64 estándar sin relleno. */
    private static String b64(byte[] bytes) {
        return Base64.getEncoder().withoutPadding().encodeToString(bytes);
    }
}
