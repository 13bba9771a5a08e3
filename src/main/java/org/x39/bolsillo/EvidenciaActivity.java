package org.x39.bolsillo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.belverix.evidencia.R;

/**
 * La pantalla de entrada: crea la identidad si falta y reparte la app en
 * pestañas (evidencias, cámara, mensajes, contactos, ajustes).
 */
public final class EvidenciaActivity extends Activity implements ChatEvidencia.Oyente {

    Evidencias evidencias;
    ChatEvidencia chat;

    /** Un hilo para lo lento (sellar, firmar, red): la vista no espera. */
    private final ExecutorService fondo = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "x39-evidencia"));
    /** Lo que espera el resultado de otra actividad o de un permiso, por código. */
    private final Map<Integer, Consumer<Intent>> esperando = new HashMap<>();
    private int siguienteCodigo = 1;

    private BroadcastReceiver estadoOrbot;
    private FrameLayout contenido;
    private LinearLayout barra;
    private Pantalla actual;
    private int pestana;

    private static final Icono.Tipo[] ICONOS = {
            Icono.Tipo.INICIO, Icono.Tipo.CAMARA, Icono.Tipo.CHAT, Icono.Tipo.CONTACTOS,
            Icono.Tipo.AJUSTES
    };
    private static final int[] NOMBRES = {
            R.string.x39_evidencias, R.string.x39_camara, R.string.x39_mensajes,
            R.string.x39_contactos, R.string.x39_ajustes
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Idioma.envolver(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Sin capturas: aquí se ven evidencias e identidades.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        evidencias = new Evidencias(this);
        chat = ChatEvidencia.de(this);
        estadoOrbot = Orbot.receptor(() -> estado(chat.enLinea()));
        Orbot.registrar(this, estadoOrbot);
        ColaAnclaje.programar(this);
        ServicioEvidencia.sincronizar(this);

        LinearLayout raiz = Ui.columna(this);
        raiz.setBackgroundColor(Ui.FONDO);
        raiz.setFitsSystemWindows(true);
        contenido = new FrameLayout(this);
        raiz.addView(contenido, new LinearLayout.LayoutParams(-1, 0, 1f));
        barra = Ui.fila(this);
        barra.setBackgroundColor(Ui.SUPERFICIE);
        raiz.addView(barra, Ui.lp(-1, -2));
        setContentView(raiz);

        if (evidencias.tieneIdentidad()) {
            arrancarChat();
            pestana(0);
        } else {
            presentacion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        chat.oyente(this);
        if (actual != null) actual.alVolver();
    }

    @Override
    protected void onPause() {
        chat.oyente(null);
        if (actual != null) actual.alSalir();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(estadoOrbot);
        fondo.shutdown();
        super.onDestroy();
    }

    // ── primera vez: la identidad ──

    private void presentacion() {
        barra.setVisibility(View.GONE);
        LinearLayout col = Ui.columna(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 24));
        col.addView(Ui.marca(this));
        TextView intro = Ui.texto(this, getString(R.string.x39_identidad_intro), 15,
                Ui.TEXTO_2, false);
        col.addView(intro, Ui.margen(this, -1, -2, 0, 24, 0, 24));
        TextView estado = Ui.texto(this, "", 14, Ui.SUAVE, false);
        TextView crear = Ui.boton(this, getString(R.string.x39_crear_identidad), true, null);
        crear.setOnClickListener(v -> {
            crear.setEnabled(false);
            estado.setText(R.string.x39_creando_clave);
            fondo.execute(() -> {
                try {
                    evidencias.crearIdentidad();
                    runOnUiThread(() -> {
                        barra.setVisibility(View.VISIBLE);
                        arrancarChat();
                        pestana(0);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        crear.setEnabled(true);
                        estado.setText(getString(R.string.x39_error_crear_identidad,
                                FalloVisible.motivo(this, e)));
                    });
                }
            });
        });
        col.addView(crear, Ui.lp(-1, -2));
        col.addView(estado, Ui.margen(this, -1, -2, 0, 16, 0, 0));
        contenido.removeAllViews();
        contenido.addView(col);
    }

    /** Con la firma hecha: el chat crea su par de cifrar y sale a la línea. */
    private void arrancarChat() {
        fondo.execute(() -> chat.conectar());
    }

    // ── pestañas ──

    void pestana(int i) {
        if (actual != null) actual.alSalir();
        pestana = i;
        switch (i) {
            case 1:  actual = new PantallaCamara(this); break;
            case 2:  actual = new PantallaChat(this); break;
            case 3:  actual = new PantallaContactos(this); break;
            case 4:  actual = new PantallaAjustes(this); break;
            default: actual = new PantallaEvidencias(this);
        }
        barra.removeAllViews();
        for (int k = 0; k < ICONOS.length; k++) {
            int color = k == i ? Ui.TEXTO : Ui.SUAVE;
            LinearLayout b = Ui.columna(this);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            b.addView(Ui.icono(this, ICONOS[k], color, 22));
            b.addView(Ui.texto(this, getString(NOMBRES[k]), 11, color, k == i));
            final int destino = k;
            b.setOnClickListener(v -> pestana(destino));
            Ui.clicable(b);
            barra.addView(b, Ui.peso(1));
        }
        mostrar(actual.vista());
    }

    /** Abre una vista de detalle (una ficha, una conversación) dentro de la pestaña. */
    void abrir(Pantalla p) {
        if (actual != null) actual.alSalir();
        actual = p;
        mostrar(p.vista());
    }

    /** Vuelve a armar la pestaña en curso (tras un cambio, o al volver de una ficha). */
    void refrescar() {
        if (actual != null) pestana(pestana);
    }

    /** Pone una vista en el hueco de contenido; una columna, con desplazamiento si no cabe. */
    void mostrar(View v) {
        contenido.removeAllViews();
        if (v instanceof FrameLayout) {
            contenido.addView(v);
            return;
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(v);
        contenido.addView(sv);
    }

    // ── utilidades de las pantallas ──

    interface Trabajo<T> { T hacer() throws Exception; }

    /**
     * Hace el trabajo en el hilo de fondo y entrega el resultado en el de la
     * vista. Un fallo se muestra con su motivo, dentro de {@code error} si no es 0.
     */
    <T> void enFondo(int error, Trabajo<T> trabajo, Consumer<T> luego) {
        fondo.execute(() -> {
            try {
                T r = trabajo.hacer();
                runOnUiThread(() -> luego.accept(r));
            } catch (Exception e) {
                String motivo = FalloVisible.motivo(this, e);
                runOnUiThread(() -> aviso(error == 0 ? motivo : getString(error, motivo)));
            }
        });
    }

    void aviso(String texto) {
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show();
    }

    /** Abre otra actividad y entrega su resultado (null si se canceló). */
    void pedir(Intent i, Consumer<Intent> alVolver) {
        int codigo = siguienteCodigo++;
        esperando.put(codigo, alVolver);
        try {
            startActivityForResult(i, codigo);
        } catch (android.content.ActivityNotFoundException e) {
            esperando.remove(codigo);
            aviso(getString(R.string.x39_sin_navegador));
        }
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        super.onActivityResult(codigo, resultado, datos);
        Consumer<Intent> c = esperando.remove(codigo);
        if (c != null) c.accept(resultado == RESULT_OK && datos != null ? datos : null);
    }

    /** Pide permisos; {@code siDados} corre solo si se concedieron todos. */
    void permisos(String[] nombres, Runnable siDados, Runnable siNo) {
        boolean faltan = false;
        for (String n : nombres) {
            faltan |= checkSelfPermission(n) != PackageManager.PERMISSION_GRANTED;
        }
        if (!faltan) { siDados.run(); return; }
        int codigo = siguienteCodigo++;
        esperando.put(codigo, d -> (d != null ? siDados : siNo).run());
        requestPermissions(nombres, codigo);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] nombres, int[] dados) {
        super.onRequestPermissionsResult(codigo, nombres, dados);
        Consumer<Intent> c = esperando.remove(codigo);
        boolean todos = dados.length > 0;
        for (int d : dados) todos &= d == PackageManager.PERMISSION_GRANTED;
        if (c != null) c.accept(todos ? new Intent() : null);
    }

    /** Comparte un fichero de {@link ProveedorRecibos#carpeta} con otra app, solo lectura. */
    void compartir(File f, String mime) {
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, ProveedorRecibos.uri(this, f.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, f.getName()));
    }

    /** Pregunta antes de algo que no se deshace. */
    void confirmar(String titulo, String texto, String si, Runnable alAceptar) {
        new AlertDialog.Builder(this, R.style.Tema_Evidencia_Dialogo)
                .setTitle(titulo)
                .setMessage(texto)
                .setPositiveButton(si, (d, w) -> alAceptar.run())
                .setNegativeButton(R.string.x39_cancelar, null)
                .show();
    }

    // ── el chat avisa desde sus hilos ──

    @Override public void cambio(String huellaContacto) {
        runOnUiThread(() -> { if (actual != null) actual.cambio(huellaContacto); });
    }

    @Override public void estado(boolean enLinea) {
        runOnUiThread(() -> { if (actual != null) actual.cambio(null); });
    }
}
