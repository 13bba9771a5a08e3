/*
 * Robolectric tests of the first run and the evidence screens, done the way a person would. They
 * cover creating the identity, sealing a file picked through ProveedorRecibos, the list and the
 * detail card, and the limits of that content provider. Tests either go through the UI with Prueba
 * or call a.evidencias.sellar directly and then refrescar, reading state back from Boveda and
 * Evidencias.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Identidad, sellado de un archivo, lista, ficha y proveedor desde el arranque, como los haría una persona. */
@RunWith(RobolectricTestRunner.class)
public class EvidenciaActivityTest {

    /**
     * The signing key exists right after creation and has a 2592-byte public key. The 1568-byte
     * encryption public key appears later, so the test polls tieneClaves instead of checking at
     * once.
     */
    @Test public void crearLaIdentidadLaPrimeraVez() throws Exception {
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        Boveda b = new Boveda(a);
        assertTrue(b.tieneFirma());
        assertEquals(2592, b.clavePublicaFirma().length);
        // El chat, al conectar, crea el par de cifrar que le falta.
        Prueba.esperar(b::tieneClaves);
        assertEquals(1568, b.clavePublica().length);
    }

    /**
     * The file is written into ProveedorRecibos.carpeta so the provider can serve it back as the
     * picked document's Uri. The OPEN_DOCUMENT request is answered with that Uri. The saved record
     * must carry the content's SHA-256, a text/plain type and the same stored hash.
     */
    @Test public void sellarUnArchivoElegido() throws Exception {
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        byte[] contenido = "acta del 3 de marzo".getBytes(StandardCharsets.UTF_8);
        File doc = new File(ProveedorRecibos.carpeta(a), "acta.txt");
        Files.write(doc.toPath(), contenido);

        Prueba.tocar(a, "Sellar un archivo");
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        shadowOf(a).receiveResult(pedido, EvidenciaActivity.RESULT_OK,
                new Intent().setData(ProveedorRecibos.uri(a, "acta.txt")));

        String sha = Evidencias.sha256Hex(contenido);
        Prueba.ver(a, sha);
        Prueba.ver(a, "acta.txt");
        Evidencias.Ficha f = a.evidencias.todas().get(0);
        assertEquals(sha, f.sha256);
        assertEquals("text/plain", f.mime);
        assertEquals(sha, a.evidencias.huellaGuardada(f));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Guardado y firmado"));

        // El mismo contenido otra vez no hace otra ficha.
        Prueba.tocar(a, "Volver");
        Prueba.tocar(a, "Sellar un archivo");
        pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pedido, EvidenciaActivity.RESULT_OK,
                new Intent().setData(ProveedorRecibos.uri(a, "acta.txt")));
        // Only this toast tells a repeat from a new seal; the count of one confirms no second
        // record was made.
        Prueba.esperar(() -> "Ese archivo ya estaba sellado: se muestra su ficha."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, a.evidencias.todas().size());
    }

    /**
     * A freshly sealed file shows in the list as waiting for the network. Its card must show the
     * hash, capture time, signing key fingerprint, the 4627-byte ML-DSA-87 signature and the
     * pending-anchor note.
     */
    @Test public void listaYFichaDeUnaEvidencia() throws Exception {
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        Evidencias.Sellado s = a.evidencias.sellar(new ByteArrayInputStream(new byte[]{1, 2, 3}),
                Evidencias.ARCHIVO, "datos.bin", "application/octet-stream", null);
        a.refrescar();
        Prueba.ver(a, "datos.bin");
        Prueba.ver(a, "Espera red");
        Prueba.tocar(a, "datos.bin");
        Prueba.ver(a, s.ficha.sha256);
        Prueba.ver(a, s.ficha.capturada);
        Prueba.ver(a, "Firmada con la clave " + a.evidencias.huellaClave());
        Prueba.ver(a, "ML-DSA-87, 4627 bytes");
        Prueba.ver(a, "cuando haya red");
    }

    /**
     * No identity is created first. The query's first column is the name and the second the size:
     * 2 bytes for "{}". Writing must fail, and a name that decodes to ../shared_prefs must neither
     * open nor return any row.
     */
    @Test public void proveedorSirveSoloLecturaYSoloNombresSimples() throws Exception {
        EvidenciaActivity a = Prueba.arrancar();
        Files.write(new File(ProveedorRecibos.carpeta(a), "recibo.json").toPath(),
                "{}".getBytes(StandardCharsets.UTF_8));
        ContentResolver cr = a.getContentResolver();
        Uri uri = ProveedorRecibos.uri(a, "recibo.json");
        assertEquals("application/json", cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("recibo.json", c.getString(0));
            assertEquals(2, c.getLong(1));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            assertEquals("{}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertFails(() -> cr.openOutputStream(uri));
        Uri fuera = Uri.parse("content://org.belverix.evidencia.recibos/..%2Fshared_prefs");
        assertFails(() -> cr.openInputStream(fuera));
        try (Cursor c = cr.query(fuera, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    /**
     * Lets assertFails take lambdas that return a value and throw checked exceptions, as
     * openOutputStream does.
     */
    private interface Accion { Object hacer() throws Exception; }

    /**
     * Passes if the action throws any Exception; returning normally fails with "debía fallar". An
     * Error thrown by the action is not caught and propagates.
     */
    private static void assertFails(Accion accion) {
        try {
            accion.hacer();
        } catch (Exception esperada) {
            assertNotNull(esperada);
            return;
        }
        throw new AssertionError("debía fallar");
    }
}
