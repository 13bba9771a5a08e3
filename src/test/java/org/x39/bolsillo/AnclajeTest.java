/*
 * Tests that run the background anchoring queue ColaAnclaje against the calendar servers started
 * by Sustitutos, and check the per-request log kept by RedX39. Each test seals one text file,
 * calls ColaAnclaje.trabajar directly, then reloads the Ficha by id to read its otsEstado.
 * CalendarioOts.caidos is shared static state that marks calendar hosts as down, so it is cleared
 * after every test.
 */
package org.x39.bolsillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.x39.stubs.CalendarioOts;
import org.x39.stubs.Sustitutos;

/** El anclaje en segundo plano contra los calendarios sustitutos, y su registro. */
@RunWith(RobolectricTestRunner.class)
public class AnclajeTest {

    @After public void calendariosArriba() {
        CalendarioOts.caidos.clear();
    }

    /**
     * Creates the identity before sealing. It then seals texto as a text/plain file named
     * texto.txt and returns its Ficha.
     */
    private static Evidencias.Ficha sellada(EvidenciaActivity a, String texto) throws Exception {
        Prueba.tocar(a, "Crear mi identidad");
        Prueba.ver(a, "Aún no hay evidencias");
        return a.evidencias.sellar(new ByteArrayInputStream(texto.getBytes()),
                Evidencias.ARCHIVO, texto + ".txt", "text/plain", null).ficha;
    }

    @Test public void anclaEnCalendariosYLuegoEnUnBloque() throws Exception {
        Sustitutos.arrancar();
        EvidenciaActivity a = Prueba.arrancar();
        // La app deja programados el trabajo inmediato y el periódico al arrancar.
        assertEquals(2, a.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        Evidencias.Ficha f = sellada(a, "denuncia");

        // In these tests trabajar returns true only while a file stays pending, and false once the
        // file has reached the calendars.
        assertFalse(ColaAnclaje.trabajar(a));
        f = a.evidencias.porId(f.id);
        assertEquals("calendar", f.otsEstado);
        String pendientes = X39Core.otsPending(a.evidencias.ots(f));
        // Every host in RedX39.CALENDARIOS must appear in the .ots proof as a pending entry
        // followed by a space.
        for (String c : RedX39.CALENDARIOS) assertTrue(pendientes.contains(c + " "));

        // After CalendarioOts.bloque, the next run must move the state to bitcoin. It must also
        // record a positive block height and leave no pending entries.
        CalendarioOts.bloque();
        ColaAnclaje.trabajar(a);
        f = a.evidencias.porId(f.id);
        assertEquals("bitcoin", f.otsEstado);
        assertTrue(f.bloque > 0);
        assertEquals("", X39Core.otsPending(a.evidencias.ots(f)).trim());
        a.refrescar();
        Prueba.tocar(a, "denuncia.txt");
        Prueba.ver(a, "antes del bloque " + f.bloque + " de Bitcoin");

        // El registro: una línea por petición, la última primero; lo no permitido ni sale ni se anota.
        List<String> red = RedX39.ultimas(a, 50);
        // The eight lines are the requests made by the two runs above, newest first: the last GET
        // sits at index 0 and the first POST at index 7.
        assertEquals(8, red.size());
        assertTrue(red.get(0).contains("GET ots.btc.catallaxy.com"));
        assertTrue(red.get(7).contains("POST a.pool.opentimestamps.org"));
        // A host outside the allowed list must throw IOException and leave the log at eight lines.
        // Reaching the AssertionError means the request went out.
        try {
            RedX39.get(a, "https://calendario.example/timestamp/00");
            throw new AssertionError("salió a un destino no permitido");
        } catch (IOException esperada) {
            assertEquals(8, RedX39.ultimas(a, 50).size());
        }
    }

    /**
     * With three calendars down, the file stays pending and has no .ots at all. Once two come
     * back, the one still down does not block the others. The state becomes calendar and the proof
     * lists three pending lines.
     */
    @Test public void sinDosCalendariosQuedaPendienteYUnoCaidoNoFrenaAlResto() throws Exception {
        Sustitutos.arrancar();
        EvidenciaActivity a = Prueba.arrancar();
        Evidencias.Ficha f = sellada(a, "testigo");
        CalendarioOts.caidos.add("a.pool.opentimestamps.org");
        CalendarioOts.caidos.add("b.pool.opentimestamps.org");
        CalendarioOts.caidos.add("a.pool.eternitywall.com");
        assertTrue(ColaAnclaje.trabajar(a));
        f = a.evidencias.porId(f.id);
        assertEquals("pending", f.otsEstado);
        assertNull(a.evidencias.ots(f));

        CalendarioOts.caidos.remove("a.pool.opentimestamps.org");
        CalendarioOts.caidos.remove("b.pool.opentimestamps.org");
        assertFalse(ColaAnclaje.trabajar(a));
        f = a.evidencias.porId(f.id);
        assertEquals("calendar", f.otsEstado);
        assertEquals(3, X39Core.otsPending(a.evidencias.ots(f)).split("\n").length);
    }
}
