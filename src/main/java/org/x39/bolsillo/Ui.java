/*
 * Static helpers that build Android views in code with one fixed dark palette. Sizes are given in
 * dp and turned into pixels by dp before they reach any view. texto is the base TextView that
 * mono, marca, boton and avatar then adjust. redondeado and degradado make rounded backgrounds,
 * and clicable adds the theme's touch ripple. Two helpers have nothing to do with views: hora
 * formats a timestamp and mensaje turns an exception into display text.
 */
package org.x39.bolsillo;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Vocabulario visual común: paleta, unidades, tipografía, la marca y
 * constructores de vistas.
 */
final class Ui {

  /** Lienzo. */
  static final int FONDO = 0xFF1B1B1D;
  /** Tarjetas, listas, menús. */
  static final int SUPERFICIE = 0xFF2B2B2F;
  /** Panel sobre superficie (botones secundarios). */
  static final int SUPERFICIE_2 = 0xFF3A3A40;
  /** Caja de campo / código. */
  static final int CAJA = 0xFF3C3C42;
  /** Textos de alto contraste. */
  static final int TEXTO = 0xFFF2F2F2;
  /**
   * Same value as TEXTO; boton uses it as the light fill behind a primary button's dark FONDO
   * text.
   */
  static final int BLANCO = 0xFFF2F2F2;
  /** Etiquetas. */
  static final int TEXTO_2 = 0xFFB8B8BE;
  /** Lo tenue: metadatos. */
  static final int SUAVE = 0xFF9A9AA1;
  /** Lo muy tenue: pistas de campo vacío. */
  static final int TENUE = 0xFF6E6E75;
  /** Rojo de la marca. */
  static final int ROJO = 0xFFE53935;
  static final int AVISO = 0xFFFFFFFF;

  /** Burbujas de mensajes. */
  static final int BURBUJA_ENTRANTE = 0xFF2E2E33;
  static final int BURBUJA_SALIENTE = 0xFF4A4A52;
  /** Línea separadora. */
  static final int LINEA = 0x14FFFFFF;

  /** Extremos del degradado de tarjeta. */
  private static final int DEGRADADO_CLARO = 0xFF46464D;
  private static final int DEGRADADO_OSCURO = 0xFF2A2A2F;

  /**
   * Background palette for avatar; a name always maps to the same entry because the index comes
   * from its hashCode.
   */
  private static final int[] AVATARES = {
      0xFF3C3C42, 0xFF45454C, 0xFF34343A, 0xFF4A4A52, 0xFF3F3F46, 0xFF2F2F35
  };

  private Ui() {
  }

  /**
   * Multiplies by the screen density and rounds to whole pixels, so 48 dp at density 2.75 gives
   * 132 px.
   */
  static int dp(Context c, float v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /**
   * The size is set in sp so it follows the user's font scale; negrita swaps in the medium-weight
   * sans-serif rather than a bold style.
   */
  static TextView texto(Context c, CharSequence s, float sp, int color, boolean negrita) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    t.setTypeface(negrita ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
        : Typeface.SANS_SERIF);
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  /**
   * The typeface must be set after texto, because texto sets its own sans-serif one.
   */
  static TextView mono(Context c, String s, float sp, int color) {
    TextView t = texto(c, s, sp, color, false);
    t.setTypeface(Typeface.MONOSPACE);
    return t;
  }

  static GradientDrawable redondeado(Context c, int color, float radioDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(c, radioDp));
    return d;
  }

  /** Fondo de tarjeta con degradado diagonal. */
  static GradientDrawable degradado(Context c, float radioDp) {
    // TL_BR runs the gradient from the light top-left corner to the dark bottom-right.
    GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{DEGRADADO_CLARO, DEGRADADO_OSCURO});
    d.setCornerRadius(dp(c, radioDp));
    return d;
  }

  /** La marca "x39" como texto en rojo. */
  static TextView marca(Context c) {
    TextView t = texto(c, "x39", 22, ROJO, true);
    t.setLetterSpacing(0.02f);
    t.setContentDescription("x39");
    return t;
  }

  static LinearLayout columna(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  static LinearLayout fila(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  static LinearLayout.LayoutParams lp(int ancho, int alto) {
    return new LinearLayout.LayoutParams(ancho, alto);
  }

  /**
   * Width 0 with a weight lets siblings in a horizontal row share the free width in proportion;
   * huella gives each cell weight 1 so a row splits into equal thirds.
   */
  static LinearLayout.LayoutParams peso(float peso) {
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, peso);
  }

  static LinearLayout.LayoutParams margen(Context c, int ancho, int alto,
                                           int izq, int arr, int der, int aba) {
    LinearLayout.LayoutParams p =
        new LinearLayout.LayoutParams(ancho, alto);
    // Only the margins are converted from dp; ancho and alto are used as given, in pixels or as
    // MATCH_PARENT/WRAP_CONTENT.
    p.setMargins(dp(c, izq), dp(c, arr), dp(c, der), dp(c, aba));
    return p;
  }

  /** Vuelve una vista clicable con el ripple por defecto del tema. */
  static void clicable(View v) {
    TypedValue tv = new TypedValue();
    // Resolves the theme's selectable background to a resource id; the ripple goes in as the
    // foreground so it does not replace a background set elsewhere, such as boton's rounded box.
    v.getContext().getTheme()
        .resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
    v.setForeground(v.getContext().getDrawable(tv.resourceId));
    v.setClickable(true);
    v.setFocusable(true);
  }

  /** Icono vectorial a un color, cuadrado de lado dp. */
  static ImageView icono(Context c, Icono.Tipo tipo, int color, int dp) {
    ImageView v = new ImageView(c);
    v.setImageDrawable(new Icono(tipo, color));
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
    return v;
  }

  /** Zona de toque de 48dp con un icono de acción centrado. */
  static View botonIcono(Context c, Icono.Tipo tipo, int color, String desc,
                         View.OnClickListener alToque) {
    // The frame is a 48 dp touch target while the icon drawn inside is only 23 dp, centred.
    FrameLayout fl = new FrameLayout(c);
    fl.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
    ImageView iv = new ImageView(c);
    iv.setImageDrawable(new Icono(tipo, color));
    fl.addView(iv, new FrameLayout.LayoutParams(
        dp(c, 23), dp(c, 23), Gravity.CENTER));
    fl.setContentDescription(desc);
    fl.setOnClickListener(alToque);
    clicable(fl);
    return fl;
  }

  /** Botón de acción: primario = fondo claro; secundario = caja lisa. */
  static TextView boton(Context c, String s, boolean primario,
                        View.OnClickListener alToque) {
    // A primary button has dark text on a light fill and a secondary one light text on
    // SUPERFICIE_2; the corner radius of 26 dp is about half the 50 dp minimum height, which gives
    // pill ends.
    TextView b = texto(c, s, 15, primario ? FONDO : TEXTO, true);
    b.setGravity(Gravity.CENTER);
    b.setMinHeight(dp(c, 50));
    b.setPadding(dp(c, 18), 0, dp(c, 18), 0);
    b.setBackground(redondeado(c, primario ? BLANCO : SUPERFICIE_2, 26));
    b.setOnClickListener(alToque);
    clicable(b);
    return b;
  }

  static EditText campo(Context c, String pista, int lineas, boolean multilinea) {
    EditText e = new EditText(c);
    e.setHint(pista);
    e.setHintTextColor(TENUE);
    e.setTextColor(TEXTO);
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    e.setBackground(redondeado(c, SUPERFICIE, 14));
    e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
    e.setMinLines(lineas);
    e.setGravity(Gravity.TOP | Gravity.START);
    // Suggestions are off in both modes; a single-line field also capitalises sentences, while a
    // multiline field accepts line breaks instead.
    int tipo = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    if (multilinea) {
      tipo |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    } else {
      tipo |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    }
    e.setInputType(tipo);
    // ORs in the flag so the keyboard is asked not to learn from typed text, keeping any IME
    // options already set.
    e.setImeOptions(e.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    return e;
  }

  /** Avatar circular con la inicial sobre un color estable por nombre. */
  static TextView avatar(Context c, String nombre, int dp) {
    // A null, empty or blank name shows "?"; otherwise the first character of the trimmed name is
    // upper-cased.
    String ini = nombre == null || nombre.trim().isEmpty() ? "?"
        : nombre.trim().substring(0, 1).toUpperCase(Locale.ROOT);
    // The letter is sized at 36% of the circle's dp side, so a 40 dp avatar gets 14.4 sp text.
    TextView t = texto(c, ini, dp * 0.36f, TEXTO, true);
    t.setGravity(Gravity.CENTER);
    GradientDrawable circulo = new GradientDrawable();
    circulo.setShape(GradientDrawable.OVAL);
    // In Java % keeps the sign of the hashCode, so Math.abs is needed to stay inside 0..5: a hash
    // of -7 gives -1, which becomes index 1.
    int i = Math.abs((nombre == null ? 0 : nombre.hashCode()) % AVATARES.length);
    circulo.setColor(AVATARES[i]);
    t.setBackground(circulo);
    t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dp), dp(c, dp)));
    return t;
  }

  /** Muestra la huella en grupos de 3 palabras por línea. */
  static View huella(Context c, String huella12, float sp) {
    LinearLayout caja = columna(c);
    // Splitting on runs of whitespace after trim means extra spaces never produce empty words.
    String[] p = huella12.trim().split("\\s+");
    // One row for every three words, rounding up: 12 words make 4 full rows, and 10 make 4 rows
    // with the last holding one word.
    for (int g = 0; g * 3 < p.length; g++) {
      LinearLayout linea = fila(c);
      for (int i = 0; i < 3; i++) {
        int idx = g * 3 + i;
        // Past the last word an empty cell is added so the final row keeps three equal columns
        // aligned with the rows above.
        TextView w = mono(c, idx < p.length ? p[idx] : "", sp, TEXTO);
        w.setGravity(Gravity.CENTER);
        linea.addView(w, peso(1));
      }
      linea.setPadding(0, dp(c, 4), 0, dp(c, 4));
      caja.addView(linea);
    }
    return caja;
  }

  static View separador(Context c) {
    View v = new View(c);
    v.setBackgroundColor(LINEA);
    // The height is 1 pixel, not 1 dp.
    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    return v;
  }

  /** Hora si es de hoy; si no, día y mes. */
  static String hora(long milis) {
    // Both calendars use the device's default time zone, and same-day means the same year and day
    // of year, not within the last 24 hours.
    Calendar hoy = Calendar.getInstance();
    Calendar cuando = Calendar.getInstance();
    cuando.setTimeInMillis(milis);
    boolean mismoDia = hoy.get(Calendar.YEAR) == cuando.get(Calendar.YEAR)
        && hoy.get(Calendar.DAY_OF_YEAR) == cuando.get(Calendar.DAY_OF_YEAR);
    String patron = mismoDia ? "HH:mm" : "d MMM";
    // The Spanish locale fixes the month abbreviation in the "d MMM" pattern whatever the device
    // language is.
    return new SimpleDateFormat(patron, new Locale("es", "ES"))
        .format(new Date(milis));
  }

  /** Mensaje legible de una excepción, quitando el prefijo técnico del puente Rust. */
  static String mensaje(Exception e) {
    String m = e.getMessage();
    // A null or empty message falls back to the exception's simple class name, so the caller
    // always gets some text to show.
    if (m == null || m.isEmpty()) {
      return e.getClass().getSimpleName();
    }
    String prefijo = "Rust error: ";
    return m.startsWith(prefijo) ? m.substring(prefijo.length()) : m;
  }
}
