package org.x39.bolsillo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.belverix.evidencia.R;

/**
 * Salida de x39 a la red. Dos garantías:
 *
 *  1. ALLOWLIST de destino: solo se sale a calendarios de OpenTimestamps.
 *  2. TRANSPARENCIA: cada llamada deja una línea en un registro legible
 *     (ver {@link #ultimas}).
 */
final class RedX39 {

    /** Tope de tamaño de respuesta para que un servidor hostil no nos sirva basura. */
    static final int MAX_RESPUESTA = 10_000;

    /** Calendarios públicos conocidos. */
    static final String[] CALENDARIOS = {
            "https://a.pool.opentimestamps.org",
            "https://b.pool.opentimestamps.org",
            "https://a.pool.eternitywall.com",
            "https://ots.btc.catallaxy.com",
    };

    /** Hosts permitidos por coincidencia exacta. */
    private static final String[] HOSTS_EXACTOS = {
            "a.pool.opentimestamps.org",
            "b.pool.opentimestamps.org",
            "a.pool.eternitywall.com",
            "ots.btc.catallaxy.com",
    };

    /** Hosts permitidos por sufijo. */
    private static final String[] SUFIJOS = {
            ".calendar.opentimestamps.org",
            ".calendar.eternitywall.com",
            ".calendar.catallaxy.com",
    };

    private RedX39() {
    }

    /** ¿Destino permitido? Solo https, sin userinfo/puerto/query/ref, host exacto o con sufijo conocido. */
    static boolean permitido(String url) {
        // Any parse failure, null included, counts as not allowed.
        try {
            URL u = new URL(url);
            // An explicit port is refused, even 443. Only URLs without a port pass.
            if (!"https".equals(u.getProtocol()) || u.getPort() != -1 ||
                    (u.getQuery() != null) || (u.getUserInfo() != null) || (u.getRef() != null)) {
                return false;
            }
            // Locale.ROOT keeps the lowercasing independent of the device language.
            String host = u.getHost().toLowerCase(Locale.ROOT);

            for (String exacto : HOSTS_EXACTOS) {
                if (host.equals(exacto)) return true;
            }
            for (String sufijo : SUFIJOS) {
                // Suffixes start with a dot, so only subdomains match.
                // "x.calendar.opentimestamps.org" passes; "xcalendar.opentimestamps.org" does not.
                if (host.endsWith(sufijo)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    static final class Respuesta {
        final int codigo;
        final byte[] cuerpo;

        Respuesta(int codigo, byte[] cuerpo) {
            this.codigo = codigo;
            this.cuerpo = cuerpo;
        }
    }

    /** POST bajo allowlist. Lanza IOException si el destino no está permitido o la red falla. */
    static Respuesta post(Context context, String url, byte[] cuerpo) throws IOException {
        return pedir(context, "POST", url, cuerpo);
    }

    /** GET bajo allowlist. Lanza IOException si el destino no está permitido o la red falla. */
    static Respuesta get(Context context, String url) throws IOException {
        return pedir(context, "GET", url, null);
    }

    private static Respuesta pedir(Context context, String metodo, String url, byte[] cuerpo)
            throws IOException {
        if (!permitido(url)) {
            throw new IOException("destino no permitido: " + url); // no registramos lo rechazado
        }
        URL u = new URL(url);
        // These start at zero and -1 so the log line written in finally records a failed
        // connection as no bytes and no response code.
        int sent = 0;
        int recv = 0;
        int codigo = -1;
        // Con "solo Tor" activo, la petición sale por el proxy HTTP local de Orbot
        // (127.0.0.1:8118) y el registro lo indica; si el proxy no está abierto, no se sale.
        boolean aTor = Orbot.soloTor(context);
        final HttpsURLConnection conn;
        final String host;
        if (aTor) {
            // Without the proxy the request fails rather than going out directly.
            if (!Orbot.proxyAbierto()) {
                throw new IOException("Orbot no está activo: la huella espera");
            }
            conn = (HttpsURLConnection) u.openConnection(new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(Orbot.PROXY_HOST, Orbot.PROXY_PUERTO)));
            // The VIA marker lets hostVisible later split the logged host from the proxy address.
            host = u.getHost() + VIA + Orbot.PROXY_HOST + ":" + Orbot.PROXY_PUERTO;
        } else {
            conn = (HttpsURLConnection) u.openConnection();
            host = u.getHost();
        }
        try {
            // No seguimos redirecciones: el destino validado es el destino real.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(aTor ? 60000 : 20000); // Tor arma circuito
            conn.setReadTimeout(aTor ? 60000 : 20000);
            conn.setUseCaches(false);
            conn.setRequestMethod(metodo);
            conn.setRequestProperty("Accept", "application/vnd.opentimestamps.v1");
            conn.setRequestProperty("User-Agent", "x39/0.3.0");
            if (cuerpo != null) {
                conn.setDoOutput(true);
                // Sends a Content-Length equal to the body size instead of buffering or chunking.
                conn.setFixedLengthStreamingMode(cuerpo.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(cuerpo);
                }
                sent = cuerpo.length;
            }

            codigo = conn.getResponseCode();
            // Error bodies come from getErrorStream, which may be null. In that case the body
            // stays empty.
            InputStream in = (codigo >= 400) ? conn.getErrorStream() : conn.getInputStream();
            byte[] recibido = new byte[0];
            if (in != null) {
                try (in) {
                    ByteArrayOutputStream acumulado = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // The cap is checked after each write. A body of exactly MAX_RESPUESTA bytes
                    // is accepted; a larger one is cut off with at most one extra 4096-byte block
                    // held.
                    while ((n = in.read(buf)) > 0) {
                        acumulado.write(buf, 0, n);
                        if (acumulado.size() > MAX_RESPUESTA) {
                            throw new IOException("respuesta de calendario demasiado grande");
                        }
                    }
                    recibido = acumulado.toByteArray();
                }
            }
            recv = recibido.length;
            return new Respuesta(codigo, recibido);
        } finally {
            // Runs on success and on any exception once the connection is open, so every request
            // that gets this far leaves a log line, even one that fails midway.
            conn.disconnect();
            registrar(context, host, metodo, sent, recv, codigo);
        }
    }

    // --- registro de red: rotativo, en filesDir. ---

    private static final String REGISTRO = "registro_red.jsonl";
    private static final int MAX_LINEAS = 200;

    /** Separador de "host vía 127.0.0.1:8118" en el registro del modo solo-Tor. */
    private static final String VIA = " vía ";

    /**
     * Synchronized together with ultimas so a read never overlaps an append or a rotation.
     */
    private static synchronized void registrar(Context context, String host,
                                                String metodo, int sent, int recv, int codigo) {
        try {
            File f = new File(context.getApplicationContext().getFilesDir(), REGISTRO);
            JSONObject o = new JSONObject()
                    .put("t", System.currentTimeMillis())
                    .put("host", host).put("m", metodo)
                    .put("up", sent).put("down", recv).put("code", codigo);
            try (FileOutputStream out = new FileOutputStream(f, /* append= */ true)) {
                out.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Rotación: conserva las últimas MAX_LINEAS para que no crezca sin tope.
            if (f.length() > 64000L) {
                // Rotation is triggered by byte size (over 64000) but trims by line count.
                List<String> lineas =
                        Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                // With 250 lines this keeps lines 50–249. With fewer than MAX_LINEAS it keeps them
                // all.
                int desde = Math.max(0, lineas.size() - MAX_LINEAS);
                Evidencias.escribirAtomico(f, (String.join("\n", lineas.subList(desde, lineas.size()))
                        + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // El registro no es crítico: fallar aquí no debe tumbar la salida.
        }
    }

    /** Host legible con la vía si salió por el modo solo-Tor; si no, tal cual. */
    private static String hostVisible(Context context, String registrado) {
        // Uses the first occurrence of the marker. Host names contain no spaces, so a plain host
        // never matches.
        int i = registrado.indexOf(VIA);
        if (i < 0) {
            return registrado;
        }
        return context.getString(R.string.x39_red_via,
                registrado.substring(0, i), registrado.substring(i + VIA.length()));
    }

    /** Últimas líneas legibles del registro (más reciente primero). */
    static synchronized List<String> ultimas(Context context, int n) {
        List<String> salida = new ArrayList<>();
        File f = new File(context.getApplicationContext().getFilesDir(), REGISTRO);
        if (!f.exists()) {
            return salida;
        }
        try {
            List<String> lineas = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            // Reversed so the newest entry comes first and the loop can stop after n lines.
            Collections.reverse(lineas);
            SimpleDateFormat fmt =
                    new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT);
            for (String l : lineas) {
                if (l.trim().isEmpty()) {
                    continue;
                }
                // A malformed line throws out of the loop; the lines already formatted are still
                // returned.
                JSONObject o = new JSONObject(l);
                salida.add(fmt.format(new Date(o.getLong("t"))) + "  "
                        + o.getString("m") + " " + hostVisible(context, o.getString("host")) + "  ↑"
                        + o.getInt("up") + " B ↓" + o.getInt("down") + " B  "
                        + (o.getInt("code") < 0 ? context.getString(R.string.x39_red_sin_respuesta)
                        : o.getInt("code")));
                if (salida.size() >= n) {
                    break;
                }
            }
        } catch (Exception e) {
            // registro ilegible: se devuelve lo leído hasta ahí
        }
        return salida;
    }
}
