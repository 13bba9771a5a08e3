/*
 * Robolectric tests that drive the settings tab through its visible labels. Each test starts the
 * app, creates the identity and opens settings through the shared ajustes helper. It then checks
 * what one toggle or button changes: scheduled jobs, the running service, the Orbot proxy path,
 * the stored language or the key-size check. Prueba supplies the taps, the on-screen text checks
 * and the polling used throughout.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.x39.stubs.ProxyOrbot;
import org.x39.stubs.Sustitutos;

/** La pestaña de ajustes, como la usaría una persona. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    /**
     * Reaches settings the way a first-time user would. Seeing the empty-evidence text confirms
     * the identity exists before Ajustes is tapped. Seeing the isolated-mode label confirms the
     * tab is drawn before any test touches it.
     */
    private static EvidenciaActivity ajustes() throws Exception {
        EvidenciaActivity a = Prueba.arrancar();
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        Prueba.tocar(a, "Ajustes");
        Prueba.ver(a, "Modo aislado");
        return a;
    }

    /**
     * Two jobs are pending right after start. Isolated mode must cancel both and stop
     * ServicioEvidencia, and turning it off must schedule both again. Turning off automatic
     * anchoring empties the queue once more.
     */
    @Test public void aisladoYAutoCancelanElAnclaje() throws Exception {
        EvidenciaActivity a = ajustes();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals(2, js.getAllPendingJobs().size());
        Prueba.tocar(a, "Modo aislado");
        assertTrue(js.getAllPendingJobs().isEmpty());
        // getNextStoppedService returns the stop request recorded by the shadow application, so
        // this proves the toggle itself stopped the service.
        Intent parado = shadowOf(a.getApplication()).getNextStoppedService();
        assertEquals(ServicioEvidencia.class.getName(), parado.getComponent().getClassName());

        Prueba.tocar(a, "Modo aislado");
        assertEquals(2, js.getAllPendingJobs().size());
        Prueba.tocar(a, "Anclar automáticamente");
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    /**
     * The status text moves through three states: no Orbot package, then the package installed
     * plus an ON status broadcast, then an OFF broadcast. Anchoring must follow each state.
     */
    @Test public void anclarSoloPorTor() throws Exception {
        Sustitutos.arrancar();
        ProxyOrbot.arrancar();
        EvidenciaActivity a = ajustes();
        Prueba.tocar(a, "Anclar solo por Tor");
        Prueba.ver(a, "Orbot no está instalado");
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = Orbot.PAQUETE;
        // Installing a PackageInfo with Orbot.PAQUETE through the shadow package manager lets the
        // app see Orbot; the ON broadcast then marks it ready.
        shadowOf(a.getPackageManager()).installPackage(orbot);
        a.sendBroadcast(new Intent(Orbot.ACCION_STATUS).putExtra(Orbot.EXTRA_STATUS, "ON"));
        Prueba.ver(a, "Listo para anclar por Tor");

        // One sealed file gives ColaAnclaje.trabajar something to anchor. refrescar redraws the
        // screen so the proxy address used shows up, and ProxyOrbot.tunelados records the
        // host:port tunnelled through it.
        a.evidencias.sellar(new ByteArrayInputStream(new byte[]{1, 2, 3}),
                Evidencias.ARCHIVO, "datos.bin", "application/octet-stream", null);
        ColaAnclaje.trabajar(a);
        a.refrescar();
        Prueba.ver(a, "vía 127.0.0.1:8118");
        assertTrue(ProxyOrbot.tunelados.contains("a.pool.opentimestamps.org:443"));

        // Un OFF reciente: el trabajo no sale a la red, pide a Orbot que arranque y se repite.
        a.sendBroadcast(new Intent(Orbot.ACCION_STATUS).putExtra(Orbot.EXTRA_STATUS, "OFF"));
        Prueba.ver(a, "Orbot está apagado: el anclaje espera");
        // The log size is taken before the job runs, so the later equality proves the OFF job made
        // no network request.
        int lineas = RedX39.ultimas(a, 50).size();
        // onStartJob returning true means the work goes on off the main thread. The test polls
        // until the shadow reports the job finished, then checks that a reschedule was asked for.
        ColaAnclaje trabajo = Robolectric.setupService(ColaAnclaje.class);
        assertTrue(trabajo.onStartJob(new JobParameters(null, null, 3901, null, null, null, 0,
                false, false, false, null, null, null)));
        Prueba.esperar(() -> shadowOf(trabajo).getIsJobFinished());
        assertTrue(shadowOf(trabajo).getIsRescheduleNeeded());
        assertEquals(lineas, RedX39.ultimas(a, 50).size());
        // The START request must be an explicit broadcast to the Orbot package, matched on both
        // action and package.
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Orbot.ACCION_START.equals(i.getAction()) && Orbot.PAQUETE.equals(i.getPackage())));
        // Stops the proxy started at the top of this test.
        ProxyOrbot.parar();
    }

    /**
     * Choosing item 2 in the language dialog must show English and store the code "en", read back
     * through Idioma.actual.
     */
    @Test public void elIdiomaElegidoSeGuarda() throws Exception {
        EvidenciaActivity a = ajustes();
        Prueba.ver(a, "El del sistema");
        Prueba.tocar(a, "Idioma");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2);
        Prueba.ver(a, "English");
        assertEquals("en", Idioma.actual(a));
        // El sistema aplica el idioma de la app: la primera pantalla sale traducida.
        RuntimeEnvironment.setQualifiers("+en");
        Prueba.ver(Robolectric.setupActivity(EvidenciaActivity.class), "Evidence\nCamera\nMessages");
        RuntimeEnvironment.setQualifiers("+ar");
        Prueba.ver(Robolectric.setupActivity(EvidenciaActivity.class), "الأدلة\nالكاميرا\nالرسائل");
    }

    /**
     * The storage-location line is checked first, as it reads before the button is used. After the
     * check, the public key and signature must be 2592 and 4627 bytes, the ML-DSA-87 sizes the
     * screen names. No "se esperaban" mismatch text may appear.
     */
    @Test public void tamanosDeMlDsa87() throws Exception {
        EvidenciaActivity a = ajustes();
        Prueba.ver(a, "No se pudo saber dónde se guarda la clave");
        Prueba.tocar(a, "Comprobar tamaños");
        Prueba.ver(a, "Clave pública: 2592 bytes ✓");
        Prueba.ver(a, "Firma: 4627 bytes ✓");
        Prueba.ver(a, "Son los tamaños de ML-DSA-87");
        assertFalse(Prueba.pantalla(a).contains("se esperaban"));
    }
}
