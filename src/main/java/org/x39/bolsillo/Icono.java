/*
 * Draws one of a fixed set of line icons in code. draw() builds a Path on a 24×24 design grid and
 * scales the canvas to the drawable's bounds, so one set of coordinates serves every size. The
 * constructor fixes the color and a round stroke on a single Paint, and the Tipo chosen at
 * construction selects the shapes. setAlpha and setColorFilter change that same Paint, so they
 * take effect on the next draw.
 */
package org.x39.bolsillo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Iconos vectoriales dibujados en Canvas: nítidos a cualquier tamaño sin assets. */
final class Icono extends Drawable {

    /**
     * The design has twenty-four values, each with its own switch case, and ESCUDO_OK reuses the
     * ESCUDO outline. A new value without a case draws an empty path, because the switch has no
     * default.
     */
    enum Tipo {
        INICIO, CAMARA, AJUSTES, ARCHIVO, VIDEO, AUDIO, CHAT, CONTACTOS, ACTAS,
        ESCUDO, ESCUDO_OK, CANDADO, ATRAS, MAS, ENVIAR, PEGAR, COMPARTIR, COPIAR, AVISO, CHECK, LLAVE,
        CHEVRON, ENLACE, LLAMAR
    }

    private final Tipo tipo;
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

    Icono(Tipo tipo, int color) {
        this.tipo = tipo;
        pincel.setColor(color);
        // With STROKE only, closed shapes such as CHAT or ENVIAR are outlined and never filled.
        pincel.setStyle(Paint.Style.STROKE);
        // The width is in grid units and is scaled with the canvas. In 48-pixel bounds the scale
        // is 2, so the line is about 3.8 pixels wide.
        pincel.setStrokeWidth(1.9f);
        pincel.setStrokeCap(Paint.Cap.ROUND);
        pincel.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The save and restore pair keeps the translate and scale from leaking into the caller's
        // canvas.
        canvas.save();
        canvas.translate(r.left, r.top);
        // X and y scale separately, so non-square bounds stretch the icon. For example, a 48×24
        // box gives a scale of 2 by 1.
        canvas.scale(r.width() / 24f, r.height() / 24f);
        Path p = new Path();
        switch (tipo) {
            case INICIO:
                p.moveTo(3.5f, 11f); p.lineTo(12f, 4f); p.lineTo(20.5f, 11f);
                p.addRoundRect(new RectF(6f, 10f, 18f, 20.5f), 2f, 2f, Path.Direction.CW);
                p.moveTo(10f, 20.5f); p.lineTo(10f, 15.5f); p.lineTo(14f, 15.5f); p.lineTo(14f, 20.5f);
                break;
            case CAMARA:
                p.addRoundRect(new RectF(3f, 7f, 21f, 20f), 3f, 3f, Path.Direction.CW);
                p.moveTo(8.5f, 7f); p.lineTo(10f, 4.5f); p.lineTo(14f, 4.5f); p.lineTo(15.5f, 7f);
                p.addCircle(12f, 13.5f, 3.6f, Path.Direction.CW);
                break;
            case AJUSTES:
                p.moveTo(4f, 7f); p.lineTo(20f, 7f); p.moveTo(4f, 12f); p.lineTo(20f, 12f);
                p.moveTo(4f, 17f); p.lineTo(20f, 17f);
                p.addCircle(9f, 7f, 2.2f, Path.Direction.CW);
                p.addCircle(15f, 12f, 2.2f, Path.Direction.CW);
                p.addCircle(8f, 17f, 2.2f, Path.Direction.CW);
                break;
            case ARCHIVO:
                p.moveTo(6f, 3f); p.lineTo(14f, 3f); p.lineTo(19f, 8f); p.lineTo(19f, 21f); p.lineTo(6f, 21f); p.close();
                p.moveTo(14f, 3f); p.lineTo(14f, 8f); p.lineTo(19f, 8f);
                p.moveTo(9f, 13f); p.lineTo(16f, 13f); p.moveTo(9f, 17f); p.lineTo(14f, 17f);
                break;
            case VIDEO:
                p.addRoundRect(new RectF(3f, 6f, 16f, 18f), 2f, 2f, Path.Direction.CW);
                p.moveTo(16f, 10f); p.lineTo(21f, 7f); p.lineTo(21f, 17f); p.lineTo(16f, 14f);
                break;
            case AUDIO:
                p.moveTo(9f, 18f); p.lineTo(9f, 5f); p.lineTo(19f, 3f); p.lineTo(19f, 16f);
                p.addCircle(6.5f, 18f, 2.5f, Path.Direction.CW);
                p.addCircle(16.5f, 16f, 2.5f, Path.Direction.CW);
                break;
            case CHAT:
                p.moveTo(4f, 5f); p.lineTo(20f, 5f); p.lineTo(20f, 16f);
                p.lineTo(9f, 16f); p.lineTo(4f, 20f); p.close();
                break;
            case CONTACTOS:
                p.addCircle(9f, 8f, 3.5f, Path.Direction.CW);
                p.moveTo(3f, 20f);
                // The oval has centre (9,20) and radius 6. Starting at 180° puts the arc's first
                // point on the current point (3,20), so the implicit joining line has zero length.
                // The clockwise 180° sweep runs over the top (9,14) to (15,20).
                p.arcTo(new RectF(3f, 14f, 15f, 26f), 180f, 180f, false);
                p.moveTo(16f, 4.5f);
                // The oval has centre (16,8) and radius 3.5. Starting at -90° begins exactly at
                // the moveTo point (16,4.5), and the sweep ends at (16,11.5), drawing the right
                // half only.
                p.arcTo(new RectF(12.5f, 4.5f, 19.5f, 11.5f), -90f, 180f, false);
                p.moveTo(18f, 14f); p.quadTo(21f, 15.5f, 21f, 20f);
                break;
            case ACTAS:
                p.moveTo(6f, 3f); p.lineTo(14f, 3f); p.lineTo(19f, 8f); p.lineTo(19f, 21f); p.lineTo(6f, 21f); p.close();
                p.moveTo(14f, 3f); p.lineTo(14f, 8f); p.lineTo(19f, 8f);
                p.moveTo(9f, 15f); p.lineTo(11.5f, 17.5f); p.lineTo(16f, 12f);
                break;
            case ENLACE:
                p.moveTo(14f, 4f); p.lineTo(20f, 4f); p.lineTo(20f, 10f); p.moveTo(20f, 4f); p.lineTo(11f, 13f);
                p.moveTo(17f, 13f); p.lineTo(17f, 20f); p.lineTo(4f, 20f); p.lineTo(4f, 7f); p.lineTo(11f, 7f);
                break;
            case ESCUDO:
            case ESCUDO_OK:
                p.moveTo(12f, 3f); p.lineTo(19f, 6f); p.lineTo(19f, 11f);
                p.quadTo(19f, 18f, 12f, 21f); p.quadTo(5f, 18f, 5f, 11f); p.lineTo(5f, 6f); p.close();
                // The check is added after close(), so it starts a separate open subpath inside
                // the shield.
                if (tipo == Tipo.ESCUDO_OK) { p.moveTo(9f, 12f); p.lineTo(11f, 14f); p.lineTo(15f, 10f); }
                break;
            case CANDADO:
                p.addRoundRect(new RectF(5f, 11f, 19f, 21f), 2f, 2f, Path.Direction.CW);
                p.moveTo(8f, 11f); p.lineTo(8f, 8f);
                // The oval has centre (12,8) and radius 4. Its 180° point (8,8) is where the
                // preceding lineTo ends, and the arc rises to (12,4) and ends at (16,8) before the
                // line down to (16,11).
                p.arcTo(new RectF(8f, 4f, 16f, 12f), 180f, 180f, false);
                p.lineTo(16f, 11f);
                break;
            case ATRAS:
                p.moveTo(15f, 6f); p.lineTo(9f, 12f); p.lineTo(15f, 18f);
                break;
            case CHEVRON:
                p.moveTo(9f, 6f); p.lineTo(15f, 12f); p.lineTo(9f, 18f);
                break;
            case MAS:
                p.moveTo(12f, 5f); p.lineTo(12f, 19f); p.moveTo(5f, 12f); p.lineTo(19f, 12f);
                break;
            case ENVIAR:
                p.moveTo(4f, 12f); p.lineTo(20f, 4f); p.lineTo(14f, 20f); p.lineTo(11f, 13f); p.close();
                break;
            case PEGAR:
                p.addRoundRect(new RectF(6f, 5f, 18f, 21f), 2f, 2f, Path.Direction.CW);
                p.addRoundRect(new RectF(9f, 3f, 15f, 7f), 1f, 1f, Path.Direction.CW);
                p.moveTo(9f, 12f); p.lineTo(15f, 12f); p.moveTo(9f, 16f); p.lineTo(13f, 16f);
                break;
            case COMPARTIR:
                p.addCircle(6f, 12f, 2.5f, Path.Direction.CW);
                p.addCircle(18f, 6f, 2.5f, Path.Direction.CW);
                p.addCircle(18f, 18f, 2.5f, Path.Direction.CW);
                // These endpoints sit on the circle rims, not at the centres. From (6,12), the
                // point (8.2,10.9) is about 2.46 away, close to the radius of 2.5.
                p.moveTo(8.2f, 10.9f); p.lineTo(15.8f, 7.1f);
                p.moveTo(8.2f, 13.1f); p.lineTo(15.8f, 16.9f);
                break;
            case COPIAR:
                p.addRoundRect(new RectF(9f, 9f, 20f, 20f), 2f, 2f, Path.Direction.CW);
                // The back sheet is an open polyline that stops at the front rectangle's edges
                // (15,9) and (9,15), so no line crosses the front sheet.
                p.moveTo(15f, 9f); p.lineTo(15f, 5f); p.lineTo(4f, 5f); p.lineTo(4f, 15f); p.lineTo(9f, 15f);
                break;
            case LLAMAR:
                // Every r* call is relative to the previous end point, so changing one segment
                // moves the later r* ones up to the next absolute call.
                p.moveTo(20f, 15.5f); p.rCubicTo(-1.25f, 0f, -2.45f, -0.2f, -3.57f, -0.57f);
                p.rCubicTo(-0.35f, -0.11f, -0.74f, -0.03f, -1.02f, 0.24f);
                p.rLineTo(-2.2f, 2.2f); p.rCubicTo(-2.83f, -1.44f, -5.15f, -3.75f, -6.59f, -6.59f);
                p.rLineTo(2.2f, -2.21f); p.rCubicTo(0.28f, -0.26f, 0.36f, -0.65f, 0.25f, -1f);
                // This absolute call and the lineTo(4f, 3f) below re-anchor the chain. Later
                // relative calls count from these points, not from earlier segments.
                p.cubicTo(8.7f, 6.45f, 8.5f, 5.25f, 8.5f, 4f);
                p.rCubicTo(0f, -0.55f, -0.45f, -1f, -1f, -1f);
                p.lineTo(4f, 3f); p.rCubicTo(-0.55f, 0f, -1f, 0.45f, -1f, 1f);
                p.rCubicTo(0f, 9.39f, 7.61f, 17f, 17f, 17f);
                p.rCubicTo(0.55f, 0f, 1f, -0.45f, 1f, -1f);
                // close() joins the last point back to the starting point (20,15.5).
                p.rLineTo(0f, -3.5f); p.rCubicTo(0f, -0.55f, -0.45f, -1f, -1f, -1f); p.close();
                break;
            case AVISO:
                p.moveTo(12f, 3f); p.lineTo(22f, 21f); p.lineTo(2f, 21f); p.close();
                p.moveTo(12f, 10f); p.lineTo(12f, 15f);
                // A 0.01-unit segment with round caps renders as a dot about one stroke wide.
                p.moveTo(12f, 18f); p.lineTo(12f, 18.01f);
                break;
            case CHECK:
                p.moveTo(5f, 12f); p.lineTo(10f, 17f); p.lineTo(19f, 7f);
                break;
            case LLAVE:
                p.addCircle(8f, 15f, 4f, Path.Direction.CW);
                p.moveTo(11f, 12f); p.lineTo(20f, 3f);
                p.moveTo(17f, 6f); p.lineTo(20f, 9f);
                break;
        }
        canvas.drawPath(p, pincel);
        canvas.restore();
    }

    @Override public void setAlpha(int a) { pincel.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { pincel.setColorFilter(f); }
    /**
     * The opacity is always reported as translucent, whatever the color or alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
