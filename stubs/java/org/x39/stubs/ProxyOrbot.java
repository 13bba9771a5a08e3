// Sustituye al proxy HTTP local de Orbot (127.0.0.1:8118): túneles HTTP CONNECT, sin Tor detrás.
// Apunta cada destino que tuneliza (host:puerto) para que una prueba vea que algo salió por él.
package org.x39.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProxyOrbot {

    public static final int PUERTO = 8118;
    /** Destinos tunelizados, "host:puerto", en orden. */
    public static final List<String> tunelados = Sustitutos.unico(ProxyOrbot.class, "tunelados", CopyOnWriteArrayList::new);
    private static final Set<Socket> abiertos = ConcurrentHashMap.newKeySet();
    private static ServerSocket servidor;
    private static Thread escucha;

    private ProxyOrbot() {}

    /** Abre el proxy (si ya está abierto, nada). */
    public static synchronized void arrancar() throws IOException {
        if (Sustitutos.ajena(ProxyOrbot.class)) { Sustitutos.llamar(ProxyOrbot.class, "arrancar"); return; }
        if (servidor != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", PUERTO));
        servidor = s;
        escucha = Sustitutos.hilo("orbot", () -> {
            while (true) {
                Socket c = s.accept();
                Sustitutos.hilo("orbot-tunel", () -> tunel(c));
            }
        });
    }

    /** Cierra el proxy y corta los túneles abiertos (Orbot apagado). */
    public static synchronized void parar() throws IOException, InterruptedException {
        if (Sustitutos.ajena(ProxyOrbot.class)) { Sustitutos.llamar(ProxyOrbot.class, "parar"); return; }
        if (servidor == null) return;
        servidor.close();
        escucha.join();              // el puerto se suelta del todo cuando accept() ha vuelto
        servidor = null;
        for (Socket s : abiertos) s.close();
    }

    public static synchronized boolean abierto() {
        if (Sustitutos.ajena(ProxyOrbot.class)) return (Boolean) Sustitutos.llamar(ProxyOrbot.class, "abierto");
        return servidor != null;
    }

    private static void tunel(Socket cliente) throws IOException {
        abiertos.add(cliente);
        try (cliente) {
            InputStream in = cliente.getInputStream();
            OutputStream out = cliente.getOutputStream();
            String[] pedido = Sustitutos.linea(in).split(" ");
            while (!Sustitutos.linea(in).isEmpty()) { }                   // cabeceras: nada que mirar
            if (pedido.length < 3 || !"CONNECT".equals(pedido[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int dos = pedido[1].lastIndexOf(':');
            String host = pedido[1].substring(0, dos);
            Socket destino = new Socket();
            abiertos.add(destino);
            try (destino) {
                try {
                    destino.connect(new InetSocketAddress(host, Integer.parseInt(pedido[1].substring(dos + 1))), 10_000);
                } catch (IOException e) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                tunelados.add(pedido[1]);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread vuelta = Sustitutos.hilo("orbot-vuelta", () -> {
                    try (destino; cliente) { destino.getInputStream().transferTo(out); }
                });
                try {
                    in.transferTo(destino.getOutputStream());
                    destino.shutdownOutput();
                } catch (IOException cortado) { }
                vuelta.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                abiertos.remove(destino);
            }
        } finally {
            abiertos.remove(cliente);
        }
    }
}
