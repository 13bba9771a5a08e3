package org.x39.chat;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CertificatePinner;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Un socket, una identidad: el señalizador persistente con reconexión exponencial
 * hasta treinta segundos.
 */
public final class TransporteWs {

    /** Los eventos del señalizador, en los hilos de OkHttp. */
    public interface Escucha {
        void alAbrir();
        void alRecibir(String json);
        void alCerrar(String motivo);
    }

    /** Avisos de la ruta interna hacia el relé. */
    public interface AvisoRuta {
        /** El socket abrió por la ruta interna. */
        void rutaInternaAbre();

        /** El socket cayó por la ruta interna; {@code fallos} seguidos. */
        void rutaInternaFalla(int fallos);
    }

    private final String url;
    private final Escucha escucha;
    private final OkHttpClient cliente;

    /** Hilo único, daemon, para programar las reconexiones. */
    private final ScheduledExecutorService reloj = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "x39-ws-reconexion");
        t.setDaemon(true);
        return t;
    });

    private final AtomicInteger intento = new AtomicInteger(0);
    private volatile boolean vivo = false;
    private volatile WebSocket ws;
    /** Cada apertura lleva su marca; los eventos de sockets viejos se ignoran. */
    private final AtomicInteger generacion = new AtomicInteger(0);
    /** Null por la red normal; si no, la IP interna del relé. */
    private volatile String ipInterna;
    private volatile AvisoRuta avisoRuta;
    private final AtomicInteger fallosRutaInterna = new AtomicInteger(0);

    /** Sin pin si {@code pinPem} es nulo o vacío; sin proxy si {@code proxy} es nulo. */
    public TransporteWs(final String url, String pinPem, final Proxy proxy, final Escucha escucha) {
        this.url = url;
        this.escucha = escucha;

        // Con ruta interna fijada, el host del relé resuelve a esa IP;
        // el resto, por el DNS del sistema.
        final String host = hostDe(url);
        Dns salida = new Dns() {
            @Override public List<InetAddress> lookup(String nombre) throws UnknownHostException {
                String dada = ipInterna;
                if (dada != null && nombre.equalsIgnoreCase(host)) {
                    return Collections.singletonList(InetAddress.getByName(dada));
                }
                return Dns.SYSTEM.lookup(nombre);
            }
        };

        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .dns(salida)
                // Ping periódico: un ping sin pong tira el enlace y dispara la reconexión.
                .pingInterval(20, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true);

        if (proxy != null) b.proxy(proxy);
        if (pinPem != null && !pinPem.isEmpty()) {
            b.certificatePinner(new CertificatePinner.Builder().add(hostDe(url), pinPem).build());
        }

        this.cliente = b.build();
    }

    /** Sin proxy. */
    public TransporteWs(final String url, final String pinPem, final Escucha escucha) {
        this(url, pinPem, null, escucha);
    }

    /** Conecta y mantiene la reconexión. */
    public synchronized void conectar() {
        vivo = true;
        if (ws == null) abrir();
    }

    public synchronized void cerrar() {
        vivo = false;
        WebSocket actual = ws;
        ws = null;
        if (actual != null) actual.close(1000, "adios");
    }

    public boolean conectado() { return ws != null; }

    /** Tira el socket actual y reabre sin esperar. */
    public synchronized void reconectarYa() {
        if (!vivo) return;
        WebSocket viejo = ws;
        ws = null;
        intento.set(0);
        if (viejo != null) viejo.cancel();
        // Sin conexiones viejas del pool: la nueva sale por la ruta actual.
        cliente.connectionPool().evictAll();
        abrir();
    }

    public void avisoRuta(AvisoRuta aviso) {
        avisoRuta = aviso;
    }

    /**
     * Cambia la ruta por la que se sale hacia el relé y reconecta si hace
     * falta. Devuelve si hubo cambio.
     */
    public synchronized boolean ipInterna(String ip) {
        if (java.util.Objects.equals(ip, ipInterna)) return false;
        ipInterna = ip;
        fallosRutaInterna.set(0);
        System.out.println("[x39] se\u00f1alizaci\u00f3n por " + (ip == null ? "la red normal" : ip));
        if (vivo) reconectarYa();
        return true;
    }

    public void enviar(String json) {
        WebSocket actual = ws;
        if (actual != null) actual.send(json);
    }

    private void abrir() {
        final int gen = generacion.incrementAndGet();
        Request req = new Request.Builder().url(url).build();
        ws = cliente.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) {
                if (gen != generacion.get()) { w.cancel(); return; }
                System.out.println("[x39ws] abierto gen=" + gen);
                fallosRutaInterna.set(0);
                if (ipInterna != null) {
                    AvisoRuta aviso = avisoRuta;
                    if (aviso != null) aviso.rutaInternaAbre();
                }
                intento.set(0);
                escucha.alAbrir();
            }

            @Override public void onMessage(WebSocket w, String texto) {
                if (gen != generacion.get()) return;
                escucha.alRecibir(texto);
            }

            @Override public void onClosing(WebSocket w, int codigo, String motivo) { w.close(1000, null); }
            @Override public void onClosed(WebSocket w, int codigo, String motivo) {
                caido(gen, "cerrado: " + motivo);
            }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                caido(gen, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            }
        });
    }

    /** Caída de un socket; las de generaciones viejas se ignoran. */
    private synchronized void caido(int gen, String motivo) {
        if (gen != generacion.get()) return;
        String via = ipInterna;
        System.out.println("[x39ws] caido gen=" + gen + " via=" + (via == null ? "red normal" : via) + " motivo=" + motivo);
        ws = null;
        if (via != null) {
            int fallos = fallosRutaInterna.incrementAndGet();
            AvisoRuta aviso = avisoRuta;
            if (aviso != null) aviso.rutaInternaFalla(fallos);
        }
        escucha.alCerrar(motivo);
        if (!vivo) return;
        // Espera exponencial, tope en treinta segundos.
        int puesto = Math.min(intento.incrementAndGet(), 5);
        long espera = Math.min(30L, (long) Math.pow(2, puesto));
        reloj.schedule(() -> { synchronized (TransporteWs.this) { if (vivo && ws == null) abrir(); } }, espera, TimeUnit.SECONDS);
    }

    private static String hostDe(String url) {
        String sinEsquema = url.replaceFirst("^wss?://", "");
        int barra = sinEsquema.indexOf('/');
        if (barra >= 0) sinEsquema = sinEsquema.substring(0, barra);
        int dos = sinEsquema.indexOf(':');
        return dos >= 0 ? sinEsquema.substring(0, dos) : sinEsquema;
    }
}
