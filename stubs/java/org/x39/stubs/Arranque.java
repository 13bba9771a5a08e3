// Hace de sistema Android para arrancar la app a mano (el comando de arranque del README):
// pone los sustitutos en marcha, instala el Keystore sustituto, da los permisos que daría una
// persona, abre la actividad lanzadora del manifiesto bajo Robolectric, imprime lo que muestra
// su pantalla y la guarda en target/pantalla.png.
package org.x39.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w400dp-h800dp")
public class Arranque {

    @Test public void arrancar() throws Exception {
        Sustitutos.arrancar();
        AlmacenClavesAndroid.registrar();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>)
                Class.forName(lanzar.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(clase, lanzar).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View raiz = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        textos(raiz, sb);
        System.out.println("── " + clase.getSimpleName() + " ──\n" + sb);
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("captura: target/pantalla.png");
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
