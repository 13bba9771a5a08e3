/*
 * Builds the chat list: a title, a status line for the chat connection and one row per contact
 * with its latest message. `vista` must run first, because `cambio` and `llenar` write into the
 * `linea` and `lista` views it creates. `cambio` sets the status line at once, then gathers every
 * contact's last message in `a.enFondo` and passes the rows to `llenar`. `llenar` rebuilds the
 * list from scratch, and tapping a row opens that contact's conversation.
 */
package org.x39.bolsillo;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.belverix.evidencia.R;

/** Las conversaciones, una por contacto, con el estado de la línea arriba. */
final class PantallaChat extends Pantalla {

    /**
     * Both views are null until `vista` runs, and `cambio` and `llenar` both rely on them.
     */
    private TextView linea;
    private LinearLayout lista;

    PantallaChat(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 20);
        col.setPadding(m, m, m, m);
        col.addView(Ui.texto(a, a.getString(R.string.x39_mensajes), 26, Ui.TEXTO, true));
        linea = Ui.texto(a, "", 13, Ui.SUAVE, false);
        col.addView(linea, Ui.margen(a, -1, -2, 0, 0, 0, 12));
        lista = Ui.columna(a);
        col.addView(lista);
        // The first load goes through the same path as later changes, and the argument is not used
        // here.
        cambio(null);
        return col;
    }

    /** El estado de la línea del chat en palabras. */
    static String linea(EvidenciaActivity a) {
        // Isolation mode wins over the chat state, so the line reads "connecting" only when the
        // device is not isolated and the chat is not online.
        return a.getString(ColaAnclaje.aislado(a) ? R.string.x39_estado_aislado_activo
                : a.chat.enLinea() ? R.string.x39_chat_en_linea : R.string.x39_chat_conectando);
    }

    /**
     * The contact fingerprint is ignored here: any change reloads every row, unlike the
     * single-conversation screen, which filters on it.
     */
    @Override void cambio(String huellaContacto) {
        linea.setText(linea(a));
        a.enFondo(0, () -> {
            JSONArray cs = a.chat.contactos();
            List<Object[]> filas = new ArrayList<>();
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                List<ChatEvidencia.Msg> conv = a.chat.conversacion(c.optString("huella"));
                // Each row is a two-slot array holding the contact JSON and its last message, or
                // null when the conversation is empty, so `llenar` can skip the preview line.
                filas.add(new Object[]{c, conv.isEmpty() ? null : conv.get(conv.size() - 1)});
            }
            return filas;
        }, this::llenar);
    }

    private void llenar(List<Object[]> filas) {
        lista.removeAllViews();
        // With no contacts only this notice is added, because the loop below has nothing to add.
        if (filas.isEmpty()) {
            lista.addView(Ui.texto(a, a.getString(R.string.x39_sin_conversaciones), 14,
                    Ui.SUAVE, false));
        }
        for (Object[] f : filas) {
            JSONObject c = (JSONObject) f[0];
            ChatEvidencia.Msg ultimo = (ChatEvidencia.Msg) f[1];
            String nombre = c.optString("nombre"), huella = c.optString("huella");
            LinearLayout fila = Ui.fila(a);
            fila.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
            fila.setBackground(Ui.redondeado(a, Ui.SUPERFICIE, 14));
            fila.addView(Ui.avatar(a, nombre, 40));
            LinearLayout textos = Ui.columna(a);
            textos.addView(Ui.texto(a, nombre, 15, Ui.TEXTO, true));
            if (ultimo != null) {
                // Own messages are wrapped in a formatted string that takes the text as its
                // argument, and incoming ones are shown as they are, both cut to one line.
                TextView t = Ui.texto(a, ultimo.mio ? a.getString(R.string.x39_chat_ultimo_mio,
                        ultimo.texto) : ultimo.texto, 13, Ui.SUAVE, false);
                t.setMaxLines(1);
                textos.addView(t);
            }
            fila.addView(textos, Ui.margen(a, -2, -2, 12, 0, 0, 0));
            // Each listener keeps its own row's fingerprint and name, so a tap opens the contact
            // that was drawn.
            fila.setOnClickListener(v -> a.abrir(new PantallaConversacion(a, huella, nombre)));
            Ui.clicable(fila);
            lista.addView(fila, Ui.margen(a, -1, -2, 0, 0, 0, 8));
        }
    }
}
