/*
 * Camera tab: vista builds the preview and buttons, creates a Camara wired to the resultado
 * callbacks and asks for camera permission before opening it. Photos are sealed as soon as the
 * JPEG arrives. A video is recorded to a temporary file in the cache, then sealed and deleted when
 * recording stops. After sealing, anchoring is rescheduled and the new record's detail opens.
 * Leaving the tab or pausing closes the camera, stops the timer and deletes the temporary file;
 * returning reopens the camera only if permission already exists.
 */
package org.x39.bolsillo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.belverix.evidencia.R;

/** La cámara: vista previa, foto sellada al momento y vídeo sellado al parar. */
final class PantallaCamara extends Pantalla {

    /**
     * Created again by every vista call.
     */
    Camara camara;
    /**
     * Guards against opening the camera twice when alVolver runs after abrir has already opened
     * it.
     */
    private boolean abierta;
    /**
     * The current recording's file, deleted in alSalir or on error.
     */
    private File temporal;
    private TextView estado, grabar;
    /**
     * Runs on the main looper so that tic can update views.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());

    /** Cada segundo de grabación, el tiempo que lleva. */
    private final Runnable tic = new Runnable() {
        @Override public void run() {
            if (!camara.grabando()) return;
            // For example 75000 ms gives 75 s, shown as "1:15".
            long s = camara.duracionGrabacionMs() / 1000;
            estado.setText(a.getString(R.string.x39_camara_grabando,
                    String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60)));
            // Keeps rescheduling itself every second; it stops when recording ends or when alSalir
            // removes it.
            reloj.postDelayed(this, 1000);
        }
    };

    PantallaCamara(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        // A FrameLayout root makes EvidenciaActivity.mostrar add it directly, without wrapping it
        // in a ScrollView.
        FrameLayout raiz = new FrameLayout(a);
        TextureView previa = new TextureView(a);
        raiz.addView(previa);
        LinearLayout abajo = Ui.columna(a);
        int m = Ui.dp(a, 16);
        abajo.setPadding(m, m, m, m);
        estado = Ui.texto(a, "", 14, Ui.TEXTO, false);
        abajo.addView(estado, Ui.margen(a, -1, -2, 0, 0, 0, 8));
        LinearLayout botones = Ui.fila(a);
        // Taking a photo is ignored while recording.
        botones.addView(Ui.boton(a, a.getString(R.string.x39_hacer_la_foto), true,
                v -> { if (!camara.grabando()) camara.disparar(); }), Ui.peso(1));
        botones.addView(new View(a), Ui.lp(Ui.dp(a, 10), 1));
        grabar = Ui.boton(a, a.getString(R.string.x39_grabar), false, v -> grabarOParar());
        botones.addView(grabar, Ui.peso(1));
        abajo.addView(botones);
        raiz.addView(abajo, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // resultado is a field initializer, so it is already set when vista runs.
        camara = new Camara(a, previa, resultado);
        abrir();
        return raiz;
    }

    private void abrir() {
        // If permission is already granted, the camera opens immediately; otherwise it opens when
        // the permission answer arrives.
        a.permisos(new String[]{Manifest.permission.CAMERA}, () -> {
            abierta = true;
            camara.abrir();
        }, () -> estado.setText(R.string.x39_sin_permiso_camara));
    }

    /** Al volver se reabre solo si ya hay permiso: pedirlo otra vez al volver no acabaría. */
    @Override void alVolver() {
        if (abierta || a.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        abierta = true;
        camara.abrir();
    }

    @Override void alSalir() {
        abierta = false;
        reloj.removeCallbacks(tic);
        camara.cerrar();
        if (temporal != null) temporal.delete();
    }

    private void grabarOParar() {
        if (camara.grabando()) {
            camara.parar();
            return;
        }
        // Video needs both camera and microphone, and permisos runs the success branch only if all
        // are granted.
        a.permisos(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                () -> {
                    // The timestamp in the name gives each recording its own file in the cache.
                    temporal = new File(a.getCacheDir(), "video-" + System.currentTimeMillis()
                            + ".mp4");
                    camara.grabar(temporal, true);
                }, () -> estado.setText(R.string.x39_sin_microfono_video));
    }

    private void sellado(Evidencias.Sellado s, String dicho) {
        // Rescheduling anchoring picks up the newly sealed record.
        ColaAnclaje.programar(a);
        // yaExistia replaces the message with the "already saved" text.
        a.aviso(s.yaExistia ? a.getString(R.string.x39_evidencia_ya_guardada) : dicho);
        a.abrir(new PantallaFicha(a, s.ficha));
    }

    private final Camara.Resultado resultado = new Camara.Resultado() {
        @Override public void foto(byte[] jpeg) {
            a.enFondo(R.string.x39_error_guardar_evidencia, () -> a.evidencias.crearFoto(jpeg),
                    s -> sellado(s, a.getString(R.string.x39_guardado_firmado_en,
                            s.ficha.capturada)));
        }

        @Override public void video(File archivo, long duracionMs) {
            // The UI returns to idle before sealing, since recording has already ended.
            reloj.removeCallbacks(tic);
            grabar.setText(R.string.x39_grabar);
            estado.setText("");
            a.enFondo(R.string.x39_error_guardar_evidencia, () -> {
                // The stream is closed before finally runs, and the file is deleted whether or not
                // sealing succeeds.
                try (InputStream in = new FileInputStream(archivo)) {
                    return a.evidencias.sellar(in, Evidencias.VIDEO, "", "video/mp4", null);
                } finally {
                    archivo.delete();
                }
            }, s -> sellado(s, a.getString(R.string.x39_video_guardado_firmado)));
        }

        @Override public void grabando() {
            grabar.setText(R.string.x39_parar);
            // Run directly so that the elapsed time shows at once and the one-second cycle starts.
            tic.run();
        }

        @Override public void error(String mensaje) {
            // Posted to the UI thread so it can be called from any thread.
            a.runOnUiThread(() -> {
                reloj.removeCallbacks(tic);
                grabar.setText(R.string.x39_grabar);
                estado.setText(mensaje);
                if (temporal != null) temporal.delete();
            });
        }
    };
}
