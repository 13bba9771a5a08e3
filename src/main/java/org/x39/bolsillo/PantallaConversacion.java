/*
 * Shows one conversation, fixed to a contact's fingerprint and name. `vista` builds a header with
 * the back button and chat status, a list of message bubbles, a text field and buttons to attach
 * evidence or send. `cambio` reloads the conversation in the background whenever the change
 * concerns this contact, or any contact when null, and `llenar` redraws every bubble. Sending
 * hands the text to `a.chat.escribir` and clears the field without redrawing; new bubbles appear
 * only through `cambio`. `adjuntar` lets the user pick a sealed evidence to send as a capsule, and
 * `compartir` exports a received capsule as a ZIP file.
 */
package org.x39.bolsillo;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.belverix.evidencia.R;

/** Una conversación: burbujas con su estado, escribir y mandar una evidencia. */
final class PantallaConversacion extends Pantalla {

    /**
     * Fixed for the life of the screen; `huella` is also the filter that `cambio` applies.
     */
    private final String huella, nombre;
    private TextView linea;
    private LinearLayout lista;

    PantallaConversacion(EvidenciaActivity a, String huella, String nombre) {
        super(a);
        this.huella = huella;
        this.nombre = nombre;
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 16);
        col.setPadding(m, Ui.dp(a, 8), m, m);
        LinearLayout cabecera = Ui.fila(a);
        cabecera.addView(Ui.botonIcono(a, Icono.Tipo.ATRAS, Ui.TEXTO,
                a.getString(R.string.x39_volver), v -> a.refrescar()));
        cabecera.addView(Ui.avatar(a, nombre, 36));
        LinearLayout titulo = Ui.columna(a);
        titulo.addView(Ui.texto(a, a.getString(R.string.x39_escribir_a, nombre), 17,
                Ui.TEXTO, true));
        linea = Ui.texto(a, "", 12, Ui.SUAVE, false);
        titulo.addView(linea);
        cabecera.addView(titulo, Ui.margen(a, -2, -2, 10, 0, 0, 0));
        col.addView(cabecera);

        lista = Ui.columna(a);
        col.addView(lista, Ui.margen(a, -1, -2, 0, 8, 0, 8));

        EditText texto = Ui.campo(a, a.getString(R.string.x39_hint_mensaje), 1, true);
        col.addView(texto, Ui.lp(-1, -2));
        LinearLayout botones = Ui.fila(a);
        botones.addView(Ui.boton(a, a.getString(R.string.x39_adjuntar_titulo), false,
                v -> adjuntar()), Ui.peso(1));
        botones.addView(new View(a), Ui.lp(Ui.dp(a, 10), 1));
        botones.addView(Ui.boton(a, a.getString(R.string.x39_enviar), true, v -> {
            // Text that is empty after trimming is ignored, and the field is cleared only after
            // the text has been handed over.
            String t = texto.getText().toString().trim();
            if (t.isEmpty()) return;
            a.chat.escribir(huella, t);
            texto.setText("");
        }), Ui.peso(1));
        col.addView(botones, Ui.margen(a, -1, -2, 0, 8, 0, 0));
        // The initial load passes this screen's own fingerprint, so it passes the filter in
        // `cambio`.
        cambio(huella);
        return col;
    }

    @Override void cambio(String huellaContacto) {
        linea.setText(PantallaChat.linea(a));
        // The status line always updates, but the list reloads only for null, meaning any contact,
        // or for this contact's fingerprint.
        if (huellaContacto != null && !huellaContacto.equals(huella)) return;
        a.enFondo(0, () -> a.chat.conversacion(huella), this::llenar);
    }

    private void llenar(List<ChatEvidencia.Msg> conv) {
        lista.removeAllViews();
        if (conv.isEmpty()) {
            lista.addView(Ui.texto(a, a.getString(R.string.x39_sin_mensajes_todavia), 14,
                    Ui.SUAVE, false));
        }
        for (ChatEvidencia.Msg msg : conv) {
            LinearLayout b = Ui.columna(a);
            b.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            b.setBackground(Ui.redondeado(a, msg.mio ? Ui.BURBUJA_SALIENTE
                    : Ui.BURBUJA_ENTRANTE, 14));
            b.addView(Ui.texto(a, msg.texto, 15, Ui.TEXTO, false));
            // Only incoming messages that carry a check get the verification text and the share
            // line; the whole bubble then becomes tappable.
            if (!msg.mio && msg.tieneComprobacion()) {
                b.addView(Ui.texto(a, ChatEvidencia.textoComprobacion(a, msg), 13,
                        Ui.TEXTO_2, false), Ui.margen(a, -2, -2, 0, 6, 0, 0));
                b.addView(Ui.texto(a, a.getString(R.string.x39_compartir_capsula_de, msg.nombre),
                        13, Ui.TEXTO, true), Ui.margen(a, -2, -2, 0, 6, 0, 0));
                b.setOnClickListener(v -> compartir(msg));
                Ui.clicable(b);
            }
            // The timestamp is multiplied by 1000 before formatting, so `ts` is held in seconds.
            String pie = Ui.hora(msg.ts * 1000);
            // The state is shown for own messages and for incoming ones still being received.
            if (msg.mio || "recibiendo".equals(msg.estado)) pie += " · " + a.getString(pie(msg.estado));
            String trozos = a.chat.progreso(msg.id);
            // The chunk progress is appended only when `a.chat.progreso` returns something for
            // this message.
            if (trozos != null) pie += " · " + a.getString(R.string.x39_chat_trozos, trozos);
            b.addView(Ui.texto(a, pie, 11, Ui.SUAVE, false));
            // A 48 dp margin on the opposite side, with gravity to the end or start, puts own
            // bubbles on one side and incoming ones on the other.
            LinearLayout.LayoutParams lp = Ui.margen(a, -2, -2, msg.mio ? 48 : 0, 0,
                    msg.mio ? 0 : 48, 8);
            lp.gravity = msg.mio ? Gravity.END : Gravity.START;
            lista.addView(b, lp);
        }
    }

    private static int pie(String estado) {
        // `String.valueOf` turns null into "null", so a missing state reaches the default label
        // instead of throwing in the switch.
        switch (String.valueOf(estado)) {
            case "enviado": return R.string.x39_pie_enviado;
            case "entregado": return R.string.x39_pie_entregado;
            case "esperando ancla": return R.string.x39_pie_esperando_ancla;
            case "demasiado grande": return R.string.x39_pie_demasiado_grande;
            case "la evidencia ya no está": return R.string.x39_pie_evidencia_no_esta;
            case "recibiendo": return R.string.x39_pie_recibiendo;
            default: return R.string.x39_pie_pendiente;
        }
    }

    /** Elige una evidencia mía y, confirmado, la manda como cápsula. */
    private void adjuntar() {
        // The evidence list is loaded off the UI thread; with none stored, a notice appears
        // instead of the dialog.
        a.enFondo(0, a.evidencias::todas, fichas -> {
            if (fichas.isEmpty()) {
                a.aviso(a.getString(R.string.x39_sin_evidencias_guardadas));
                return;
            }
            String[] titulos = new String[fichas.size()];
            for (int i = 0; i < titulos.length; i++) {
                titulos[i] = PantallaEvidencias.titulo(a, fichas.get(i)) + " · "
                        + Ui.hora(fichas.get(i).creada);
            }
            new AlertDialog.Builder(a, R.style.Tema_Evidencia_Dialogo)
                    .setTitle(R.string.x39_que_evidencia_mandas)
                    .setItems(titulos, (d, i) -> {
                        Evidencias.Ficha f = fichas.get(i);
                        // An evidence with no name gets its id plus ".mp4" if it is a video and
                        // ".jpg" otherwise.
                        String archivo = !f.nombre.isEmpty() ? f.nombre
                                : f.id + (f.esVideo() ? ".mp4" : ".jpg");
                        a.confirmar(a.getString(R.string.x39_capsula_titulo),
                                a.getString(f.esFoto() ? R.string.x39_capsula_confirmar_foto
                                        : R.string.x39_capsula_confirmar_archivo, nombre, archivo),
                                a.getString(R.string.x39_enviar),
                                () -> a.chat.adjuntar(huella, f, archivo));
                    })
                    .show();
        });
    }

    /** La cápsula recibida, en claro, a la carpeta compartida y a otra app. */
    private void compartir(ChatEvidencia.Msg msg) {
        a.enFondo(0, () -> {
            // Only lowercase hex characters of the id are kept for the file name; for example,
            // "AB-12cd" becomes "capsula-12cd.zip".
            File f = new File(ProveedorRecibos.carpeta(a),
                    "capsula-" + msg.id.replaceAll("[^0-9a-f]", "") + ".zip");
            // The capsule bytes are written over any file with the same name.
            Files.write(f.toPath(), a.chat.capsulaRecibida(msg.id));
            return f;
        }, f -> a.compartir(f, "application/zip"));
    }
}
