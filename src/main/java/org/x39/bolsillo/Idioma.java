package org.x39.bolsillo;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import org.belverix.evidencia.R;

/**
 * Idioma de la app, por encima del que fije el sistema. En API 33+ lo lleva
 * LocaleManager; por debajo se guarda en preferencias y se aplica con envolver().
 */
final class Idioma {

    private Idioma() {}

    /**
     * This preference file is read only below API 33, but poner() writes to it on every version.
     */
    private static final String PREFS = "x39_idioma";
    private static final String CLAVE = "idioma";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** La primera etiqueta es VACÍA: no es un idioma, es "sigue al sistema". */
    static final String[] ETIQUETAS = {"", "es", "en", "uk", "ru", "zh-CN", "ja", "ar"};

    /** Cada idioma con su propio nombre. El de "" sale de R.string.x39_idioma_sistema. */
    static final String[] NOMBRES = {
            null, "Español", "English", "Українська", "Русский", "中文", "日本語", "العربية"
    };

    /** Etiqueta guardada; "" = seguir al sistema. */
    static String actual(Context c) {
        // From API 33 the system's app locale is the source of truth, and the saved preference is
        // not read.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleList l = c.getSystemService(LocaleManager.class).getApplicationLocales();
            if (l.isEmpty()) return "";
            String lang = l.get(0).getLanguage();
            // Index 0 is "follow the system" and is skipped. Only the language part is compared,
            // so "zh-CN" matches any "zh" locale. A language not in the list reports "".
            for (int i = 1; i < ETIQUETAS.length; i++) {
                // Se compara solo el idioma, sin la región.
                if (ETIQUETAS[i].split("-")[0].equals(lang)) return ETIQUETAS[i];
            }
            return "";
        }
        return prefs(c).getString(CLAVE, "");
    }

    static String nombreActual(Context c) {
        String e = actual(c);
        // NOMBRES shares its indexes with ETIQUETAS. Its null at 0 is never returned, because the
        // loop starts at 1.
        for (int i = 1; i < ETIQUETAS.length; i++) if (ETIQUETAS[i].equals(e)) return NOMBRES[i];
        return c.getString(R.string.x39_idioma_sistema);
    }

    /** Guarda y aplica el idioma; por debajo de API 33 recrea la actividad. */
    static void poner(Activity a, String etiqueta) {
        // The tag is saved on every version, since envolver() reads it below API 33.
        prefs(a).edit().putString(CLAVE, etiqueta).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            a.getSystemService(LocaleManager.class).setApplicationLocales(
                    etiqueta.isEmpty() ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(etiqueta));
        } else {
            a.recreate();
        }
        // This runs on both paths, after the change has been applied or requested.
        ServicioEvidencia.sincronizar(a.getApplicationContext());
    }

    /** Por debajo de API 33, devuelve un contexto con el idioma guardado aplicado. */
    static Context envolver(Context base) {
        if (Build.VERSION.SDK_INT >= 33) return base;
        String etiqueta = prefs(base).getString(CLAVE, "");
        if (etiqueta.isEmpty()) return base;
        Locale l = Locale.forLanguageTag(etiqueta);
        // setDefault changes the default locale for the whole process, not only for this context.
        Locale.setDefault(l);
        // The configuration is copied so that the base context's configuration is not modified.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(l);
        // The layout direction follows the locale, so "ar" lays out right to left.
        config.setLayoutDirection(l);
        return base.createConfigurationContext(config);
    }
}
