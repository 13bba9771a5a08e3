package org.x39.bolsillo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Anclaje en segundo plano con JobScheduler. La red la exige el sistema,
 * no este código. Dos ritmos: un trabajo inmediato con reintentos y uno
 * periódico cada hora.
 */
public class ColaAnclaje extends JobService {

    static final String PREFS = "evidencia";
    static final String PREF_AUTO = "anclar_auto";
    static final String PREF_SOLO_WIFI = "solo_wifi";
    static final String PREF_AISLADO = "modo_aislado";
    /**
     * Both ids are fixed, so each call to programar replaces the existing job rather than adding a
     * new one.
     */
    private static final int JOB_AHORA = 3901;
    private static final int JOB_PERIODICO = 3902;

    /** Calendarios que tienen que aceptar el compromiso para darlo por enviado. */
    private static final int MIN_CALENDARIOS = 2;

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Con el modo aislado activo no se pide red a los calendarios. */
    static boolean aislado(Context c) {
        return prefs(c).getBoolean(PREF_AISLADO, false);
    }

    static void programar(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        if (js == null) return;
        SharedPreferences prefs = prefs(context);
        // Isolated mode, or automatic anchoring turned off, cancels both jobs. Anchoring defaults
        // to on.
        boolean off = prefs.getBoolean(PREF_AISLADO, false) || !prefs.getBoolean(PREF_AUTO, true);
        if (off) {
            js.cancel(JOB_AHORA);
            js.cancel(JOB_PERIODICO);
            return;
        }
        // "Only Wi-Fi" maps to an unmetered network, and the constraint applies to both jobs.
        int red = prefs.getBoolean(PREF_SOLO_WIFI, false)
                ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
        ComponentName cn = new ComponentName(context, ColaAnclaje.class);
        js.schedule(new JobInfo.Builder(JOB_AHORA, cn)
                .setRequiredNetworkType(red)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
        js.schedule(new JobInfo.Builder(JOB_PERIODICO, cn)
                .setRequiredNetworkType(red)
                .setPeriodic(60 * 60_000)
                .setPersisted(false)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // El trabajo puede dispararse estando el modo aislado encendido.
        if (aislado(this)) return false;
        // The network work runs on its own thread. Returning true tells the system the job is
        // still running until jobFinished is called.
        new Thread(() -> {
            boolean reintentar = true;
            try {
                // Con "solo por Tor" y Orbot sin arrancar no se sale a la red:
                // se le pide que arranque y se pospone.
                if (Orbot.soloTor(this) && !Orbot.listo(this)) {
                    Orbot.pedirArranque(this);
                } else {
                    reintentar = trabajar(this);
                }
            } catch (Exception e) {
                reintentar = true;
            } catch (Throwable t) {
                reintentar = false;
                throw t;
            } finally {
                // Solo el trabajo inmediato se reprograma; el periódico vuelve solo.
                jobFinished(params, reintentar && params.getJobId() == JOB_AHORA);
            }
        }, "x39-anclaje").start();
        return true;
    }

    /**
     * @return true si quedó algo sin enviar a los calendarios o Orbot no
     *         está listo; false si no queda nada por enviar o con el modo
     *         aislado activo.
     */
    static boolean trabajar(Context context) throws Exception {
        Evidencias store = new Evidencias(context);
        boolean falta = false;
        for (Evidencias.Ficha f : store.todas()) {
            // Isolated mode is checked again for each entry, so switching it on stops the queue
            // part-way through.
            if (aislado(context)) return false;
            // Si Orbot se cae en mitad de la cola, se deja para otro intento.
            if (Orbot.soloTor(context) && !Orbot.listo(context)) {
                return true;
            }
            // Entries move from pending to calendar to bitcoin. Entries in any other state are
            // skipped.
            if ("pending".equals(f.otsEstado)) {
                if (!enviar(context, store, f)) falta = true;
            } else if ("calendar".equals(f.otsEstado)) {
                actualizar(context, store, f);
            }
        }
        return falta;
    }

    // Envía el compromiso a los calendarios; solo cuenta como enviado si
    // responden al menos MIN_CALENDARIOS.
    private static boolean enviar(Context context, Evidencias store, Evidencias.Ficha f)
            throws Exception {
        byte[] sha = Evidencias.deHex(f.sha256);
        byte[] nonce = Evidencias.deHex(f.nonce);
        byte[] compromiso = Evidencias.deHex(f.compromiso);
        byte[] ots = null;
        int vivos = 0;
        // Every calendar is tried, and each 200 response is merged into the same proof. A calendar
        // that fails is simply not counted.
        for (String url : RedX39.CALENDARIOS) {
            try {
                RedX39.Respuesta r = RedX39.post(context, url + "/digest", compromiso);
                if (r.codigo == 200) {
                    ots = X39Core.otsIncorporate(ots, sha, nonce, compromiso, r.cuerpo);
                    vivos++;
                }
            } catch (Exception ignored) {}
        }
        // With fewer than two acceptances nothing is saved and the entry stays pending. Any
        // partial proof is dropped, and all calendars are asked again next time.
        if (vivos < MIN_CALENDARIOS) return false;
        store.guardarOts(f, ots);
        f.otsEstado = "calendar";
        store.actualizar(f);
        return true;
    }

    private static void actualizar(Context context, Evidencias store, Evidencias.Ficha f)
            throws Exception {
        byte[] ots = store.ots(f);
        // If the proof file is missing, the entry goes back to pending so it can be submitted
        // again.
        if (ots == null) { f.otsEstado = "pending"; store.actualizar(f); return; }
        List<String[]> pendientes = new ArrayList<>();
        // Each usable line holds "calendar-url commitment-hex". Lines that do not split into
        // exactly two parts are ignored.
        for (String linea : X39Core.otsPending(ots).split("\n")) {
            String[] par = linea.trim().split(" ");
            if (par.length == 2) pendientes.add(par);
        }
        boolean alguno = false;
        for (String[] par : pendientes) {
            try {
                RedX39.Respuesta r = RedX39.get(context,
                        par[0] + "/timestamp/" + par[1]);
                if (r.codigo != 200) continue;
                ots = X39Core.otsIncorporate(ots, null, null,
                        Evidencias.deHex(par[1]), r.cuerpo);
                alguno = true;
            } catch (Exception ignored) {}
        }
        // Sin ninguna respuesta nueva no hay nada que guardar.
        if (!alguno) return;
        store.guardarOts(f, ots);
        String bloques = X39Core.otsBlocks(ots);
        if (!bloques.isEmpty()) {
            f.otsEstado = "bitcoin";
            // Only the first block in the comma-separated list is kept.
            f.bloque = Long.parseLong(bloques.split(",")[0]);
            store.actualizar(f);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // que el sistema lo reprograme
    }
}
