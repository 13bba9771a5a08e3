/*
 * End-to-end chat tests in which the app talks, through the relay started by Sustitutos, to a
 * second phone, Otro, built from org.x39.chat with its own keys. The helpers at the bottom act as
 * the person: they tap labels, fill fields found by their hint and answer dialogs. Otro registers
 * on the relay, reads the app's keys from its identity text and seals messages with Sobres. It
 * records what it receives in thread-safe lists, which tests poll with Prueba.esperar, or with
 * largo for work that waits for the chat's periodic pass.
 */
package org.x39.bolsillo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.x39.chat.Protocolo;
import org.x39.chat.Sobres;
import org.x39.chat.TransporteWs;
import org.x39.chat.Troceo;
import org.x39.stubs.Sustitutos;

/** El chat, con el otro móvil hecho de org.x39.chat, por el relé sustituto. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The fingerprint of the vault's two public keys is split on spaces, and each word is checked
     * on screen. The QR is decoded back from the displayed bitmap and must equal the matching part
     * from QrPartes.trocear. Parts 1 and 2 of 12 prove both the splitting and the paging with ›.
     */
    @Test public void miIdentidadCopiaHuellaYQr() throws Exception {
        EvidenciaActivity a = app();
        Prueba.tocar(a, "Contactos");
        Prueba.ver(a, "X39ID1:");
        String yo = a.chat.miIdentidadTexto();
        Boveda b = new Boveda(a);
        for (String w : MotorEvidencia.UNICO.huellaIdentidad(b.clavePublica(), b.clavePublicaFirma()).split(" ")) Prueba.ver(a, w);
        Prueba.tocar(a, "Copiar mi identidad");
        assertEquals(yo, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Identidad copiada: pégala a tu contacto.", getTextOfLatestToast());
        List<String> partes = QrPartes.trocear(yo, QrPartes.PARTES);
        Prueba.tocar(a, "Ver como QR");
        Prueba.ver(a, "Parte 1 de 12");
        assertEquals(partes.get(0), qr(a.getWindow().getDecorView()));
        Prueba.tocar(a, "›");
        Prueba.ver(a, "Parte 2 de 12");
        assertEquals(partes.get(1), qr(a.getWindow().getDecorView()));
    }

    /**
     * A malformed identity, an empty name and the app's own identity must each be refused with its
     * own toast before the valid entry is saved. The saved contact keeps Ana's encryption key in
     * Base64 under "kem". A long click opens a confirmation whose positive button, -1, deletes the
     * contact and leaves zero.
     */
    @Test public void contactos() throws Exception {
        EvidenciaActivity a = app();
        Otro ana = new Otro();
        Prueba.tocar(a, "Contactos");
        anadir(a, "Ana", "X39ID1:no");
        Prueba.esperar(() -> "Esa identidad no es válida.".equals(getTextOfLatestToast()));
        anadir(a, "", ana.identidad);
        Prueba.esperar(() -> "Ponle un nombre al contacto.".equals(getTextOfLatestToast()));
        anadir(a, "Yo", a.chat.miIdentidadTexto());
        Prueba.esperar(() -> "Esa es tu propia identidad.".equals(getTextOfLatestToast()));
        anadir(a, "Ana", ana.identidad);
        guardado();
        assertArrayEquals(ana.kemPk, android.util.Base64.decode(a.chat.contacto(ana.bh).getString("kem"), 0));
        Prueba.tocar(a, "Ana");
        Prueba.ver(a, "Escribir a Ana");
        Prueba.tocar(a, "Volver");
        Prueba.buscar(a.getWindow().getDecorView(), "Ana").performLongClick();
        getLatestAlertDialog().getButton(-1).performClick();
        Prueba.ver(a, "Aún no tienes contactos");
        assertEquals(0, a.chat.contactos().length());
    }

    /**
     * A text result from the scanner fills the identity field. An error result of "mezcla" must
     * open a dialog saying the parts read belong to different identities.
     */
    @Test public void resultadoDelEscaner() throws Exception {
        EvidenciaActivity a = app();
        Prueba.tocar(a, "Contactos");
        escaner(a, new Intent().putExtra(EscanerQrActivity.RESULTADO_TEXTO, "X39ID1:leido"));
        assertEquals("X39ID1:leido", campo(a.getWindow().getDecorView(), "Su identidad (X39ID1:…)").getText().toString());
        escaner(a, new Intent().putExtra(EscanerQrActivity.RESULTADO_ERROR, "mezcla"));
        assertTrue(shadowOf(getLatestAlertDialog()).getMessage().toString().startsWith("Las partes leídas son de identidades"));
    }

    /**
     * Starting the activity must start ServicioEvidencia, which goes to the foreground on create
     * and returns START_STICKY. PREF_AISLADO is written with commit, so it is on disk before
     * conectar runs. The chat must then stay offline and show the isolated-mode banner after
     * refrescar.
     */
    @Test public void lineaYServicio() throws Exception {
        EvidenciaActivity a = app();
        assertEquals(ServicioEvidencia.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        ServicioEvidencia s = Robolectric.buildService(ServicioEvidencia.class).create().get();
        assertTrue(shadowOf(s).getLastForegroundNotification() != null);
        assertEquals(ServicioEvidencia.START_STICKY, s.onStartCommand(null, 0, 1));
        Prueba.tocar(a, "Mensajes");
        Prueba.ver(a, "Sin conversaciones");
        Prueba.ver(a, "En línea");
        ColaAnclaje.prefs(a).edit().putBoolean(ColaAnclaje.PREF_AISLADO, true).commit();
        a.chat.conectar();
        assertFalse(a.chat.enLinea());
        a.refrescar();
        Prueba.ver(a, "Modo aislado activo");
    }

    /**
     * Ana is a contact; the stranger only connects to the relay. The stranger's text still gets
     * one acknowledgement but never enters a conversation, while Ana's appears. After onPause no
     * screen is watching, so Ana's next text must surface as a notification naming her.
     */
    @Test public void textosYSoloDeContactos() throws Exception {
        EvidenciaActivity a = app();
        Otro ana = new Otro(), extrano = new Otro();
        ana.conocer(a);
        extrano.conectar(a);
        escribir(a, "hola Ana");
        Prueba.ver(a, "Entregado");
        Prueba.esperar(() -> ana.textos.contains("hola Ana"));
        extrano.texto(a, "soy un extraño");
        Prueba.esperar(() -> extrano.acuses.size() == 1);
        ana.texto(a, "hola, soy Ana");
        Prueba.ver(a, "hola, soy Ana");
        assertTrue(a.chat.conversacion(extrano.bh).isEmpty());
        a.onPause(); // nadie mira: avisa el servicio
        ana.texto(a, "¿sigues?");
        Prueba.esperar(() -> shadowOf(a.getSystemService(android.app.NotificationManager.class)).getAllNotifications()
                .stream().anyMatch(n -> "Mensaje nuevo de Ana".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    /**
     * The message is written while Ana is offline and stays Pendiente. After she connects, it is
     * resent on the chat's periodic pass, which is why largo is used.
     */
    @Test public void noEntregadoSeReenvia() throws Exception {
        EvidenciaActivity a = app();
        Otro ana = new Otro();
        anadirYa(a, ana);
        escribir(a, "¿estás?");
        Prueba.ver(a, "Pendiente");
        ana.conectar(a);
        largo(() -> ana.textos.contains("¿estás?"));
        Prueba.ver(a, "Entregado");
    }

    /**
     * A seeded 300,000-byte random file is sealed. The capsule must not leave before the file has
     * its .ots, so Ana receives no chunk until ColaAnclaje.trabajar anchors it. She then gets more
     * than one chunk, and the joined capsule must verify against the app's key hash.
     */
    @Test public void capsulaEsperaElAnclaYSaleEnTrozos() throws Exception {
        EvidenciaActivity a = app();
        Otro ana = new Otro();
        byte[] datos = new byte[300_000];
        new java.util.Random(7).nextBytes(datos);
        Evidencias.Ficha f = a.evidencias.sellar(new java.io.ByteArrayInputStream(datos), Evidencias.ARCHIVO, "datos.bin", "application/octet-stream", null).ficha;
        ana.conocer(a);
        mandarEvidencia(a);
        Prueba.ver(a, "Esperando el ancla");
        assertTrue(ana.trozos.isEmpty());
        ColaAnclaje.trabajar(a); // los calendarios sustitutos le dan su .ots
        assertTrue(a.evidencias.ots(f) != null);
        StringBuilder visto = new StringBuilder();
        // Screen text is appended on every poll until Entregado shows, so the brief "Trozos "
        // progress line can still be checked afterwards.
        largo(() -> visto.append(Prueba.pantalla(a)).indexOf("Entregado") >= 0);
        assertTrue(visto.indexOf("Trozos ") >= 0);
        Prueba.esperar(() -> ana.juntar() != null);
        assertTrue(ana.trozos.size() > 1);
        assertTrue(ChatEvidencia.comprobar(ana.juntar(), a.chat.miBh()).valida);
    }

    /**
     * Anchoring runs before the contact is added, so the capsule is ready at once. The test waits
     * for the chat to be online so the undelivered answer comes from the relay. It then looks for
     * the X39_EV_CHAT log saying the send is cut at a chunk.
     */
    @Test public void capsulaParaQuienNoEstaSeCorta() throws Exception {
        EvidenciaActivity a = app();
        byte[] datos = new byte[1_000_000]; // 21 trozos
        new java.util.Random(7).nextBytes(datos);
        a.evidencias.sellar(new java.io.ByteArrayInputStream(datos), Evidencias.ARCHIVO, "datos.bin", "application/octet-stream", null);
        ColaAnclaje.trabajar(a);
        anadirYa(a, new Otro()); // Ana no está en línea: el relé dice «undelivered»
        Prueba.esperar(a.chat::enLinea);
        mandarEvidencia(a);
        Prueba.esperar(() -> ShadowLog.getLogsForTag("X39_EV_CHAT").stream().anyMatch(l -> l.msg.contains("se corta en el trozo")));
    }

    /**
     * A valid capsule from Ana passes both checks, hash and signer. Opening it starts a chooser
     * and stores the zip byte for byte as capsula-c0ffee01.zip under ProveedorRecibos.carpeta. A
     * second capsule, altered after signing, must fail the hash check, and the message at index 1
     * must be marked invalid.
     */
    @Test public void capsulaRecibida() throws Exception {
        EvidenciaActivity a = app();
        Otro ana = new Otro();
        ana.conocer(a);
        byte[] buena = ana.capsula(false);
        ana.mandar(a, "c0ffee01", buena);
        Prueba.ver(a, "✓ El original da la huella del recibo");
        Prueba.ver(a, "✓ La firmó la clave de este contacto");
        Prueba.tocar(a, "Abrir o compartir la cápsula de nota.txt");
        Prueba.esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertArrayEquals(buena, Files.readAllBytes(new File(ProveedorRecibos.carpeta(a), "capsula-c0ffee01.zip").toPath()));
        ana.mandar(a, "c0ffee02", ana.capsula(true)); // original cambiado tras firmar
        Prueba.ver(a, "✗ El original NO da la huella del recibo");
        assertFalse(a.chat.conversacion(ana.bh).get(1).valida);
    }

    // ── la persona con la app ──

    private static EvidenciaActivity app() throws Exception {
        // Starts Sustitutos before the activity, then creates the identity; the empty-list text
        // confirms it exists.
        Sustitutos.arrancar();
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        return a;
    }

    /**
     * Fields are found by their hint text, so changing a hint in the layout breaks these helpers.
     */
    private static void anadir(EvidenciaActivity a, String nombre, String identidad) {
        campo(a.getWindow().getDecorView(), "Nombre").setText(nombre);
        campo(a.getWindow().getDecorView(), "Su identidad (X39ID1:…)").setText(identidad);
        Prueba.tocar(a, "Guardar contacto");
    }

    /** Espera al aviso de guardado, que llega con la lista ya rehecha. */
    private static void guardado() {
        Prueba.esperar(() -> "Contacto guardado: ya podéis mandaros mensajes.".equals(getTextOfLatestToast()));
    }

    /** La añade como contacto y abre su conversación. */
    private static void anadirYa(EvidenciaActivity a, Otro o) {
        Prueba.tocar(a, "Contactos");
        anadir(a, "Ana", o.identidad);
        guardado();
        Prueba.tocar(a, "Mensajes");
        Prueba.tocar(a, "Ana");
        Prueba.ver(a, "Escribir a Ana");
    }

    /**
     * Waits until a dialog exists, since getLatestAlertDialog is null before that. It then picks
     * the first evidence, index 0, and confirms with the positive button, -1.
     */
    private static void mandarEvidencia(EvidenciaActivity a) {
        Prueba.tocar(a, "Mandar una evidencia");
        Prueba.esperar(() -> getLatestAlertDialog() != null);
        shadowOf(getLatestAlertDialog()).clickOnItem(0);
        getLatestAlertDialog().getButton(-1).performClick();
    }

    private static void escribir(EvidenciaActivity a, String texto) {
        campo(a.getWindow().getDecorView(), "Mensaje").setText(texto);
        Prueba.tocar(a, "Enviar");
    }

    /**
     * The tap must launch EscanerQrActivity for a result. receiveResult then feeds resultado back
     * as a RESULT_OK answer to that same request.
     */
    private static void escaner(EvidenciaActivity a, Intent resultado) {
        Prueba.tocar(a, "Escanear su QR");
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EscanerQrActivity.class.getName(), pedido.getComponent().getClassName());
        shadowOf(a).receiveResult(pedido, EvidenciaActivity.RESULT_OK, resultado);
    }

    /** La primera vista (en profundidad) que cumple la condición. */
    private static View hallar(View v, java.util.function.Predicate<View> p) {
        // Tests the view itself before its children and returns null when nothing matches. The
        // loop condition ends at once for views that are not ViewGroups.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View h = hallar(((ViewGroup) v).getChildAt(i), p);
            if (h != null) return h;
        }
        return null;
    }

    /**
     * String.valueOf turns a missing hint into "null" rather than failing. The cast of a null
     * result is still null, so a missing field fails only when the caller uses it.
     */
    private static TextView campo(View raiz, String pista) {
        return (TextView) hallar(raiz, v -> v instanceof TextView && pista.equals(String.valueOf(((TextView) v).getHint())));
    }

    /**
     * Finds the first ImageView holding a BitmapDrawable, copies its pixels into an ARGB array and
     * decodes them with ZXing. PURE_BARCODE tells the reader that the image holds only the code.
     * decode throws if no QR is found.
     */
    private static String qr(View raiz) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) hallar(raiz, v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Lo que espera al repaso del chat (cada minuto). */
    private static void largo(java.util.function.BooleanSupplier hecho) {
        // Gives the condition two full Prueba.esperar timeouts; a second failure propagates to the
        // test.
        try { Prueba.esperar(hecho); } catch (AssertionError e) { Prueba.esperar(hecho); }
    }

    // ── el otro móvil: org.x39.chat con sus propias claves ──

    static final class Otro implements TransporteWs.Escucha, Protocolo.Escucha {
        /**
         * par holds the encryption public key in its first 1568 bytes and the secret key after
         * them, the split sobreRecibido relies on. bh, the hex SHA-256 of the signing public key,
         * is the address used to register and to receive.
         */
        final byte[] par = X39Core.generateKeypair(), kemPk = Arrays.copyOf(par, 1568),
                seed = X39Core.generateSigningSeed(), sigPk = X39Core.signingPublicKey(seed);
        final String bh = ChatEvidencia.hex(ChatEvidencia.sha256(sigPk)), identidad = X39Core.identityToText(kemPk, sigPk);
        /**
         * Sobres seals and opens envelopes. TransporteWs connects to the same signalling URL the
         * app uses and reports socket events back to this object.
         */
        final Sobres sobres = new Sobres(MotorEvidencia.UNICO, 3600);
        final TransporteWs ws = new TransporteWs(ChatEvidencia.URL_SENAL, "", this);
        /**
         * Copy-on-write lists, because socket callbacks add to them on another thread while the
         * test thread polls them.
         */
        final List<String> textos = new CopyOnWriteArrayList<>(), acuses = new CopyOnWriteArrayList<>();
        final List<JSONObject> trozos = new CopyOnWriteArrayList<>();
        /**
         * volatile, so the polling test thread sees the flag set by the socket callbacks.
         */
        volatile boolean registrado;
        /**
         * Set by conectar. enviar seals to appKem, and sobreRecibido passes appSig to Sobres when
         * opening the app's envelopes.
         */
        byte[] appKem, appSig;

        /** La app la añade, abre su conversación, y ella sale a la línea. */
        void conocer(EvidenciaActivity a) throws Exception { anadirYa(a, this); conectar(a); }

        /** Con la identidad de la app (la que esta le pasaría) se registra en el relé. */
        void conectar(EvidenciaActivity a) throws Exception {
            // Reads the app's keys from its identity text, as a real contact would, before
            // connecting. Replies can then be sealed as soon as registration ends.
            Object[] id = ChatEvidencia.leerIdentidad(a.chat.miIdentidadTexto());
            appKem = (byte[]) id[0];
            appSig = (byte[]) id[1];
            ws.conectar();
            Prueba.esperar(() -> registrado);
        }

        void texto(EvidenciaActivity a, String t) throws Exception {
            // Sends a version 1, kind txt JSON payload; nanoTime gives each message its own id.
            enviar(a, "t" + System.nanoTime(), new JSONObject().put("v", 1).put("k", "txt").put("t", t).toString().getBytes(UTF_8));
        }

        void mandar(EvidenciaActivity a, String id, byte[] zip) throws Exception {
            // Splits the zip into Troceo.trozosDe chunks and sends each one under its own chunk
            // id, named nota.txt, of kind capsula.
            for (int i = 0; i < Troceo.trozosDe(zip.length); i++) {
                enviar(a, Troceo.idTrozo(id, i), Troceo.carga(id, zip, i, "nota.txt", "application/zip", "capsula"));
            }
        }

        void enviar(EvidenciaActivity a, String id, byte[] carga) throws Exception {
            // Seals the payload to the app's encryption key with this phone's signing seed, and
            // addresses it to the app's key hash.
            ws.enviar(Protocolo.mensaje(id, a.chat.miBh(), sobres.cerrar(appKem, seed, carga)));
        }

        /** Una cápsula firmada por ella; con {@code cambiado}, el original no es el firmado. */
        byte[] capsula(boolean cambiado) throws Exception {
            // 120,000 seeded bytes make three chunks. The receipt signs the canonical line
            // PREFIJO_CANONICO + sha + "|" + time with this phone's seed.
            byte[] original = new byte[120_000]; // tres trozos
            new java.util.Random(3).nextBytes(original);
            String sha = Evidencias.sha256Hex(original), hora = "2025-03-03T10:00:00+01:00";
            byte[] firmado = (Evidencias.PREFIJO_CANONICO + sha + "|" + hora).getBytes(UTF_8);
            JSONObject recibo = new JSONObject().put("sha256", sha).put("captured_at_local", hora).put("signer_fp", bh)
                    .put("signer_pk", Base64.getEncoder().encodeToString(sigPk))
                    .put("sig", Base64.getEncoder().encodeToString(X39Core.signMessage(seed, firmado)));
            // XOR with 1 flips the lowest bit of the first byte only when cambiado is true. It
            // happens after signing, so the original no longer hashes to the signed sha.
            original[0] ^= cambiado ? 1 : 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                byte[][] datos = {recibo.toString().getBytes(UTF_8), firmado, original};
                String[] nombres = {"recibo.json", "firmado.txt", "original/nota.txt"};
                // The zip holds the receipt, the signed line and the original, under fixed names.
                for (int i = 0; i < 3; i++) { z.putNextEntry(new ZipEntry(nombres[i])); z.write(datos[i]); }
            }
            return out.toByteArray();
        }

        /**
         * Feeds every chunk received so far to a fresh Juntador on each call and keeps the last
         * non-null result. Until Juntador yields a whole file, it returns null.
         */
        byte[] juntar() {
            Troceo.Juntador j = new Troceo.Juntador();
            byte[] r = null;
            for (JSONObject t : trozos) { byte[] x = j.meter(t); if (x != null) r = x; }
            return r;
        }

        /**
         * Registration is sent as soon as the socket opens. Exceptions are rethrown unchecked
         * because the callback cannot throw checked ones.
         */
        @Override public void alAbrir() {
            try { ws.enviar(Protocolo.registro(MotorEvidencia.UNICO, seed, sigPk, bh)); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        /**
         * The registered answer only sets the flag. Every other type goes to Protocolo.repartir,
         * with this object as the listener for the dispatched callbacks.
         */
        @Override public void alRecibir(String json) {
            if ("registered".equals(Protocolo.tipoDe(json))) registrado = true;
            else Protocolo.repartir(Protocolo.tipoDe(json), json, this);
        }
        /**
         * Clearing the flag lets a later conectar wait for a fresh registration.
         */
        @Override public void alCerrar(String motivo) { registrado = false; }
        @Override public void sobreRecibido(String de, String id, String sobre) {
            try {
                // The secret key is the part of par after the first 1568 bytes. A chunk payload
                // goes to trozos; anything else is treated as text, and its "t" field is recorded.
                byte[] kemSk = Arrays.copyOfRange(par, 1568, par.length);
                JSONObject o = new JSONObject(new String(sobres.abrir(kemSk, kemPk, appSig, sobre).carga, UTF_8));
                if (Troceo.esTrozo(o)) trozos.add(o); else textos.add(o.getString("t"));
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        /**
         * The ok flag is ignored; the tests only count acknowledged ids.
         */
        @Override public void acuseRecibo(String id, boolean ok) { acuses.add(id); }
    }
}
