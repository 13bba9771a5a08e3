/*
 * Robolectric tests that drive EvidenciaActivity the way a user would, through Prueba's helpers:
 * start the app, tap by visible text and wait for text to appear. They cover photo and video
 * capture, the QR scanner's handling of permission and pause/resume, checking a sealed item,
 * sharing a capsule zip or a JSON receipt, export and deletion. Robolectric yields no camera
 * frames and no recorder output, so the tests supply the surface themselves and reach private
 * fields of Camara and the activity by reflection through campo. Each test begins with
 * conIdentidad, and most screen tests then seal one fixed note through ficha.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.TextureView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** La cámara, el escáner y la ficha desde el arranque, como los haría una persona. */
@RunWith(RobolectricTestRunner.class)
public class EvidenciaPantallasTest {

    @Test public void hacerUnaFotoYSellarla() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Camara cam = camara(a);
        Prueba.tocar(a, "Hacer la foto");
        // Robolectric no entrega fotogramas al ImageReader: aquí el móvil entrega el JPEG.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        ((Camara.Resultado) campo(cam, "resultado")).foto(jpeg);
        // The hash on screen must be the SHA-256 of exactly the bytes handed to the capture
        // callback, which ties the sealed record to that capture.
        Prueba.ver(a, Evidencias.sha256Hex(jpeg));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Guardado y firmado a las"));
        // conIdentidad waited for the empty list, so get(0) is the only evidence and must be the
        // photo just taken.
        assertEquals(Evidencias.FOTO, a.evidencias.todas().get(0).tipo);
        // Vista de 320×391: el 4:3 es el aspecto más cercano, aunque su área diste millones.
        assertEquals(new Size(4032, 3024), campo(cam, "tamPreview"));
    }

    @Test public void grabarUnVideoYSellarlo() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Camara cam = camara(a);
        Prueba.tocar(a, "Grabar");
        // ver matches with contains, so any elapsed time from 0:00 to 0:09 satisfies this check.
        Prueba.ver(a, "Grabando · 0:0");
        // MediaRecorder no escribe bajo Robolectric: aquí el móvil deja el vídeo grabado.
        File grabado = (File) campo(cam, "archivoVideo");
        // The bytes must be in the app's chosen recording file before Parar, because the hash
        // checked next is computed from that file's content.
        byte[] mp4 = "ftypisom vídeo de prueba".getBytes(StandardCharsets.UTF_8);
        Files.write(grabado.toPath(), mp4);
        Prueba.tocar(a, "Parar");
        Prueba.ver(a, Evidencias.sha256Hex(mp4));
        assertEquals("Vídeo guardado y firmado.", ShadowToast.getTextOfLatestToast());
        // Once the video is sealed, the temporary recording file must be gone.
        assertFalse(grabado.exists());
        assertEquals(Evidencias.VIDEO, a.evidencias.todas().get(0).tipo);
    }

    @Test public void pararNadaMasEmpezarVuelveALaFoto() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Camara cam = camara(a);
        Prueba.tocar(a, "Grabar");
        Prueba.ver(a, "Grabando · 0:0");
        // Kept so the check below can compare by identity and detect that a new session object
        // replaced this one.
        Object grabacion = campo(cam, "sesion");
        // Sin datos válidos todavía, el MediaRecorder del móvil lanza al parar.
        Field grabadora = Camara.class.getDeclaredField("grabadora");
        grabadora.setAccessible(true);
        // The anonymous subclass throws from stop like a real recorder with no valid data yet, and
        // its message "stop failed" is what the screen must echo.
        grabadora.set(cam, new MediaRecorder() {
            @Override public void stop() { throw new IllegalStateException("stop failed"); }
        });
        Prueba.tocar(a, "Parar");
        Prueba.ver(a, "Grabación no válida: stop failed");
        // The camera must rebuild its session after the failed stop; a different object, not
        // merely a non-null one, proves that it did.
        Prueba.esperar(() -> campo(cam, "sesion") != grabacion);
        Prueba.ver(a, "Grabar");
    }

    @Test public void elEscanerNoInsisteNiPierdeLaCamara() throws Exception {
        ActivityController<EscanerQrActivity> c = Robolectric.buildActivity(EscanerQrActivity.class).setup();
        EscanerQrActivity e = c.get();
        // This is the request the scanner made during setup; it is kept to check later that no
        // second request follows.
        ShadowActivity.PermissionsRequest pedido = shadowOf(e).getLastRequestedPermission();
        e.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        c.pause().resume(); // el diálogo del permiso pausa y reanuda
        // Reference equality shows the resume did not ask again after the denial.
        assertTrue(pedido == shadowOf(e).getLastRequestedPermission());
        // Con permiso, una pausa mientras la cámara se abre no la deja perdida.
        shadowOf(e.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        trasera(e);
        c.pause().resume();
        // The HandlerThread the scanner opens the camera on, used to block it on purpose.
        HandlerThread hilo = (HandlerThread) campo(e, "hiloCamara");
        CountDownLatch suelta = new CountDownLatch(1);
        // This task parks the camera thread on the latch, so opening the camera, which is queued
        // behind it, cannot run until the test releases it.
        new Handler(hilo.getLooper()).post(() -> {
            try { suelta.await(); } catch (InterruptedException x) { throw new AssertionError(x); }
        });
        TextureView tv = (TextureView) campo(e, "vista");
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        // Delivering the surface queues the camera open behind the blocked task; the pause on the
        // next line then lands while the open is still pending.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 320, 470);
        c.pause();
        suelta.countDown();
        // join returns only once the thread has ended, so the pause must have stopped the camera
        // thread; otherwise the test would hang here.
        hilo.join();
        c.resume();
        // After resuming, the scanner must still reach an open session rather than leave the
        // camera lost from the interrupted open.
        Prueba.esperar(() -> campo(e, "sesion") != null);
    }

    @Test public void verificarHuellaFirmaYAncla() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Evidencias.Ficha f = ficha(a);
        // Respuesta de calendario con el bloque 7: 00, etiqueta Bitcoin, varbytes(varuint 7).
        byte[] bitcoin = {0, 5, -120, -106, 13, 115, -41, 25, 1, 1, 7};
        // Builds a .ots from the note's hex-decoded hash, nonce and commitment plus the calendar
        // response, and stores it with the record before verifying.
        a.evidencias.guardarOts(f, X39Core.otsIncorporate(null, Evidencias.deHex(f.sha256),
                Evidencias.deHex(f.nonce), Evidencias.deHex(f.compromiso), bitcoin));
        Prueba.tocar(a, "Verificar ahora");
        Prueba.ver(a, "El archivo guardado da la huella sellada.");
        Prueba.ver(a, "Firma ML-DSA-87 válida.");
        Prueba.ver(a, "Anclada en el bloque 7 de Bitcoin.");
    }

    @Test public void verificarAvisaDeUnArchivoCambiadoEnDisco() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Evidencias.Ficha f = ficha(a);
        File g = new File(new File(a.getFilesDir(), "evidencias"), f.archivo);
        byte[] b = Files.readAllBytes(g.toPath());
        // Flipping one bit of the third-to-last stored byte changes the file's SHA-256, so it no
        // longer matches the sealed hash.
        b[b.length - 3] ^= 1;
        Files.write(g.toPath(), b);
        Prueba.tocar(a, "Verificar ahora");
        Prueba.ver(a, "El archivo guardado está dañado o alterado.");
        // This test saved no .ots, so the anchor line reports that none exists yet.
        Prueba.ver(a, "Sin prueba .ots todavía.");
    }

    @Test public void compartirLaCapsula() throws Exception {
        EvidenciaActivity a = conIdentidad();
        // The apostrophe in the name is there to exercise quoting inside the generated script.
        Evidencias.Ficha f = ficha(a, "l'acta.txt");
        Prueba.tocar(a, "Compartir cápsula");
        Map<String, byte[]> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(leerCompartido(a, "application/zip"))) {
            // readAllBytes reads only up to the end of the current entry, so each entry name maps
            // to its own content.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) zip.put(e.getName(), in.readAllBytes());
        }
        for (String n : new String[]{"VERIFICAR.txt", "recibo.json", "verificar_firma.py"}) {
            assertTrue(n, zip.containsKey(n));
        }
        assertEquals(f.sha256, Evidencias.sha256Hex(zip.get("original/l'acta.txt")));
        assertEquals(f.canonica(), new String(zip.get("firmado.txt"), StandardCharsets.UTF_8));
        // Inside a single-quoted Python literal the apostrophe must be escaped; the expected text
        // is open('original/l\'acta.txt', 'rb').
        assertTrue(new String(zip.get("verificar_firma.py"), StandardCharsets.UTF_8)
                .contains("open('original/l\\'acta.txt', 'rb')"));
    }

    @Test public void capsulaConOriginalQueNoCuadraSeRechaza() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Evidencias.Ficha f = ficha(a);
        // Setting the recorded hash to the SHA-256 of empty input makes it disagree with the
        // stored note.
        f.sha256 = Evidencias.sha256Hex(new byte[0]);
        a.evidencias.actualizar(f);
        Prueba.tocar(a, "Volver");
        // The entry is reopened from the list after the record was changed with actualizar.
        Prueba.tocar(a, "nota.txt");
        Prueba.tocar(a, "Compartir cápsula");
        Prueba.esperar(() -> ("No se pudo preparar la cápsula: el original guardado no da la"
                + " huella sellada").equals(ShadowToast.getTextOfLatestToast()));
        // A refused capsule must leave no zip behind in the receipts folder.
        assertFalse(new File(ProveedorRecibos.carpeta(a), "capsula-" + f.id + ".zip").exists());
    }

    @Test public void compartirElRecibo() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Evidencias.Ficha f = ficha(a);
        Prueba.tocar(a, "Compartir recibo");
        JSONObject r;
        try (InputStream in = leerCompartido(a, "application/json")) {
            r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(f.firma, r.getString("sig"));
        // Flag 0 is Base64 DEFAULT; 2592 bytes is the ML-DSA-87 public key size that X39CoreTest
        // also asserts.
        assertEquals(2592, android.util.Base64.decode(r.getString("signer_pk"), 0).length);
    }

    @Test public void exportarElOriginal() throws Exception {
        EvidenciaActivity a = conIdentidad();
        ficha(a);
        Prueba.tocar(a, "Exportar el archivo");
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.getAction());
        File destino = File.createTempFile("exportado", ".txt");
        // Simulates the document picker returning a file Uri, which the app must write the
        // original into.
        shadowOf(a).receiveResult(pedido, EvidenciaActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(destino)));
        // Waits because the copy may finish after receiveResult returns; it stops once the length
        // reaches the note's.
        Prueba.esperar(() -> destino.length() == NOTA.length);
        assertArrayEquals(NOTA, Files.readAllBytes(destino.toPath()));
    }

    @Test public void borrarUnaEvidencia() throws Exception {
        EvidenciaActivity a = conIdentidad();
        Evidencias.Ficha f = ficha(a);
        Prueba.tocar(a, "Borrar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Prueba.ver(a, "Aún no hay evidencias");
        assertFalse(new File(new File(a.getFilesDir(), "evidencias"), f.archivo).exists());
    }

    // ── ayudas ──

    private static final byte[] NOTA = "nota del 3 de marzo".getBytes(StandardCharsets.UTF_8);

    private static EvidenciaActivity conIdentidad() throws Exception {
        // Fresh app with identity created; waiting for the empty-list text guarantees every test
        // starts with no evidence.
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        return a;
    }

    /** Sella una nota y abre su ficha desde la lista. */
    private static Evidencias.Ficha ficha(EvidenciaActivity a) throws Exception {
        return ficha(a, "nota.txt");
    }

    private static Evidencias.Ficha ficha(EvidenciaActivity a, String nombre) throws Exception {
        // Seals the note straight through the store (type ARCHIVO, text/plain, null last argument)
        // rather than through the UI, and keeps the resulting record.
        Evidencias.Ficha f = a.evidencias.sellar(new ByteArrayInputStream(NOTA),
                Evidencias.ARCHIVO, nombre, "text/plain", null).ficha;
        // The list must be refreshed for the new entry to appear before tapping it; "Verificar
        // ahora" confirms the detail screen is open.
        a.refrescar();
        Prueba.tocar(a, nombre);
        Prueba.ver(a, "Verificar ahora");
        return f;
    }

    /** Lo que la app manda con ACTION_SEND, leído como lo leería la otra app. */
    private static InputStream leerCompartido(EvidenciaActivity a, String tipo) throws Exception {
        Prueba.esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started activity carries the real ACTION_SEND intent inside EXTRA_INTENT, so the
        // type and stream are read from that inner intent.
        Intent envio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tipo, envio.getType());
        // The stream Uri is opened through the app's content resolver, as a receiving app would
        // read it.
        return a.getContentResolver().openInputStream(envio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Una cámara trasera y la pestaña de cámara abierta. La superficie de la vista previa la da
     * aquí la prueba (Robolectric no dibuja TextureView); la app abre la cámara y su sesión.
     */
    private static Camara camara(EvidenciaActivity a) throws Exception {
        trasera(a);
        Prueba.tocar(a, "Hacer una foto");
        // actual is the activity's current screen, which here must be a PantallaCamara after
        // tapping "Hacer una foto".
        Field actual = EvidenciaActivity.class.getDeclaredField("actual");
        actual.setAccessible(true);
        Camara cam = ((PantallaCamara) actual.get(a)).camara;
        TextureView tv = (TextureView) campo(cam, "vista");
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        // The app opens the camera and its session only after this callback; 720×1280 is the size
        // reported for the preview surface.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 720, 1280);
        // The helper returns only once the capture session exists, so tests can tap capture
        // buttons right away.
        Prueba.esperar(() -> campo(cam, "sesion") != null);
        return cam;
    }

    /** La cámara trasera del móvil, con un tamaño 4:3 y uno 16:9. */
    private static void trasera(android.content.Context a) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Two output sizes, one 4:3 and one 16:9, give the app's aspect-ratio choice a real
        // decision.
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(4032, 3024)).addOutputSize(new Size(1280, 720)).build());
        // Registers the characteristics as camera id "0" in the shadow CameraManager.
        shadowOf(a.getSystemService(CameraManager.class)).addCamera("0", c);
    }

    private static Object campo(Object o, String nombre) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses.
            Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become AssertionError, unchecked, so campo can be called inside
            // the BooleanSupplier lambdas passed to esperar.
            throw new AssertionError(e);
        }
    }
}
