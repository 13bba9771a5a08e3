// Sustituye a los cuatro calendarios públicos de OpenTimestamps (a/b.pool.opentimestamps.org,
// a.pool.eternitywall.com, ots.btc.catallaxy.com) en https://127.0.0.1:443. POST /digest guarda el
// compromiso y responde un sello pendiente de https://<Host>; cada pocos segundos (o al llamar a
// bloque()) un "bloque" encadena los que esperan en un árbol de Merkle, y desde entonces
// GET /timestamp/<hex> responde el camino hasta su raíz con una atestación de Bitcoin a su altura.
package org.x39.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CalendarioOts {

    static final byte[] PENDIENTE = HexFormat.of().parseHex("83dfe30d2ef90c8e");
    static final byte[] BITCOIN = HexFormat.of().parseHex("0588960d73d71901");

    /** Hosts que responden 503 a todo (un calendario caído). */
    public static final Set<String> caidos = Sustitutos.unico(CalendarioOts.class, "caidos", ConcurrentHashMap::newKeySet);
    /** Segundos entre bloques automáticos (5, o -Dsustitutos.bloque.s); 0 los para (las pruebas llaman a bloque()). */
    public static final AtomicInteger cadaSegundos = Sustitutos.unico(CalendarioOts.class, "cadaSegundos",
            () -> new AtomicInteger(Integer.getInteger("sustitutos.bloque.s", 5)));

    private static final Map<String, byte[]> esperando = new LinkedHashMap<>();   // hex → compromiso
    private static final Map<String, byte[]> sellados = new ConcurrentHashMap<>(); // hex → respuesta
    private static long altura = 900_000;
    private static HttpsServer servidor;

    private CalendarioOts() {}

    static synchronized void arrancar() throws Exception {
        if (servidor != null) return;
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(Sustitutos.tls()));
        s.createContext("/", CalendarioOts::atender);
        Sustitutos.hilo("calendario", s::start).join();   // su hilo nace daemon, como el que lo arranca
        servidor = s;
        Sustitutos.hilo("calendario-bloques", () -> {
            for (long ultimo = System.currentTimeMillis(); ; Thread.sleep(1000)) {
                int cada = cadaSegundos.get();
                if (cada > 0 && System.currentTimeMillis() - ultimo >= cada * 1000L) {
                    bloque();
                    ultimo = System.currentTimeMillis();
                }
            }
        });
    }

    private static void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String ruta = ex.getRequestURI().getPath();
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            if (caidos.contains(host)) { responder(ex, 503, "caído"); return; }
            if ("POST".equals(ex.getRequestMethod()) && "/digest".equals(ruta)) {
                if (cuerpo.length == 0 || cuerpo.length > 64) { responder(ex, 400, "digest de 1 a 64 bytes"); return; }
                byte[] sal = java.util.Arrays.copyOf(relleno(), 16);
                byte[] compromiso = sha256(cuerpo, sal);
                synchronized (CalendarioOts.class) { esperando.put(hex(compromiso), compromiso); }
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(0xf0); varbytes(o, sal); o.write(0x08);                      // append(sal), sha256
                ByteArrayOutputStream uri = new ByteArrayOutputStream();
                varbytes(uri, ("https://" + host).getBytes(StandardCharsets.UTF_8));
                atestacion(o, PENDIENTE, uri.toByteArray());
                responder(ex, 200, o.toByteArray());
            } else if ("GET".equals(ex.getRequestMethod()) && ruta.startsWith("/timestamp/")) {
                byte[] sello = sellados.get(ruta.substring(11).toLowerCase());
                if (sello == null) responder(ex, 404, "Pending confirmation in Bitcoin blockchain");
                else responder(ex, 200, sello);
            } else {
                responder(ex, 404, "no existe");
            }
        }
    }

    /**
     * Hace un bloque con los compromisos que esperan: árbol de Merkle (el impar se empareja consigo
     * mismo), atestación de Bitcoin en su raíz. Devuelve su altura, o -1 si no esperaba ninguno.
     */
    public static synchronized long bloque() throws Exception {
        if (Sustitutos.ajena(CalendarioOts.class)) return (Long) Sustitutos.llamar(CalendarioOts.class, "bloque");
        if (esperando.isEmpty()) return -1;
        List<byte[]> nivel = new ArrayList<>(esperando.values());
        if (nivel.size() == 1) nivel.add(relleno()); // siempre un camino
        List<ByteArrayOutputStream> caminos = new ArrayList<>();
        List<List<Integer>> debajo = new ArrayList<>();   // hojas bajo cada nodo del nivel
        for (int i = 0; i < nivel.size(); i++) { caminos.add(new ByteArrayOutputStream()); debajo.add(List.of(i)); }
        while (nivel.size() > 1) {
            List<byte[]> arriba = new ArrayList<>();
            List<List<Integer>> debajoArriba = new ArrayList<>();
            for (int i = 0; i < nivel.size(); i += 2) {
                byte[] a = nivel.get(i), b = i + 1 < nivel.size() ? nivel.get(i + 1) : a;
                for (int h : debajo.get(i)) { caminos.get(h).write(0xf0); varbytes(caminos.get(h), b); caminos.get(h).write(0x08); }
                List<Integer> juntas = new ArrayList<>(debajo.get(i));
                if (i + 1 < nivel.size()) {
                    for (int h : debajo.get(i + 1)) { caminos.get(h).write(0xf1); varbytes(caminos.get(h), a); caminos.get(h).write(0x08); }
                    juntas.addAll(debajo.get(i + 1));
                }
                arriba.add(sha256(a, b));
                debajoArriba.add(juntas);
            }
            nivel = arriba;
            debajo = debajoArriba;
        }
        long h = ++altura;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        varuint(payload, h);
        int hoja = 0;
        for (String clave : esperando.keySet()) {
            atestacion(caminos.get(hoja), BITCOIN, payload.toByteArray());
            sellados.put(clave, caminos.get(hoja++).toByteArray());
        }
        esperando.clear();
        return h;
    }

    private static void atestacion(ByteArrayOutputStream o, byte[] etiqueta, byte[] payload) {
        o.write(0x00);
        o.writeBytes(etiqueta);
        varbytes(o, payload);
    }

    static void varuint(ByteArrayOutputStream o, long v) {
        for (; v >= 0x80; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    static void varbytes(ByteArrayOutputStream o, byte[] b) { varuint(o, b.length); o.writeBytes(b); }

    private static byte[] sha256(byte[] a, byte[] b) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(a);
            return md.digest(b);
        } catch (Exception e) { throw new IOException(e); }
    }

    private static byte[] relleno() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    private static void responder(HttpExchange ex, int codigo, String texto) throws IOException {
        responder(ex, codigo, texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int codigo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", codigo == 200 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(codigo, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
    }
}
