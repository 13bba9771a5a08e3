package org.x39.bolsillo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belverix.evidencia.R;

/**
 * Pantalla de cámara que lee el QR de una identidad x39, entero o por
 * partes.
 *
 * Resultado: `{@link #RESULTADO_TEXTO}` con la identidad cruda en el
 * Intent, o `{@link #RESULTADO_ERROR}` si las partes leídas no casan.
 */
public final class EscanerQrActivity extends Activity {

    /** Texto leído: la identidad, que empieza por X39ID1:. */
    static final String RESULTADO_TEXTO = "texto";
    /** Motivo de fracaso (`mezcla`): partes de QR que no casan entre sí. */
    static final String RESULTADO_ERROR = "error";

    private static final String TAG = "X39_QR";
    private static final int REQ_CAMARA = 1;

    private TextureView vista;
    private TextView aviso;
    /** Tamaño de análisis, zona activa del sensor y regiones de AF/AE admitidas, leídos al elegir cámara. */
    private Size tam;
    private Rect sensor;
    private int regionesAf = 0;
    private int regionesAe = 0;
    /** Orientación del sensor respecto al teléfono. */
    private int orientacionSensor = 90;
    /** Modos de AF que la cámara admite realmente. */
    private int[] modosAf = new int[0];
    private HandlerThread hiloCamara;
    private Handler manejador;
    private CameraDevice camara;
    private CameraCaptureSession sesion;
    private CaptureRequest.Builder peticion;
    private ImageReader lectorImg;
    /** La superficie de la vista previa de la sesión en curso; se suelta al cerrar. */
    private Surface superficie;
    /** El permiso de cámara se pide una vez: el diálogo pausa y reanuda la actividad. */
    private boolean permisoPedido;

    /** Un único hilo para decodificar: el lector no es seguro entre hilos. */
    private final ExecutorService analisis = Executors.newSingleThreadExecutor();
    private final AtomicBoolean ocupado = new AtomicBoolean(false);
    /** Se pone a true desde el hilo de análisis y se lee también desde el de la cámara. */
    private volatile boolean hecho = false;

    private final QRCodeReader lector = new QRCodeReader();
    private final Map<DecodeHintType, Object> pistas = new EnumMap<>(DecodeHintType.class);

    /** Piezas de un QR por partes que se están recogiendo, en ISO-8859-1. */
    private final QrPartes.Recolector partes = new QrPartes.Recolector();

    /** Distancia de foco medida y su mínimo, en dioptrías (1 / metros). 0 si la lente es de foco fijo. */
    private volatile float focoDioptrias = 0f;
    /** Sensibilidad ISO y exposición del último fotograma, desde la hebra de la cámara. */
    private volatile int iso = 0;
    private volatile long exposicionNs = 0;
    private float focoMinimo = 0;
    /** Último aviso mostrado en pantalla, para no escribirlo cada fotograma. */
    private String ultimoAvisoPantalla = "";

    private long ultimaEvaluacion = 0;

    private long inicio = 0;
    private int fotogramas = 0;
    /** Fotogramas con el QR localizado pero ilegible. */
    private int localizadoSinLeer = 0;
    /** Fotogramas sin ningún patrón de QR. */
    private int sinPatron = 0;
    private long ultimoResumen = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Idioma.envolver(base));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Sin capturas de pantalla: aquí aparecen identidades.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pistas.put(DecodeHintType.POSSIBLE_FORMATS,
            java.util.Collections.singletonList(BarcodeFormat.QR_CODE));
        // Los datos binarios (X39QP2) se leen byte a byte en ISO-8859-1.
        pistas.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
        pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF141414);

        vista = new TextureView(this);
        raiz.addView(vista, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            android.view.Gravity.CENTER));

        aviso = new TextView(this);
        aviso.setText(getString(R.string.x39_escaner_apunta));
        aviso.setTextColor(0xFFFFFFFF);
        aviso.setTextSize(15);
        aviso.setGravity(android.view.Gravity.CENTER);
        aviso.setBackgroundColor(0x99141414);
        aviso.setPadding(24, 40, 24, 40);
        raiz.addView(aviso, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM));

        setContentView(raiz);

        // La imagen no suele tener la proporción de la vista: se rellena
        // la vista y se recorta lo que sobra.
        vista.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> ajustarVista());

        // Enfoque a demanda: un toque mide exposición y foco donde se toca.
        vista.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                enfocar(ev.getX() / v.getWidth(), ev.getY() / v.getHeight());
                // The listener consumes every event, so performClick is called here for
                // accessibility.
                v.performClick();
            }
            // Returning true keeps the gesture, so ACTION_UP is delivered.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Tras un «no», la reanudación que sigue al diálogo no vuelve a pedirlo.
            if (!permisoPedido) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMARA);
            permisoPedido = true;
            return;
        }
        arrancar();
    }

    @Override
    public void onRequestPermissionsResult(int cod, String[] perms, int[] res) {
        super.onRequestPermissionsResult(cod, perms, res);
        // An empty result array means the request was interrupted; it is treated as denied.
        if (cod == REQ_CAMARA && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            aviso.setText(getString(R.string.x39_escaner_sin_camara));
        }
        // Si se concede aquí, onResume arranca la cámara cuando vuelve la vista.
    }

    @Override
    protected void onPause() {
        cerrar();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The executor outlives pause and resume and is shut down only here.
        analisis.shutdown();
    }

    private void arrancar() {
        // After cerrar this is null, so a resume reopens the camera.
        if (camara != null) return; // ya abierta
        hiloCamara = new HandlerThread("x39-escaner");
        hiloCamara.start();
        manejador = new Handler(hiloCamara.getLooper());

        if (vista.isAvailable()) {
            abrirCamara();
        } else {
            vista.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { abrirCamara(); }
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { ajustarVista(); }
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                public void onSurfaceTextureUpdated(SurfaceTexture st) { }
            });
        }
    }

    private void cerrar() {
        try { if (sesion != null) sesion.close(); } catch (Exception ignorado) {}
        try { if (camara != null) camara.close(); } catch (Exception ignorado) {}
        try { if (lectorImg != null) lectorImg.close(); } catch (Exception ignorado) {}
        if (superficie != null) superficie.release();
        // The fields are cleared so that onResume's arrancar reopens everything.
        sesion = null;
        camara = null;
        lectorImg = null;
        superficie = null;
        if (hiloCamara != null) {
            // quitSafely lets messages already queued on the camera thread finish.
            hiloCamara.quitSafely();
            hiloCamara = null;
        }
    }

    /** La trasera, o la primera cualquiera si no hay trasera. */
    private String elegirCamara(CameraManager gestor) throws CameraAccessException {
        String[] ids = gestor.getCameraIdList();
        for (String id : ids) {
            CameraCharacteristics c = gestor.getCameraCharacteristics(id);
            Integer mira = c.get(CameraCharacteristics.LENS_FACING);
            if (mira != null && mira == CameraCharacteristics.LENS_FACING_BACK) return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    private static Size elegirTamano(StreamConfigurationMap mapa) {
        Size[] tamanos = mapa == null ? null : mapa.getOutputSizes(ImageFormat.YUV_420_888);
        // 640×480 is used when the map or its YUV sizes are missing.
        if (tamanos == null || tamanos.length == 0) return new Size(640, 480);
        // Lo más cercano a 1920×1080, en 16:9 o 4:3 y sin pasar de 1920 de ancho.
        Size mejor = null;
        long mejorDist = Long.MAX_VALUE;
        for (Size s : tamanos) {
            long area = (long) s.getWidth() * s.getHeight();
            long objetivo = 1920L * 1080L;
            boolean horizontal = s.getWidth() * 9 == s.getHeight() * 16
                || s.getWidth() * 3 == s.getHeight() * 4;
            // A size that is neither 16:9 nor 4:3 pays one extra target area. A size wider than
            // 1920 pays two. For example, 1920×1080 scores 0, 1280×720 scores 1,152,000, and
            // 2560×1440 scores 1,612,800 + 4,147,200.
            long pena = Math.abs(area - objetivo) + (horizontal ? 0 : objetivo)
                + (s.getWidth() > 1920 ? objetivo * 2 : 0);
            if (pena < mejorDist) { mejorDist = pena; mejor = s; }
        }
        return mejor;
    }

    private void abrirCamara() {
        CameraManager gestor = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = elegirCamara(gestor);
            if (id == null) {
                aviso.setText(getString(R.string.x39_escaner_sin_camara));
                return;
            }
            CameraCharacteristics ch = gestor.getCameraCharacteristics(id);
            StreamConfigurationMap mapa = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            tam = elegirTamano(mapa);
            sensor = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer maxAf = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Integer maxAe = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            regionesAf = maxAf == null ? 0 : maxAf;
            regionesAe = maxAe == null ? 0 : maxAe;
            Integer orientacion = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // 90 is used when the sensor does not report an orientation.
            orientacionSensor = orientacion == null ? 90 : orientacion;
            int[] modos = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            modosAf = modos == null ? new int[0] : modos;
            Float minimo = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // 0 means fixed focus and disables the "too close" notice.
            focoMinimo = minimo == null ? 0f : minimo;
            Log.i(TAG, "cámara " + id + ", análisis a " + tam.getWidth() + "×" + tam.getHeight()
                + ", sensor a " + orientacionSensor + "°"
                + ", enfoque mínimo " + (focoMinimo > 0 ? (Math.round(100f / focoMinimo) + " cm") : "foco fijo"));
            ajustarVista();

            // Two buffers let acquireLatestImage drop an older frame while one is held.
            lectorImg = ImageReader.newInstance(tam.getWidth(), tam.getHeight(), ImageFormat.YUV_420_888, 2);
            // Frames arrive on the camera thread, not the UI thread.
            lectorImg.setOnImageAvailableListener(this::fotogramaNuevo, manejador);

            // openCamera needs the permission, and it may be revoked between onResume and here.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            final HandlerThread hilo = hiloCamara;
            gestor.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice dev) {
                    // Abierta tras una pausa (cerrar ya pasó): se cierra, y la reanudación la abre.
                    // Its onClosed cannot be posted to the quitting thread, so close may throw.
                    if (hiloCamara != hilo) {
                        try { dev.close(); } catch (Exception ignorado) {}
                        return;
                    }
                    camara = dev;
                    crearSesion(ch);
                }
                @Override public void onDisconnected(CameraDevice dev) {
                    dev.close(); camara = null;
                }
                @Override public void onError(CameraDevice dev, int error) {
                    Log.w(TAG, "error de cámara " + error);
                    dev.close(); camara = null;
                    runOnUiThread(() -> aviso.setText(getString(R.string.x39_escaner_sin_camara)));
                }
            }, manejador);
        } catch (Exception e) {
            Log.w(TAG, "no se pudo abrir la cámara: " + e.getMessage());
            aviso.setText(getString(R.string.x39_escaner_sin_camara));
        }
    }

    /// Escala y rellena lo que sobra, todo en una matriz de la TextureView.
    private void ajustarVista() {
        runOnUiThread(() -> {
            int w = vista.getWidth();
            int h = vista.getHeight();
            // The layout listener fires before the view has a size or a camera is chosen; a later
            // call does the work.
            if (w == 0 || h == 0 || tam == null) return;
            boolean volteado = orientacionSensor == 90 || orientacionSensor == 270;
            float aw = volteado ? tam.getHeight() : tam.getWidth();
            // For 90° or 270° the sensor's width runs along the view's height, so the axes swap.
            float ah = volteado ? tam.getWidth() : tam.getHeight();
            float escala = Math.max(w / aw, h / ah); // llena la vista y recorta
            Matrix m = new Matrix();
            // The TextureView stretches the buffer to fill the view. This matrix corrects that and
            // scales up around the centre, cropping the excess. For a 1080×2400 view, 1920×1080
            // frames and a 90° sensor: aw=1080, ah=1920, escala=1.25, giving an x scale of 1.25
            // and a y scale of 1.0.
            m.setScale(aw * escala / w, ah * escala / h, w / 2f, h / 2f);
            vista.setTransform(m);
        });
    }

    private void crearSesion(CameraCharacteristics ch) {
        try {
            SurfaceTexture st = vista.getSurfaceTexture();
            // The preview buffer uses the analysis size, so ajustarVista's aspect ratio holds for
            // what is shown.
            st.setDefaultBufferSize(tam.getWidth(), tam.getHeight());
            superficie = new Surface(st);

            peticion = camara.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            peticion.addTarget(superficie);
            peticion.addTarget(lectorImg.getSurface());
            // Enfoque continuo de foto si lo hay; si no, automático.
            if (tieneAf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                peticion.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else if (tieneAf(CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                peticion.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }

            // Rango de fotogramas con mínimo de al menos 30 y lo más bajo
            // posible: la autoexposición sigue activa, pero la exposición
            // queda limitada a 1/mínimo s.
            Range<Integer>[] rangos = ch.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Range<Integer> tope = null;
            if (rangos != null) {
                for (Range<Integer> r : rangos) {
                    // Only ranges with a lower bound of at least 30 qualify. The key lower * 1000
                    // + upper prefers the lowest minimum, then the lowest maximum. For example,
                    // [30,30] scores 30030, [30,60] scores 30060 and [60,60] scores 60060.
                    if (r.getLower() < 30) continue;
                    if (tope == null
                            || r.getLower() * 1000 + r.getUpper()
                                < tope.getLower() * 1000 + tope.getUpper()) {
                        tope = r;
                    }
                }
            }
            if (tope != null) {
                peticion.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, tope);
            }
            Log.i(TAG, "tope de exposición: " + (tope != null
                ? "fotogramas " + tope + " → como mucho 1/" + tope.getLower() + " s"
                : "no admitido; sin tope"));

            aplicarZoom(ch);

            // Región de medida inicial en el centro.
            aplicarRegion(0.5f, 0.5f);

            camara.createCaptureSession(Arrays.asList(superficie, lectorImg.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession ses) {
                    sesion = ses;
                    repetir();
                }
                @Override public void onConfigureFailed(CameraCaptureSession ses) {
                    Log.w(TAG, "no se pudo configurar la sesión de cámara");
                    runOnUiThread(() -> aviso.setText(getString(R.string.x39_escaner_sin_camara)));
                }
            }, manejador);
        } catch (Exception e) {
            Log.w(TAG, "no se pudo crear la sesión: " + e.getMessage());
        }
    }

    private void aplicarZoom(CameraCharacteristics ch) {
        float zoom = 1f;
        if (Build.VERSION.SDK_INT >= 30) {
            // Zoom de hasta 2× con CONTROL_ZOOM_RATIO.
            Range<Float> rango = ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            // The zoom is capped at 2× even when the camera allows more.
            zoom = rango == null ? 1f : Math.min(2f, rango.getUpper());
            peticion.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
            Log.i(TAG, "zoom " + zoom + "× (rango " + rango + ")");
        } else if (sensor != null) {
            Float maximo = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            zoom = maximo == null ? 1f : Math.min(2f, maximo);
            // The crop is centred in active-array coordinates. On 4000×3000 at 2×, it is
            // (1000,750)-(3000,2250).
            int w = Math.round(sensor.width() / zoom);
            int h = Math.round(sensor.height() / zoom);
            peticion.set(CaptureRequest.SCALER_CROP_REGION, new Rect(
                (sensor.width() - w) / 2, (sensor.height() - h) / 2,
                (sensor.width() + w) / 2, (sensor.height() + h) / 2));
            Log.i(TAG, "zoom " + zoom + "× (recorte)");
        }
    }

    /**
     * Mide exposición y foco en un cuadrado alrededor de un punto de la
     * vista (coordenadas relativas de 0 a 1), pasado a coordenadas del
     * sensor girado: vale tanto para el enfoque inicial en el centro
     * como para un toque.
     */
    private void aplicarRegion(float x, float y) {
        if (sensor == null) return;
        // The view's vertical axis maps to the sensor's x. The horizontal axis maps, flipped, to
        // the sensor's y. On a 4000×3000 array, a tap at x=0.25, y=0.1 gives cx=400, cy=2250.
        int cx = Math.round(y * sensor.width());
        int cy = Math.round((1f - x) * sensor.height());
        // lado is half the square's side, so the square is a quarter of the shorter side. On
        // 4000×3000 that is 750×750, starting at (25, 1875) for the tap above.
        int lado = Math.min(sensor.width(), sensor.height()) / 8;
        MeteringRectangle[] region = new MeteringRectangle[]{
            new MeteringRectangle(Math.max(0, cx - lado), Math.max(0, cy - lado),
                lado * 2, lado * 2, MeteringRectangle.METERING_WEIGHT_MAX),
        };
        if (regionesAf > 0) peticion.set(CaptureRequest.CONTROL_AF_REGIONS, region);
        if (regionesAe > 0) peticion.set(CaptureRequest.CONTROL_AE_REGIONS, region);
    }

    private boolean tieneAf(int modo) {
        for (int m : modosAf) if (m == modo) return true;
        return false;
    }

    /** Un toque enfoca el punto indicado. */
    private void enfocar(float x, float y) {
        if (sesion == null || peticion == null) return;
        // Taps do nothing on a camera with neither AF mode.
        if (!tieneAf(CaptureRequest.CONTROL_AF_MODE_AUTO)
                && !tieneAf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) return;
        try {
            aplicarRegion(x, y);
            // The trigger is sent once, in a single capture. The builder is then set back to IDLE
            // before the repeating request is rebuilt, otherwise every repeated frame would trigger
            // AF again. In continuous mode START would lock the focus until a CANCEL, so there the
            // tap sends CANCEL, which restarts the scan on the new region.
            peticion.set(CaptureRequest.CONTROL_AF_TRIGGER,
                tieneAf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    ? CaptureRequest.CONTROL_AF_TRIGGER_CANCEL : CaptureRequest.CONTROL_AF_TRIGGER_START);
            sesion.capture(peticion.build(), null, manejador);
            // La petición repetida vuelve a llevar el disparo en reposo.
            peticion.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Restarting the repeating request also carries the new metering regions set above.
            repetir();
            Log.i(TAG, "enfoque tocado en " + Math.round(x * 100) + "%," + Math.round(y * 100) + "%");
        } catch (Exception e) {
            Log.w(TAG, "no se pudo enfocar: " + e.getMessage());
        }
    }

    private void repetir() {
        try {
            sesion.setRepeatingRequest(peticion.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
                                                         TotalCaptureResult res) {
                    // A missing key leaves the previous value. The fields are volatile because the
                    // analysis thread reads them.
                    Float foco = res.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (foco != null) focoDioptrias = foco;
                    Integer sensibilidad = res.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (sensibilidad != null) iso = sensibilidad;
                    Long exposicion = res.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (exposicion != null) exposicionNs = exposicion;
                }
            }, manejador);
        } catch (Exception e) {
            Log.w(TAG, "no se pudo iniciar la vista previa: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------- análisis

    private void fotogramaNuevo(ImageReader lectorImagen) {
        Image imagen = lectorImagen.acquireLatestImage();
        if (imagen == null) return;
        try {
            // Frames are dropped, not queued, while one is being decoded or after a result. Each
            // image is still closed in the finally below, so the reader's two buffers are always
            // returned and the camera never stalls.
            if (hecho || !ocupado.compareAndSet(false, true)) return;

            // Nos quedamos con el primer plano: es la luminancia entera
            // del sensor, con el ancho real (suele ir con relleno).
            Image.Plane plano = imagen.getPlanes()[0];
            ByteBuffer buf = plano.getBuffer();
            // The copy is needed: the image is closed in the finally below, possibly before the
            // analysis task runs, and its buffer must not be read after close.
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            int fila = plano.getRowStride();
            final int ancho = imagen.getWidth();
            final int alto = imagen.getHeight();

            // ocupado is cleared in a finally so that an exception inside analizar cannot leave
            // every later frame dropped.
            analisis.execute(() -> {
                try { analizar(bytes, fila, ancho, alto); }
                finally { ocupado.set(false); }
            });
        } finally {
            imagen.close();
        }
    }

    private void analizar(byte[] bytes, int fila, int ancho, int alto) {
        if (hecho) return;
        // Timing starts at the first analysed frame, not at camera open.
        if (inicio == 0) {
            inicio = SystemClock.elapsedRealtime();
            Log.i(TAG, "analizando a " + ancho + "×" + alto);
        }
        fotogramas++;
        evaluarAvisos(brilloMedio(bytes, fila, ancho, alto));
        try {
            Result r = decodificar(bytes, fila, ancho, alto);
            String texto = r.getText();
            // Each piece either completes the set or returns null. A malformed piece is skipped
            // and scanning goes on. Pieces that do not match stop the scan with an error.
            if (texto.startsWith(QrPartes.PREFIJO)) {
                try {
                    texto = partes.anadir(texto);
                } catch (IllegalArgumentException malFormada) {
                    Log.w(TAG, "parte X39QP2: mal formada, se ignora: "
                        + malFormada.getMessage());
                    return;
                } catch (QrPartes.Mezcla error) {
                    // Partes que no casan: se para y se devuelve el error.
                    hecho = true;
                    Log.w(TAG, "PARADA: partes de dos identidades distintas o conjunto que no cuadra");
                    runOnUiThread(() -> {
                        // The error also comes back with RESULT_OK, so callers must check which
                        // extra is present.
                        setResult(Activity.RESULT_OK,
                            new Intent().putExtra(RESULTADO_ERROR, "mezcla"));
                        finish();
                    });
                    return;
                }
                Log.i(TAG, "partes leídas: " + partes.leidas() + " de " + partes.totales());
                // Zeroing this lets the next frame bypass the 500 ms throttle, so the part count
                // shows at once.
                ultimaEvaluacion = 0; // el aviso se refresca en el siguiente fotograma
                if (texto == null) return;
                Log.i(TAG, "QR por partes completo: " + partes.totales() + " partes");
            }
            // A completed multi-part text must also pass this prefix check. If it fails, scanning
            // continues.
            if (!texto.startsWith("X39ID1:")) {
                // Leído, pero no es nuestro: se sigue escaneando.
                Log.w(TAG, "QR leído pero no es una identidad de x39 (empieza por «"
                    + texto.substring(0, Math.min(8, texto.length())) + "»)");
                return;
            }
            hecho = true;
            Log.i(TAG, "leído en " + (SystemClock.elapsedRealtime() - inicio)
                + " ms, " + fotogramas + " fotogramas, " + ancho + "×" + alto);
            final String identidad = texto;
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK, new Intent().putExtra(RESULTADO_TEXTO, identidad));
                finish();
            });
        } catch (NotFoundException e) {
            // Nada que leer en este fotograma; seguimos escuchando.
            sinPatron++;
            long ahora = SystemClock.elapsedRealtime();
            // The summary is logged at most every 3 seconds.
            if (ahora - ultimoResumen > 3000) {
                ultimoResumen = ahora;
                Log.i(TAG, "no localiza el patrón: " + sinPatron + " fotogramas sin QR, "
                    + localizadoSinLeer + " localizados sin leer, "
                    + (ahora - inicio) + " ms");
            }
        } catch (ChecksumException | FormatException e) {
            localizadoSinLeer++;
        } catch (Exception e) {
            Log.w(TAG, "fallo al analizar el fotograma: " + e);
        }
    }

    /**
     * Intenta leer el QR con la imagen entera (binarización híbrida) y,
     * si los datos alcanzan, con la imagen reducida a la mitad (híbrida
     * y por histograma global). Decodificar no es seguro entre hilos, de
     * ahí el único de análisis; y el lector se limpia en cada vuelta,
     * falle o acierte.
     */
    private Result decodificar(byte[] bytes, int fila, int ancho, int alto) throws ReaderException {
        // Si nada se localiza, NotFoundException; si algo se localizó sin
        // poder leerse, ese fallo.
        ReaderException porAhora = NotFoundException.getNotFoundInstance();
        // The row stride is passed as the data width so that padded rows are skipped. Capping the
        // crop width at fila keeps left + width within the data width, as the source requires.
        LuminanceSource entera = new PlanarYUVLuminanceSource(
            bytes, fila, alto, 0, 0, Math.min(fila, ancho), alto, false);
        // La mitad en cada eje, solo si los datos cubren la imagen entera.
        LuminanceSource reducida = bytes.length >= fila * (alto - 1) + ancho
            ? new Reducida(bytes, fila, ancho, alto) : null;
        java.util.ArrayList<BinaryBitmap> fotos = new java.util.ArrayList<>();
        fotos.add(new BinaryBitmap(new HybridBinarizer(entera)));
        if (reducida != null) {
            fotos.add(new BinaryBitmap(new HybridBinarizer(reducida)));
            fotos.add(new BinaryBitmap(new GlobalHistogramBinarizer(reducida)));
        }
        for (BinaryBitmap bmp : fotos) {
            try {
                return lector.decode(bmp, pistas);
            } catch (ReaderException fallo) {
                // Un QR localizado pero ilegible vale más saberlo.
                if (!(fallo instanceof NotFoundException)) porAhora = fallo;
            } finally {
                // The reader is reset after every attempt, whether it succeeded or failed.
                lector.reset();
            }
        }
        // This is still the shared NotFound instance when no attempt located anything.
        throw porAhora;
    }

    /** Media de luminancia del fotograma, muestreada cada 16 píxeles en cada eje. */
    private static int brilloMedio(byte[] bytes, int fila, int ancho, int alto) {
        long suma = 0;
        int cuenta = 0;
        // For 1920×1080 this samples 120 × 68 = 8160 pixels. The bounds check skips samples past
        // the end of the copied buffer.
        for (int y = 0; y < alto; y += 16) {
            for (int x = 0; x < ancho; x += 16) {
                int i = y * fila + x;
                if (i < bytes.length) {
                    suma += bytes[i] & 0xFF;
                    cuenta++;
                }
            }
        }
        return cuenta == 0 ? 0 : (int) (suma / cuenta);
    }

    /**
     * Elige el aviso de pantalla, como mucho cada medio segundo: alejarse
     * si el foco está en su mínimo, más luz si la imagen es oscura, las
     * partes leídas o, si no, apuntar.
     */
    private void evaluarAvisos(int brillo) {
        long ahora = SystemClock.elapsedRealtime();
        if (ahora - ultimaEvaluacion < 500) return;
        ultimaEvaluacion = ahora;

        // Diopters grow as the subject comes closer. "Too close" means within 3% of the minimum:
        // with focoMinimo 10 (10 cm), that is at 9.7 or more. A fixed-focus lens (0) never counts
        // as close.
        boolean cerca = focoMinimo > 0f && focoDioptrias >= focoMinimo * 0.97f;
        // Brightness is on a 0–255 scale. Dark also covers a normal-looking image that needs ISO
        // 1600 or more and at least 30 ms of exposure.
        boolean oscuro = brillo < 60 || (iso >= 1600 && exposicionNs >= 30_000_000L);
        String texto;
        // Priority runs from closeness, to light, to part progress, to the default prompt.
        if (cerca) texto = getString(R.string.x39_escaner_alejate,
            Math.round(100f / focoMinimo));
        else if (oscuro) texto = getString(R.string.x39_escaner_mas_luz);
        else if (partes.leidas() > 0) texto = getString(R.string.x39_escaner_partes,
            partes.leidas(), partes.totales());
        else texto = getString(R.string.x39_escaner_apunta);
        // setText runs only when the message changes.
        if (texto.equals(ultimoAvisoPantalla)) return;
        ultimoAvisoPantalla = texto;
        Log.i(TAG, "aviso: " + texto + " (foco " + focoDioptrias + " dp, mínimo " + focoMinimo
            + " dp, brillo " + brillo + ", ISO " + iso + ", exposición " + exposicionNs / 1_000_000 + " ms)");
        runOnUiThread(() -> aviso.setText(texto));
    }

    /** La mitad en cada eje. Y[x,y] = (O[2x,2y] + O[2x+1,2y] + O[2x,2y+1] + O[2x+1,2y+1]) >> 2. */
    private static final class Reducida extends LuminanceSource {
        private final byte[] px;

        Reducida(byte[] bytes, int fila, int ancho, int alto) {
            // An odd last column or row is dropped; a width of 1921 gives 960. Averaging
            // truncates: 10+11+11+11 = 43, which shifts to 10.
            super(ancho / 2, alto / 2);
            int ancho2 = getWidth();
            int alto2 = getHeight();
            px = new byte[ancho2 * alto2];
            for (int y = 0; y < alto2; y++) {
                int f0 = 2 * y * fila;
                int f1 = f0 + fila;
                for (int x = 0; x < ancho2; x++) {
                    int s = (bytes[f0 + 2 * x] & 0xFF) + (bytes[f0 + 2 * x + 1] & 0xFF)
                        + (bytes[f1 + 2 * x] & 0xFF) + (bytes[f1 + 2 * x + 1] & 0xFF);
                    px[y * ancho2 + x] = (byte) (s >> 2);
                }
            }
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // The caller's array is reused only when it can hold a full row.
            if (row == null || row.length < getWidth()) row = new byte[getWidth()];
            System.arraycopy(px, y * getWidth(), row, 0, getWidth());
            return row;
        }

        @Override
        public byte[] getMatrix() {
            // The array is exactly width × height, row by row, with no padding.
            return px;
        }
    }

}
