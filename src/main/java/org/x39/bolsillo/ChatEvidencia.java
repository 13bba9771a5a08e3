package org.x39.bolsillo;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.x39.chat.Protocolo;
import org.x39.chat.Sobres;
import org.x39.chat.TransporteWs;
import org.x39.chat.Troceo;
import org.belverix.evidencia.R;

/**
 * Chat de evidencias: mensajes y cápsulas entre contactos X39, cada uno en
 * un sobre cifrado para el destinatario y firmado con la clave de firmar
 * de este dispositivo.
 *
 * Dos dispositivos se conocen cambiando su IDENTIFICACIÓN X39 (clave
 * pública de cifrar + clave pública de firmar).
 */
final class ChatEvidencia implements TransporteWs.Escucha, Protocolo.Escucha {

    static final String URL_SENAL = "wss://senal.example:8443";
    static final int MAX_CAPSULA = 25 * 1024 * 1024;
    private static final long VENTANA_ENTREGA_S = 365L * 86400L;

    /** Cada cuánto se revisa la cola de pendientes mientras haya línea. */
    private static final long REPASO_S = 60L;

    /** Espera mínima entre intentos automáticos de una misma cápsula pendiente. */
    private static final long REINTENTO_CAPSULA_MS = 10 * 60 * 1000L;

    /** Una sola instancia por proceso. */
    private static ChatEvidencia unico;
    /**
     * Holds the application context so the single instance does not keep an Activity alive.
     */
    static synchronized ChatEvidencia de(Context c) {
        if (unico == null) unico = new ChatEvidencia(c.getApplicationContext());
        return unico;
    }

    /** Quien quiera enterarse de los mensajes. */
    interface Oyente {
        void cambio(String huellaContacto);
        void estado(boolean enLinea);
    }

    /** Un mensaje, mío o del otro, ya en claro. */
    static final class Msg {
        String id;
        boolean mio;
        /** "txt" = un mensaje de texto; "cap" = una cápsula de evidencia. */
        String tipo = "txt";
        String texto;
        long ts;
        String estado; // pendiente | enviado | entregado | esperando ancla | demasiado grande | recibiendo | la evidencia ya no está
        /** Id de la ficha de evidencia (en las cápsulas mías). */
        String evId = "";
        String nombre = "";
        long bytes;
        /** Texto de la comprobación de una recibida (mensajes guardados sin datos). */
        String comprobacion = "";
        /**
         * La comprobación en datos, no en texto: el texto se arma al
         * mostrarla, con los recursos del idioma actual.
         */
        JSONObject compDatos;
        /** ¿la cápsula pasó la comprobación completa? */
        boolean valida;

        boolean tieneComprobacion() {
            return compDatos != null || !comprobacion.isEmpty();
        }

        boolean esCapsula() { return "cap".equals(tipo); }

        /**
         * The inverse of deJson. compDatos is written as JSONObject.NULL when absent.
         */
        JSONObject aJson() throws Exception {
            return new JSONObject()
                    .put("id", id).put("mio", mio).put("t", texto).put("ts", ts)
                    .put("e", estado).put("tipo", tipo).put("ev", evId)
                    .put("nom", nombre).put("b", bytes)
                    .put("comp", comprobacion)
                    .put("cv", compDatos != null ? compDatos : JSONObject.NULL)
                    .put("ok", valida);
        }
        static Msg deJson(JSONObject o) {
            Msg m = new Msg();
            m.id = o.optString("id"); m.mio = o.optBoolean("mio");
            m.texto = o.optString("t"); m.ts = o.optLong("ts");
            // Entries without a state read as "entregado", so vaciarCola never resends them.
            m.estado = o.optString("e", "entregado");
            m.tipo = o.optString("tipo", "txt"); m.evId = o.optString("ev", "");
            m.nombre = o.optString("nom", ""); m.bytes = o.optLong("b", 0);
            m.comprobacion = o.optString("comp", "");
            // JSONObject.NULL reads back as null here, so tieneComprobacion falls back to the
            // stored text.
            m.compDatos = o.optJSONObject("cv");
            m.valida = o.optBoolean("ok", false);
            return m;
        }
    }

    private ChatEvidencia(Context c) {
        this.app = c;
        this.boveda = new Boveda(c);
        this.evidencias = new Evidencias(c);
        // el repaso: cada tanto, si hay línea, lo que quede en cola se manda otra vez
        Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "x39-chat-repaso")).scheduleWithFixedDelay(() -> {
            // The work is handed to hilo so that queue draining runs on the same single thread as
            // sending and receiving. When offline, nothing is queued.
            if (!enLinea) return;
            hilo.execute(() -> vaciarCola(false));
        }, REPASO_S, REPASO_S, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ── estado ────────────────────────────────────────────────────────
    private final Context app;
    private final Boveda boveda;
    private final Evidencias evidencias;
    private final Troceo.Juntador juntador = new Troceo.Juntador();
    /**
     * Cuántos trozos de cada cápsula confirmó ya el servidor. Cuando están
     * todos, la cápsula pasa a "entregado".
     */
    private final java.util.Map<String, Integer> trozosEntregados = new java.util.HashMap<>();
    /** Cápsulas cuyo envío hay que cortar (el otro no está). */
    private final java.util.Set<String> cortar =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** id → instante del último intento de envío de una cápsula. */
    private final java.util.Map<String, Long> ultimoIntento =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Por dónde va cada cápsula, enviada o recibida: id → "hechos/total". */
    private final java.util.Map<String, String> progreso =
            new java.util.concurrent.ConcurrentHashMap<>();
    String progreso(String id) { return progreso.get(id); }
    /** Sobres con una ventana de entrega de un año. */
    private final Sobres sobres = new Sobres(MotorEvidencia.UNICO, VENTANA_ENTREGA_S);

    /**
     * All reads and rewrites of the conversation files made from this class's tasks are serialized
     * on this one thread.
     */
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "x39-chat-evidencia"));
    private final SecureRandom azar = new SecureRandom();

    /** A quién le avisa el chat cuando llega algo o cambia un estado. */
    private volatile Oyente oyente;
    void oyente(Oyente o) { this.oyente = o; }
    private volatile boolean enLinea;

    boolean enLinea() { return enLinea; }

    /** ¿Hay clave de firmar? Si faltan las claves de cifrar, las crea. */
    boolean listo() {
        // Any exception counts as not ready, and conectar then stays offline.
        try {
            if (!boveda.tieneFirma()) return false;
            if (!boveda.tieneClaves()) boveda.crearClaves();
            return true;
        } catch (Exception e) { return false; }
    }

    // ── mi identidad X39 ──────────────────────────────────────────────

    /** El texto que la otra persona pega en su app: clave pública de cifrar + de firmar. */
    String miIdentidadTexto() throws Exception {
        return X39Core.identityToText(boveda.clavePublica(), boveda.clavePublicaFirma());
    }

    /** Mi huella de confianza: sha256 de mi clave de FIRMAR (lo que verifican). */
    String miBh() throws Exception {
        return hex(sha256(boveda.clavePublicaFirma()));
    }

    /** [kem, sig, bh] de una identidad X39 pegada, o tira si viene mal. */
    static Object[] leerIdentidad(String texto) {
        byte[] ident = X39Core.identityFromText(texto.trim());
        // The first 1568 bytes become kem and the rest become sig. An identity shorter than 1568
        // bytes makes the second copyOfRange throw. bh is sha256 of the signing key, the same
        // value miBh gives, so it matches the "huella" stored for a contact.
        byte[] kem = Arrays.copyOfRange(ident, 0, X39Core.PK_LEN);
        byte[] sig = Arrays.copyOfRange(ident, X39Core.PK_LEN, ident.length);
        return new Object[]{ kem, sig, hex(sha256(sig)) };
    }

    // ── el hilo: registrarme y oír ────────────────────────────────────

    /** Conecta; el registro se manda al abrirse la línea. */
    synchronized void conectar() {
        if (!listo()) return;
        // modo aislado: el chat no sale a la red
        if (ColaAnclaje.aislado(app)) {
            // The transport is closed but kept, so a later conectar reuses it.
            if (transporte != null) { transporte.cerrar(); enLinea = false; }
            Log.i("X39_EV_CHAT", "modo aislado: el chat no se conecta");
            return;
        }
        if (transporte == null) {
            // The proxy is chosen only when the transport is first created. Switching
            // Orbot.soloTor later does not change an existing transporte.
            Proxy proxy = Orbot.soloTor(app)
                    ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Orbot.PROXY_HOST, Orbot.PROXY_PUERTO))
                    : null;
            transporte = new TransporteWs(URL_SENAL, "", proxy, this);
            Log.i("X39_EV_CHAT", "línea con " + URL_SENAL + (proxy != null ? " por Tor (Orbot)" : ""));
        }
        transporte.conectar();
    }
    private TransporteWs transporte;

    @Override public void alAbrir() {
        hilo.execute(() -> {
            try {
                transporte.enviar(Protocolo.registro(MotorEvidencia.UNICO,
                        boveda.semillaFirma(), boveda.clavePublicaFirma(), miBh()));
            } catch (Exception e) { Log.w("X39_EV_CHAT", "no se pudo registrar", e); }
        });
    }

    @Override public void alRecibir(String texto) {
        // A chunk not delivered cuts its capsule's send here, on the transport's thread: the send
        // loop holds hilo, so the ack queued below would only be read after the last chunk.
        if ("undelivered".equals(Protocolo.tipoDe(texto))) {
            try {
                String maestro = Troceo.ficheroDeIdTrozo(new JSONObject(texto).optString("id"));
                if (maestro != null) cortar.add(maestro);
            } catch (org.json.JSONException ignorado) { }
        }
        hilo.execute(() -> {
            String tipo = Protocolo.tipoDe(texto);
            if ("registered".equals(tipo)) {
                // The line counts as up only after "registered", not when the socket opens, so
                // nothing is sent before the server knows who this device is.
                enLinea = true;
                Log.i("X39_EV_CHAT", "en línea (registrado)");
                Oyente o = oyente;
                if (o != null) o.estado(true);
                // al registrarse sale todo lo que quedó en cola
                vaciarCola(true);
            } else if (Protocolo.esDelChat(tipo)) {
                Protocolo.repartir(tipo, texto, this);
            } else if (tipo.isEmpty() || "pong".equals(tipo)) {
                // sin tipo o pong: nada que anotar
            } else {
                Log.i("X39_EV_CHAT", "servidor manda tipo «" + tipo + "»"
                        + ("error".equals(tipo) ? ": " + texto : ""));
            }
            if ("error".equals(tipo)) {
                Log.w("X39_EV_CHAT", "el servidor dice: " + texto);
            }
        });
    }

    @Override public void alCerrar(String razon) {
        // This runs on the transport's callback thread, not on hilo. A capsule send in progress
        // sees enLinea false at its next chunk and stops.
        enLinea = false;
        Oyente o = oyente;
        if (o != null) o.estado(false);
    }

    // ── mandar ────────────────────────────────────────────────────────

    /** Escribe a un contacto (por huella_bh). Sale ya o queda pendiente. */
    void escribir(String huellaBh, String texto) {
        hilo.execute(() -> {
            Msg m = new Msg();
            m.id = nuevoId();
            m.mio = true;
            m.texto = texto;
            // Message timestamps are Unix seconds.
            m.ts = System.currentTimeMillis() / 1000;
            m.estado = "pendiente";

            List<Msg> conv = conversacion(huellaBh);
            conv.add(m);
            // Saved as "pendiente" before any send, so a failed or skipped send is still in the
            // queue.
            guardar(huellaBh, conv);
            avisar(huellaBh);
            Log.i("X39_EV_CHAT", "escrito " + m.id + " para " + corto(huellaBh)
                    + (enLinea ? "" : " (sin línea: queda pendiente)"));

            if (enLinea) enviar(huellaBh, m);
        });
    }

    /**
     * Sella y manda UN mensaje a UN contacto. El contacto trae su identidad
     * X39 guardada (clave de cifrar): sin ella no hay cómo cifrarle, y el
     * sobre lo firma la semilla de firmar de este dispositivo.
     */
    private void enviar(String huellaBh, Msg m) {
        if (m.esCapsula()) { enviarCapsula(huellaBh, m); return; }
        JSONObject contacto = contacto(huellaBh);
        // Without a kem key the message stays "pendiente" and is tried again on every pass of the
        // queue.
        if (contacto == null || contacto.optString("kem").isEmpty()) {
            Log.w("X39_EV_CHAT", "no sale " + m.id + ": " + corto(huellaBh)
                    + " no tiene clave de cifrar en contactos");
            return; // sin identidad no hay a quién cifrarle
        }
        try {
            byte[] recipientPk = Base64.decode(contacto.getString("kem"), Base64.NO_WRAP);
            byte[] carga = new JSONObject()
                    .put("v", 1).put("k", "txt").put("t", m.texto)
                    .toString().getBytes(StandardCharsets.UTF_8);
            String sobre = sobres.cerrar(recipientPk, boveda.semillaFirma(), carga);
            transporte.enviar(Protocolo.mensaje(m.id, huellaBh, sobre));
            Log.i("X39_EV_CHAT", "sale " + m.id + " → " + corto(huellaBh)
                    + " (" + sobre.length() + " car.)");
            // Only "pendiente" moves to "enviado". A resend of an already "enviado" message leaves
            // its state alone, and a failed send leaves it pending.
            if ("pendiente".equals(m.estado)) {
                m.estado = "enviado";
                cambiarEstado(huellaBh, m.id, "enviado");
            }
        } catch (Exception e) {
            Log.w("X39_EV_CHAT", "no se pudo cerrar el sobre", e);
        }
    }

    // ── cápsulas de evidencia: manda, desconectado o no ──────────────

    /**
     * Manda una evidencia a un contacto. Si no hay línea, la cápsula queda
     * PENDIENTE y sale cuando la haya. El archivo NO se copia: la cápsula
     * se arma AL SALIR, desde lo que esté guardado.
     */
    void adjuntar(String huellaBh, Evidencias.Ficha ficha, String nombre) {
        hilo.execute(() -> {
            Msg m = new Msg();
            m.id = nuevoId();
            m.mio = true;
            m.tipo = "cap";
            m.evId = ficha.id;
            m.nombre = nombre;
            m.texto = "Evidencia: " + nombre;
            m.ts = System.currentTimeMillis() / 1000;
            m.estado = "pendiente";
            List<Msg> conv = conversacion(huellaBh);
            conv.add(m);
            guardar(huellaBh, conv);
            avisar(huellaBh);
            if (enLinea) enviarCapsula(huellaBh, m);
        });
    }

    /** Arma y manda la cápsula en trozos. */
    private void enviarCapsula(String huellaBh, Msg m) {
        JSONObject contacto = contacto(huellaBh);
        if (contacto == null || contacto.optString("kem").isEmpty()) return;
        try {
            Evidencias.Ficha ficha = evidencias.porId(m.evId);
            // A deleted ficha cannot be sent later, because the file is not copied when attached.
            // Only the wake-up pass comes back to this state.
            if (ficha == null) {
                // la ficha ya no existe: no hay nada que mandar
                cambiarEstado(huellaBh, m.id, "la evidencia ya no está");
                return;
            }
            // sin ancla OTS aún, NO se manda: se espera a que la tenga
            if (evidencias.ots(ficha) == null) {
                cambiarEstado(huellaBh, m.id, "esperando ancla");
                return;
            }
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            Capsula.escribir(evidencias, ficha, m.nombre, buf);
            byte[] capsula = buf.toByteArray();
            // The whole capsule is built in memory before the size check. MAX_CAPSULA is 25 × 1024
            // × 1024 = 26,214,400 bytes, and a larger capsule is never retried.
            if (capsula.length > MAX_CAPSULA) {
                cambiarEstado(huellaBh, m.id, "demasiado grande");
                return;
            }
            // el tamaño REAL, para contar bien los trozos y el progreso
            actualizarTam(huellaBh, m.id, capsula.length);
            byte[] recipientPk = Base64.decode(contacto.getString("kem"), Base64.NO_WRAP);
            byte[] mySeed = boveda.semillaFirma();
            // en trozos, cada uno en su propio sobre firmado; el id de cada
            // trozo sale del id del mensaje, así un reintento repite los
            // mismos ids
            int n = Troceo.trozosDe(capsula.length);
            // The count restarts at zero on every attempt, so acks left over from an earlier, cut
            // attempt cannot finish this one early. Clearing cortar here keeps an old cut from
            // stopping the new attempt at its first chunk.
            synchronized (trozosEntregados) { trozosEntregados.put(m.id, 0); }
            cortar.remove(m.id);
            ultimoIntento.put(m.id, System.currentTimeMillis());
            for (int i = 0; i < n; i++) {
                // Both checks run before each chunk. Losing the line or a failed chunk ack stops
                // the loop and clears the progress shown, and the message keeps its last saved
                // state.
                if (!enLinea) { progreso.remove(m.id); return; } // se cayó: quedará pendiente
                if (cortar.remove(m.id)) {
                    // el otro no está: se corta aquí y se reintenta más tarde
                    progreso.remove(m.id);
                    Log.i("X39_EV_CHAT", "cápsula " + m.id
                            + ": el otro no está, se corta en el trozo " + i + " de " + n);
                    return;
                }
                String sobre = sobres.cerrar(recipientPk, mySeed,
                        Troceo.carga(m.id, capsula, i, m.nombre, "application/zip", "capsula"));
                transporte.enviar(Protocolo.mensaje(Troceo.idTrozo(m.id, i), huellaBh, sobre));
                // "trozo 12/40" en la bandeja mientras sale
                progreso.put(m.id, (i + 1) + "/" + n);
                avisar(huellaBh);
                // This adds 25 ms per chunk to a send that holds the single chat thread. For
                // example, 40 chunks take about 1 s in sleeps alone.
                Thread.sleep(25); // pausa entre trozos
            }
            progreso.remove(m.id);
            // "entregado" llega después, con los acuses de los trozos
            cambiarEstado(huellaBh, m.id, "enviado");
            Log.i("X39_EV_CHAT", "cápsula " + m.id + " enviada: " + n + " trozos, "
                    + capsula.length + " bytes");
        } catch (Exception e) {
            progreso.remove(m.id);
            Log.w("X39_EV_CHAT", "no se pudo enviar la cápsula", e);
        }
    }

    private void actualizarTam(String huellaBh, String msgId, long bytes) {
        List<Msg> c = conversacion(huellaBh);
        for (Msg x : c) if (x.id.equals(msgId)) { x.bytes = bytes; guardar(huellaBh, c); break; }
    }

    /**
     * La cola de pendientes: textos siempre, cápsulas con espera larga.
     * @param despertar true al registrarse (se intenta todo lo no
     * entregado); false en el repaso (solo lo pendiente o esperando ancla,
     * y las cápsulas pendientes respetando la espera entre intentos).
     */
    private void vaciarCola(boolean despertar) {
        JSONArray cs = contactos();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (c == null) continue;
            String huella = c.optString("huella");
            for (Msg m : conversacion(huella)) {
                if (!m.mio || "entregado".equals(m.estado)
                        || "demasiado grande".equals(m.estado)) continue;
                // The 10-minute gap applies only to pending capsules in the repaso. ultimoIntento
                // lives in memory, so after a restart the first repaso may retry at once.
                if (!despertar && m.esCapsula()
                        && "pendiente".equals(m.estado)) {
                    // espera larga entre intentos automáticos de una cápsula
                    Long ult = ultimoIntento.get(m.id);
                    if (ult != null && System.currentTimeMillis() - ult
                            < REINTENTO_CAPSULA_MS) continue;
                }
                // On wake-up, everything of mine not yet delivered is sent again, including
                // "enviado" messages. The repaso sends only "pendiente" and "esperando ancla", and
                // "demasiado grande" is never retried. Text messages have no throttle, so a
                // pending text is retried every REPASO_S while online.
                if (despertar || "pendiente".equals(m.estado)
                        || "esperando ancla".equals(m.estado)) {
                    enviar(huella, m);
                }
            }
        }
    }

    // ── recibir ───────────────────────────────────────────────────────

    @Override public void sobreRecibido(String remitenteBh, String id, String sobre) {
        Log.i("X39_EV_CHAT", "llega " + id + " de " + corto(remitenteBh)
                + " (" + sobre.length() + " car.)");
        JSONObject contacto = contacto(remitenteBh);
        // The sender's signing key comes from the contact list, not from the envelope. Envelopes
        // from unknown huellas, or from huellas without "sig", are dropped unopened.
        if (contacto == null || contacto.optString("sig").isEmpty()) {
            // de alguien que NO está en contactos (o sin su identidad X39): se tira
            Log.i("X39_EV_CHAT", "sobre de alguien que no está en contactos (o sin su identidad): se tira");
            return;
        }
        try {
            byte[] senderSig = Base64.decode(contacto.getString("sig"), Base64.NO_WRAP);
            Sobres.Abierto ab = sobres.abrir(
                    boveda.claveSecreta(), boveda.clavePublica(),
                    senderSig, sobre);
            JSONObject o = new JSONObject(
                    new String(ab.carga, StandardCharsets.UTF_8));
            // Chunks are handled before the duplicate-id check below because the envelope id is
            // the chunk id. trozoRecibido de-duplicates by the capsule id carried inside the
            // payload.
            if (Troceo.esTrozo(o)) {
                // un trozo de cápsula: va al juntador
                trozoRecibido(remitenteBh, o);
                return;
            }
            List<Msg> conv = conversacion(remitenteBh);

            // la misma id no se guarda dos veces (reentrega)
            for (Msg x : conv) if (!x.mio && x.id.equals(id)) return;

            Msg m = new Msg();
            m.id = id;
            m.mio = false;
            m.texto = o.optString("t");
            // The timestamp is local arrival time in seconds, not the sender's.
            m.ts = System.currentTimeMillis() / 1000;
            m.estado = "entregado";
            conv.add(m);
            guardar(remitenteBh, conv);
            avisar(remitenteBh);
            avisoFuera(remitenteBh, contacto);
        } catch (Exception e) {
            // no abre o no firma quien dice: se tira
            Log.w("X39_EV_CHAT", "sobre que no abre o no firma quien dice: se tira", e);
        }
    }

    /** Un trozo de cápsula: se junta, y si llegó el último se comprueba y se guarda. */
    private void trozoRecibido(String remitenteBh, JSONObject o) {
        String id = o.optString("id");
        // ¿ya llegó entera? (la que está «recibiendo» sigue juntando trozos)
        for (Msg x : conversacion(remitenteBh)) {
            // Only a message still in "recibiendo" keeps taking chunks. Once the capsule is in any
            // other state, late or repeated chunks are dropped here, before they reach the
            // juntador.
            if (!x.mio && x.id.equals(id) && !"recibiendo".equals(x.estado)) return;
        }
        byte[] capsula = juntador.meter(o);
        if (capsula == null) {
            // faltan trozos: la bandeja muestra por dónde va
            Troceo.Entrante e = juntador.enCurso(id);
            if (e != null) {
                boolean yaSePinto = progreso.get(id) != null;
                progreso.put(id, e.recibidos() + "/" + e.total);
                if (!yaSePinto) {
                    // primer trozo visto: aparece en la bandeja como «recibiendo»
                    Msg m = new Msg();
                    m.id = id; m.mio = false; m.tipo = "cap";
                    m.nombre = e.nombre;
                    m.texto = "Evidencia: " + e.nombre;
                    m.ts = System.currentTimeMillis() / 1000;
                    m.estado = "recibiendo";
                    m.bytes = e.tam;
                    List<Msg> c = conversacion(remitenteBh);
                    // After a restart the «recibiendo» message may already be saved: it is kept.
                    if (c.stream().noneMatch(x -> !x.mio && x.id.equals(id))) {
                        c.add(m);
                        guardar(remitenteBh, c);
                    }
                }
                avisar(remitenteBh);
            }
            return;
        }
        progreso.remove(id);
        // completa: se comprueba y se guarda CIFRADA
        Comprobacion c = comprobar(capsula, remitenteBh);
        // The encrypted file is written before the message is updated. If the write fails, the
        // message stays as it was ("recibiendo" or absent) and is not marked delivered.
        try {
            Evidencias.escribirAtomico(ficheroCapsula(id), boveda.cifrarDatos(capsula));
        } catch (Exception e) {
            Log.w("X39_EV_CHAT", "no se pudo guardar la cápsula recibida", e);
            return;
        }
        // si ya estaba el mensaje «recibiendo», se completa ese mismo
        List<Msg> conv = conversacion(remitenteBh);
        Msg m = null;
        for (Msg x : conv) if (!x.mio && x.id.equals(id)) m = x;
        if (m == null) { m = new Msg(); m.id = id; m.mio = false; m.tipo = "cap"; conv.add(m); }
        // The name comes from the original/ entry inside the zip. The "nom" field from the chunk
        // payload is used only when the zip gave none.
        m.nombre = c.nombre.isEmpty() ? o.optString("nom") : c.nombre;
        m.texto = "Evidencia: " + m.nombre;
        m.ts = System.currentTimeMillis() / 1000;
        m.estado = "entregado";
        m.bytes = capsula.length;
        m.valida = c.valida;
        // el texto de la comprobación se arma al mostrarla, desde los datos
        m.comprobacion = "";
        m.compDatos = c.aJson();
        guardar(remitenteBh, conv);
        Log.i("X39_EV_CHAT", "cápsula " + id + " recibida (" + capsula.length
                + " bytes): " + m.compDatos);
        avisar(remitenteBh);
        avisoFuera(remitenteBh, contacto(remitenteBh));
    }

    /** Una cápsula que llegó: el zip, en CLARO (para abrirla). */
    byte[] capsulaRecibida(String id) throws Exception {
        return boveda.descifrarDatos(Files.readAllBytes(ficheroCapsula(id).toPath()));
    }

    /**
     * Only 0-9 and a-f survive in the file name. A received id is remote text, and ids that differ
     * only in other characters share one file.
     */
    private File ficheroCapsula(String id) {
        File dir = new File(app.getFilesDir(), "chat");
        dir.mkdirs();
        return new File(dir, "cap_" + id.replaceAll("[^0-9a-f]", "") + ".enc");
    }

    /**
     * TEXTO de la comprobación para MOSTRAR, armado ahora con los recursos
     * del idioma actual. Sale de los DATOS guardados; si no los hay se
     * muestra el texto que se guardó con el mensaje.
     */
    static String textoComprobacion(Context c, Msg m) {
        JSONObject cv = m.compDatos;
        if (cv == null) return m.comprobacion;
        // "incompleta" and any state other than "ok" skip the detailed lines. For an error,
        // detalle is shown.
        String estado = cv.optString("estado");
        if ("incompleta".equals(estado)) return c.getString(R.string.x39_comp_incompleta);
        if (!"ok".equals(estado)) return c.getString(R.string.x39_comp_error_leer, cv.optString("detalle"));
        StringBuilder t = new StringBuilder();
        t.append(c.getString(cv.optBoolean("original")
                ? R.string.x39_comp_original_ok : R.string.x39_comp_original_mal)).append('\n');
        t.append(c.getString(cv.optBoolean("firma")
                ? R.string.x39_comp_firma_ok : R.string.x39_comp_firma_mal)).append('\n');
        t.append(cv.optBoolean("remitente")
                ? c.getString(R.string.x39_comp_remitente_ok)
                : c.getString(R.string.x39_comp_otra_clave, cv.optString("fp16"))).append('\n');
        switch (cv.optString("ots")) {
            case "bitcoin":   t.append(c.getString(R.string.x39_comp_ots_bloque,
                    cv.optString("bloques"))); break;
            case "pendiente": t.append(c.getString(R.string.x39_comp_ots_pendiente)); break;
            default:          t.append(c.getString(R.string.x39_comp_sin_ots));
        }
        return t.toString();
    }

    /**
     * Comprobación LOCAL de una cápsula recibida: hash del original, firma
     * del recibo, huella de la clave que firmó frente al contacto, y el
     * sello OTS si lo trae.
     */
    static Comprobacion comprobar(byte[] capsula, String huellaContacto) {
        Comprobacion c = new Comprobacion();
        try {
            JSONObject recibo = null;
            byte[] firmado = null, original = null, ots = null;
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(capsula))) {
                byte[] buf = new byte[64 * 1024];
                for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    for (int n; (n = zis.read(buf)) > 0; ) out.write(buf, 0, n);
                    String nombre = e.getName();
                    if (nombre.equals("recibo.json")) recibo = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    else if (nombre.equals("firmado.txt")) firmado = out.toByteArray();
                    else if (nombre.startsWith("original/")) {
                        original = out.toByteArray();
                        c.nombre = nombre.substring("original/".length());
                    } else if (nombre.endsWith(".ots")) ots = out.toByteArray();
                }
            }
            // recibo.json, firmado.txt and an original/ entry are all required. If a name appears
            // more than once, the last entry read wins, including the name taken from original/.
            if (recibo == null || firmado == null || original == null) {
                c.estado = "incompleta";
                return c;
            }
            String shaOriginal = recibo.optString("sha256");
            // ¿el hash del recibo es el de original/?
            c.okOriginal = hex(sha256(original)).equalsIgnoreCase(shaOriginal);
            // ¿lo que figura firmado dice lo mismo que el recibo?
            String esperado = "X39-EVIDENCIA-v1|" + shaOriginal + "|"
                    + recibo.optString("captured_at_local");
            boolean firmadoCoincide = esperado.equals(new String(firmado, StandardCharsets.UTF_8));
            // A malformed signer_pk makes Base64 throw, and the whole check ends with estado
            // "error" and the exception message as detalle.
            byte[] signerPk = Base64.decode(recibo.optString("signer_pk"), Base64.DEFAULT);
            // ¿la huella del recibo es la de su clave?
            String huellaFirmante = hex(sha256(signerPk));
            boolean fpCoincide = huellaFirmante.equalsIgnoreCase(recibo.optString("signer_fp"));
            boolean firmaOk = false;
            try {
                firmaOk = X39Core.verifyMessage(signerPk, firmado,
                        Base64.decode(recibo.optString("sig"), Base64.DEFAULT)) == 1;
            } catch (Exception ignored) { }
            // okFirma needs three things: a valid signature, a signed text equal to
            // "X39-EVIDENCIA-v1|<sha256>|<captured_at_local>", and a signer_fp matching the hash
            // of signer_pk.
            c.okFirma = firmaOk && firmadoCoincide && fpCoincide;
            // ¿la clave que firmó es la del contacto que la mandó?
            c.mismoRemitente = hex(sha256(signerPk)).equalsIgnoreCase(huellaContacto);
            if (!c.mismoRemitente) c.fp16 = hex(sha256(signerPk)).substring(0, 16);
            // el sello: si no se leen bloques, queda como pendiente
            if (ots == null) c.ots = "no";
            else {
                String bloques = "";
                // A failure to read the seal, or an empty result, is shown as "pendiente", not as
                // an error.
                try { bloques = X39Core.otsBlocks(ots); } catch (Exception ignored) { }
                if (bloques != null && !bloques.isEmpty()) {
                    c.ots = "bitcoin";
                    c.bloques = bloques;
                } else {
                    c.ots = "pendiente";
                }
            }
            // A capsule is valid when okOriginal and okFirma both hold. It need not come from the
            // contact's own key and need not carry a Bitcoin-confirmed seal.
            c.valida = c.okOriginal && firmaOk && firmadoCoincide && fpCoincide;
            c.estado = "ok";
        } catch (Exception e) {
            c.estado = "error";
            c.detalle = String.valueOf(e.getMessage());
        }
        return c;
    }

    // ── acuses ────────────────────────────────────────────────────────

    @Override public void acuseRecibo(String id, boolean ok) {
        Log.i("X39_EV_CHAT", "servidor: " + id + (ok ? " ENTREGADO" : " NO ENTREGADO (el otro no está)"));
        // ¿es un TROZO? le toca a su cápsula, no a los mensajes
        String maestro = Troceo.ficheroDeIdTrozo(id);
        if (maestro != null) { acuseTrozo(maestro, ok); return; }
        JSONArray cs = contactos();
        if (!ok) {
            // vuelve a pendiente: sale cuando haya manera
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                if (c == null) continue;
                // The first contact whose conversation holds a message of mine with this id takes
                // the state. A not-delivered message goes back to the queue.
                if (cambiarEstado(c.optString("huella"), id, "pendiente")) break;
            }
            return;
        }
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (c == null) continue;
            if (cambiarEstado(c.optString("huella"), id, "entregado")) break;
        }
    }

    /**
     * Acuse de un TROZO. La cápsula pasa a «entregado» cuando se confirmaron
     * todos sus trozos. Un trozo no entregado corta el envío, tira la cuenta
     * y deja la cápsula pendiente.
     */
    private void acuseTrozo(String maestro, boolean ok) {
        JSONArray cs = contactos();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (c == null) continue;
            String huella = c.optString("huella");
            for (Msg m : conversacion(huella)) {
                if (!m.mio || !m.id.equals(maestro)) continue;
                // One failed chunk is enough to flag the send loop to stop, drop the count and put
                // the capsule back to "pendiente". The repaso then retries it after
                // REINTENTO_CAPSULA_MS.
                if (!ok) {
                    cortar.add(maestro);
                    synchronized (trozosEntregados) { trozosEntregados.remove(maestro); }
                    cambiarEstado(huella, maestro, "pendiente");
                    return;
                }
                int total = Troceo.trozosDe(m.bytes);
                int hechos;
                synchronized (trozosEntregados) {
                    Integer prev = trozosEntregados.get(maestro);
                    hechos = (prev == null ? 0 : prev) + 1;
                    trozosEntregados.put(maestro, hechos);
                }
                // The total > 0 check means a capsule with no recorded size never reaches
                // "entregado" through this count. Duplicate acks for one chunk are counted again.
                if (total > 0 && hechos >= total) {
                    synchronized (trozosEntregados) { trozosEntregados.remove(maestro); }
                    cambiarEstado(huella, maestro, "entregado");
                }
                return;
            }
        }
    }

    // ── la bandeja (un archivo cifrado por contacto) ──────────────────

    List<Msg> conversacion(String huella) {
        List<Msg> out = new ArrayList<>();
        try {
            File f = fichero(huella);
            if (!f.exists()) return out;
            byte[] crudo = boveda.descifrarDatos(Files.readAllBytes(f.toPath()));
            JSONArray a = new JSONArray(new String(crudo, StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) out.add(Msg.deJson(a.getJSONObject(i)));
        } catch (Exception e) {
            Log.w("X39_EV_CHAT", "no se pudo leer la conversación", e);
        }
        return out;
    }

    private synchronized void guardar(String huella, List<Msg> conv) {
        try {
            JSONArray a = new JSONArray();
            for (Msg m : conv) a.put(m.aJson());
            Evidencias.escribirAtomico(fichero(huella),
                    boveda.cifrarDatos(a.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.w("X39_EV_CHAT", "no se pudo guardar la conversación", e);
        }
    }

    /** Cambia el estado de un mensaje mío; false si no está en esta conversación. */
    private boolean cambiarEstado(String huella, String msgId, String estado) {
        List<Msg> conv = conversacion(huella);
        for (Msg m : conv) {
            if (!m.mio || !m.id.equals(msgId)) continue;
            // If the state is unchanged, nothing is saved or announced.
            if (estado.equals(m.estado)) return true; // ya estaba: no guardar por nada
            m.estado = estado;
            guardar(huella, conv);
            avisar(huella);
            return true;
        }
        return false;
    }

    /**
     * The file name is the huella with everything but 0-9 and a-f removed. Each contact has one
     * encrypted file.
     */
    private File fichero(String huella) {
        File d = new File(app.getFilesDir(), "chat");
        d.mkdirs();
        return new File(d, huella.replaceAll("[^0-9a-f]", "") + ".enc");
    }

    /** Los contactos guardados (texto claro: nada secreto acá). */
    JSONArray contactos() {
        try {
            File archivo = new File(app.getFilesDir(), "contactos.json");
            if (!archivo.exists()) return new JSONArray();
            return new JSONArray(new String(
                    Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Unreadable or unparsable contacts give an empty list, and then every incoming
            // envelope is dropped.
            return new JSONArray();
        }
    }

    /** El contacto de una huella, o null. */
    JSONObject contacto(String huellaBh) {
        JSONArray cs = contactos();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            if (c != null && huellaBh.equals(c.optString("huella"))) return c;
        }
        return null;
    }

    /** Nadie está mirando la bandeja: aviso por el servicio. */
    private void avisoFuera(String remitenteBh, JSONObject contacto) {
        // A notification goes out only when no Oyente is registered.
        if (oyente != null) return; // la vista viva se entera sola
        String alias = app.getString(R.string.x39_un_contacto);
        if (contacto != null) alias = contacto.optString("nombre", alias);
        ServicioEvidencia.avisarMensaje(app, remitenteBh, alias);
    }

    // ── utilidades ────────────────────────────────────────────────────

    private void avisar(String huella) {
        Oyente o = oyente;
        if (o != null) o.cambio(huella);
    }

    /**
     * 12 bytes from SecureRandom, that is 96 random bits per message id.
     */
    private String nuevoId() {
        byte[] b = new byte[12];
        azar.nextBytes(b);
        return hex(b);
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String hex(byte[] b) { return Boveda.aHex(b); }
    private static String corto(String h) { return h.length() > 8 ? h.substring(0, 8) + "…" : h; }

    /** El resultado de comprobar una cápsula, en datos (la vista lo pinta). */
    static final class Comprobacion {
        /**
         * estado starts as "error", so a check that never finishes reads as an error.
         */
        String estado = "error", detalle = "", nombre = "";
        boolean okOriginal, okFirma, mismoRemitente, valida;
        /** Inicio de la huella cuando la clave que firmó NO es la del contacto. */
        String fp16 = "";
        String ots = "no", bloques = "";

        JSONObject aJson() {
            try {
                return new JSONObject().put("estado", estado).put("detalle", detalle)
                        .put("original", okOriginal).put("firma", okFirma)
                        .put("remitente", mismoRemitente).put("fp16", fp16)
                        .put("ots", ots).put("bloques", bloques);
            } catch (Exception e) { return new JSONObject(); }
        }
    }
}
