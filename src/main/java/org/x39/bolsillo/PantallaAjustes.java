/*
 * Settings tab, rebuilt from scratch by each vista call. Each switch writes a boolean into
 * ColaAnclaje.prefs and then reruns whatever depends on it: anchoring scheduling, the background
 * service, the chat connection or the Tor block. Slow reads run through EvidenciaActivity.enFondo
 * and fill their views when the result arrives: Orbot's proxy check, the key's security level, the
 * size check and the network log. Status notices from the activity arrive through cambio with a
 * null fingerprint and redraw only the Tor block.
 */
package org.x39.bolsillo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.belverix.evidencia.R;

/** Ajustes: anclaje, aislado, servicio, Tor, idioma, seguridad de la clave y registro de red. */
final class PantallaAjustes extends Pantalla {

    /** Por estado de Orbot (conectado, apagado, arrancando, desconocido): listo / no disponible. */
    private static final int[][] ESTADOS_TOR = {
            {R.string.x39_tor_estado_conectado_listo, R.string.x39_tor_estado_conectado_no_disponible},
            {R.string.x39_tor_estado_apagado_listo, R.string.x39_tor_estado_apagado_no_disponible},
            {R.string.x39_tor_estado_arrancando_listo, R.string.x39_tor_estado_arrancando_no_disponible},
            {R.string.x39_tor_estado_desconocido_listo, R.string.x39_tor_estado_desconocido_no_disponible},
    };
    /** En el orden de {@link Boveda.Nivel}. */
    private static final int[] NIVELES = {
            R.string.x39_nivel_strongbox, R.string.x39_nivel_tee, R.string.x39_nivel_hardware_seguro,
            R.string.x39_nivel_software, R.string.x39_nivel_desconocido
    };

    /**
     * Container redrawn by estadoTor; it is null until vista has run, so cambio checks it.
     */
    private LinearLayout tor;

    PantallaAjustes(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 20);
        col.setPadding(m, m, m, m);
        col.addView(Ui.texto(a, a.getString(R.string.x39_ajustes), 26, Ui.TEXTO, true));

        // Anchoring switches: after any change ColaAnclaje.programar reschedules with the new
        // values. Automatic anchoring defaults to on and Wi-Fi only to off.
        interruptor(col, R.string.x39_ajuste_auto, R.string.x39_ajuste_auto_desc,
                ColaAnclaje.PREF_AUTO, true, () -> ColaAnclaje.programar(a));
        interruptor(col, R.string.x39_ajuste_wifi, R.string.x39_ajuste_wifi_desc,
                ColaAnclaje.PREF_SOLO_WIFI, false, () -> ColaAnclaje.programar(a));
        // Isolated mode affects three things, so it reschedules anchoring, syncs the service and
        // reconnects the chat. Error code 0 shows a failure with just its reason, and the result
        // is discarded.
        interruptor(col, R.string.x39_modo_aislado, R.string.x39_ajuste_aislado_desc,
                ColaAnclaje.PREF_AISLADO, false, () -> {
                    ColaAnclaje.programar(a);
                    ServicioEvidencia.sincronizar(a);
                    a.enFondo(0, () -> { a.chat.conectar(); return null; }, r -> {});
                });
        interruptor(col, R.string.x39_ajuste_fondo, R.string.x39_ajuste_fondo_desc,
                ServicioEvidencia.PREF_FONDO, true, () -> ServicioEvidencia.sincronizar(a));
        // Besides rescheduling, the Tor block below is redrawn at once so that it appears or
        // disappears with the switch.
        interruptor(col, R.string.x39_anclar_solo_tor, R.string.x39_tor_explicacion,
                Orbot.PREF_SOLO_TOR, false, () -> {
                    ColaAnclaje.programar(a);
                    estadoTor();
                });
        // The container is created here so the Tor status sits just under the switches; estadoTor
        // needs it to be non-null.
        tor = Ui.columna(a);
        col.addView(tor);
        estadoTor();

        LinearLayout idioma = Ui.fila(a);
        idioma.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 14));
        idioma.addView(Ui.texto(a, a.getString(R.string.x39_idioma), 16, Ui.TEXTO, true),
                Ui.peso(1));
        idioma.addView(Ui.texto(a, Idioma.nombreActual(a), 15, Ui.TEXTO_2, false));
        // The whole row is the tap target, which opens the language dialog.
        idioma.setOnClickListener(v -> elegirIdioma());
        Ui.clicable(idioma);
        col.addView(idioma);

        seguridad(col);

        col.addView(Ui.texto(a, a.getString(R.string.x39_registro_red), 18, Ui.TEXTO, true),
                Ui.margen(a, -1, -2, 0, 24, 0, 8));
        LinearLayout registro = Ui.columna(a);
        col.addView(registro);
        // The log fills in later, when the background read ends; 50 is passed through to
        // RedX39.ultimas.
        a.enFondo(0, () -> RedX39.ultimas(a, 50), lineas -> llenarRegistro(registro, lineas));
        return col;
    }

    /** Orbot avisó (o cambió la línea): el estado de Tor se vuelve a leer. */
    @Override void cambio(String huellaContacto) {
        // Notices about a specific contact carry a fingerprint and are ignored here; only status
        // notices (null) refresh Tor.
        if (huellaContacto == null && tor != null) estadoTor();
    }

    /** Un interruptor con su descripción sobre una preferencia de ColaAnclaje.prefs. */
    private void interruptor(LinearLayout col, int titulo, int desc, String clave,
                             boolean porDefecto, Runnable alCambiar) {
        LinearLayout fila = Ui.fila(a);
        fila.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 6));
        LinearLayout textos = Ui.columna(a);
        textos.addView(Ui.texto(a, a.getString(titulo), 16, Ui.TEXTO, true));
        textos.addView(Ui.texto(a, a.getString(desc), 13, Ui.SUAVE, false));
        fila.addView(textos, Ui.peso(1));
        Switch s = new Switch(a);
        // The initial state is set before the listener, so building the view never writes prefs or
        // runs alCambiar.
        s.setChecked(ColaAnclaje.prefs(a).getBoolean(clave, porDefecto));
        s.setOnCheckedChangeListener((b, si) -> {
            // apply updates the in-memory preferences at once, so alCambiar already sees the new
            // value.
            ColaAnclaje.prefs(a).edit().putBoolean(clave, si).apply();
            alCambiar.run();
        });
        fila.addView(s);
        // Tapping the row toggles the switch, which fires the same listener as a direct tap.
        fila.setOnClickListener(v -> s.toggle());
        Ui.clicable(fila);
        col.addView(fila);
    }

    // ── Tor por Orbot ──

    private void estadoTor() {
        // Cleared first so that repeated calls do not stack views.
        tor.removeAllViews();
        // With only-Tor off the block stays empty.
        if (!Orbot.soloTor(a)) return;
        if (!Orbot.instalado(a)) {
            tor.addView(Ui.texto(a, a.getString(R.string.x39_orbot_no_instalado_titulo), 15,
                    Ui.TEXTO, true), Ui.margen(a, -1, -2, 0, 8, 0, 4));
            tor.addView(Ui.texto(a, a.getString(R.string.x39_orbot_no_instalado_texto), 13,
                    Ui.SUAVE, false));
            tor.addView(Ui.boton(a, a.getString(R.string.x39_instalar_orbot_fdroid), false,
                    v -> abrirEnlace(Orbot.F_DROID)), Ui.margen(a, -1, -2, 0, 10, 0, 0));
            tor.addView(Ui.boton(a, a.getString(R.string.x39_guardian_project), false,
                    v -> abrirEnlace(Orbot.GUARDIAN)), Ui.margen(a, -1, -2, 0, 8, 0, 0));
            return;
        }
        TextView estado = Ui.texto(a, "", 14, Ui.TEXTO_2, false);
        tor.addView(estado, Ui.margen(a, -1, -2, 0, 8, 0, 0));
        String e = Orbot.ultimoEstado(a);
        // Any other value, null included, falls to row 3. For example "STARTING" with the proxy
        // not ready shows ESTADOS_TOR[2][1].
        int fila = "ON".equals(e) ? 0 : "OFF".equals(e) ? 1 : "STARTING".equals(e) ? 2 : 3;
        // listo prueba el proxy (hasta 1,5 s): fuera del hilo de la vista.
        a.enFondo(0, () -> Orbot.listo(a),
                listo -> estado.setText(ESTADOS_TOR[fila][listo ? 0 : 1]));
        // The notice appears as soon as the request is sent; Orbot's real state arrives later
        // through cambio.
        tor.addView(Ui.boton(a, a.getString(R.string.x39_pedir_arranque_orbot), false, v -> {
            Orbot.pedirArranque(a);
            a.aviso(a.getString(R.string.x39_pedido_orbot));
        }), Ui.margen(a, -1, -2, 0, 8, 0, 0));
    }

    private void abrirEnlace(String url) {
        try {
            // With no app able to open the link, a notice is shown instead.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            a.aviso(a.getString(R.string.x39_sin_navegador));
        }
    }

    // ── idioma ──

    private void elegirIdioma() {
        // The array is cloned so that relabelling entry 0 leaves Idioma.NOMBRES unchanged. The
        // index i is shared with Idioma.ETIQUETAS, so the two arrays must stay in the same order.
        String[] nombres = Idioma.NOMBRES.clone();
        nombres[0] = a.getString(R.string.x39_idioma_sistema);
        new AlertDialog.Builder(a, R.style.Tema_Evidencia_Dialogo)
                .setTitle(R.string.x39_idioma)
                .setItems(nombres, (d, i) -> {
                    Idioma.poner(a, Idioma.ETIQUETAS[i]);
                    // Rebuilds the current tab so that all its texts are read again.
                    a.refrescar();
                })
                .show();
    }

    // ── seguridad de la clave ──

    private void seguridad(LinearLayout col) {
        col.addView(Ui.texto(a, a.getString(R.string.x39_seguridad), 18, Ui.TEXTO, true),
                Ui.margen(a, -1, -2, 0, 24, 0, 4));
        col.addView(Ui.texto(a, a.getString(R.string.x39_seguridad_subtitulo), 13, Ui.SUAVE,
                false));
        TextView nivel = Ui.texto(a, "", 15, Ui.TEXTO_2, false);
        col.addView(nivel, Ui.margen(a, -1, -2, 0, 8, 0, 8));
        // The ordinal indexes NIVELES directly, so adding or reordering Boveda.Nivel values
        // requires the same change to NIVELES.
        a.enFondo(0, a.evidencias::nivel, n -> nivel.setText(NIVELES[n.ordinal()]));
        TextView resultado = Ui.texto(a, "", 14, Ui.TEXTO_2, false);
        // comprobarTamanos returns the key size in t[0] and the signature size in t[1]; failures
        // are shown wrapped in x39_tamanos_error.
        col.addView(Ui.boton(a, a.getString(R.string.x39_comprobar_tamanos_titulo), false,
                v -> a.enFondo(R.string.x39_tamanos_error, a.evidencias::comprobarTamanos,
                        t -> resultado.setText(tamanos(t[0], t[1])))));
        col.addView(resultado, Ui.margen(a, -1, -2, 0, 8, 0, 0));
    }

    /**
     * Three lines: key, signature, verdict. For example, a correct key with a wrong signature
     * gives the key-ok line, the signature line showing both sizes, and then x39_tamanos_no_mldsa.
     */
    private String tamanos(int clave, int firma) {
        boolean claveOk = clave == Evidencias.PK_ESPERADA;
        boolean firmaOk = firma == Evidencias.FIRMA_ESPERADA;
        return (claveOk ? a.getString(R.string.x39_tamanos_clave_ok, clave)
                : a.getString(R.string.x39_tamanos_clave_mal, clave, Evidencias.PK_ESPERADA))
                + "\n" + (firmaOk ? a.getString(R.string.x39_tamanos_firma_ok, firma)
                : a.getString(R.string.x39_tamanos_firma_mal, firma, Evidencias.FIRMA_ESPERADA))
                + "\n" + a.getString(claveOk && firmaOk ? R.string.x39_tamanos_es_mldsa
                : R.string.x39_tamanos_no_mldsa);
    }

    // ── registro de red ──

    private void llenarRegistro(LinearLayout registro, List<String> lineas) {
        // With an empty list only the placeholder is added, because the loop below adds nothing.
        if (lineas.isEmpty()) {
            registro.addView(Ui.texto(a, a.getString(R.string.x39_red_sin_conexiones), 13,
                    Ui.SUAVE, false));
        }
        for (String l : lineas) {
            registro.addView(Ui.mono(a, l, 11, Ui.TEXTO_2), Ui.margen(a, -1, -2, 0, 0, 0, 4));
        }
    }
}
