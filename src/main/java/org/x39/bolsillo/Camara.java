package org.x39.bolsillo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.belverix.evidencia.R;

/**
 * Camera2 mínima: vista previa por {@link TextureView}, disparo de FOTO (lector JPEG) y grabación
 * de VÍDEO (MediaRecorder más sesión única vista+codificador, así la vista previa se mantiene
 * durante la grabación). Los resultados se entregan por la interfaz {@link Resultado}.
 */
final class Camara {

  interface Resultado {
    /** Los bytes son JPEG listo para etiquetar. */
    void foto(byte[] jpeg);

    /** El vídeo queda en el archivo indicado, con su duración en ms. */
    void video(File archivo, long duracionMs);

    /** Ha arrancado la grabadora; la UI puede pasar al modo parar. */
    void grabando();

    /** Fallo (permiso ausente, cámara ocupada, grabación inválida). */
    void error(String mensaje);
  }

  private final Activity actividad;
  private final TextureView vista;
  private final Resultado resultado;

  private HandlerThread hilo;
  private Handler handler;
  private CameraDevice dispositivo;
  private CameraCaptureSession sesion;
  private ImageReader lector;           // foto JPEG
  private MediaRecorder grabadora;      // vídeo
  private Size tamPreview, tamVideo;
  private boolean cerrada;
  private boolean grabando;             // MediaRecorder en marcha
  private File archivoVideo;            // destino del vídeo en curso
  private long inicioGrabacion;         // inicio de la grabación, para la duración reportada

  Camara(Activity actividad, TextureView vista, Resultado resultado) {
    this.actividad = actividad;
    this.vista = vista;
    this.resultado = resultado;
  }

  /** Abre la cámara trasera y empieza la vista previa. Al pausar: {@link #cerrar()}. */
  void abrir() {
    // Clears the closed flag so a camera reopened after cerrar accepts callbacks again.
    cerrada = false;
    hilo = new HandlerThread("x39-camara");
    hilo.start();
    handler = new Handler(hilo.getLooper());
    vista.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int an, int al) {
        iniciar();
        // Posted so the transform uses sizes measured after layout.
        vista.post(() -> ajustarTransformacion(an, al)); // mide tras el layout
      }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int an, int al) {
        if (tamPreview != null)  // ajusta buffers pero NO reconfigura la sesión
          st.setDefaultBufferSize(tamPreview.getWidth(), tamPreview.getHeight());
        ajustarTransformacion(an, al);
      }
      // Returning true lets the TextureView release the SurfaceTexture itself.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
    });
    // If the surface already exists, the listener's available callback will not fire, so the
    // camera is started directly.
    if (vista.isAvailable()) iniciar();
  }

  private void iniciar() {
    if (cerrada || handler == null) return;
    try {
      CameraManager mgr = (CameraManager) actividad.getSystemService(Context.CAMERA_SERVICE);
      // Cámara trasera; si no hubiera, se informa del error.
      String id = null;
      for (String c : mgr.getCameraIdList()) {
        Integer f = mgr.getCameraCharacteristics(c).get(CameraCharacteristics.LENS_FACING);
        if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) { id = c; break; }
      }
      if (id == null) {
        resultado.error(actividad.getString(R.string.x39_cam_sin_trasera));
        return;
      }
      StreamConfigurationMap mapa = mgr.getCameraCharacteristics(id)
          .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (mapa == null) {
        resultado.error(actividad.getString(R.string.x39_cam_sin_tamanos));
        return;
      }
      // Tamaño de preview: entre las salidas de la superficie de preview, el más cercano al
      // aspecto de la vista y, después, a su área.
      Size[] tamsPreview = mapa.getOutputSizes(SurfaceTexture.class);
      if (tamsPreview == null || tamsPreview.length == 0) {
        resultado.error(actividad.getString(R.string.x39_cam_sin_tamanos_disponibles));
        return;
      }
      // Uses the view's current size, and a zero size makes elegirTamano return the first listed
      // size. The video size is then matched to this preview size, not to the view.
      tamPreview = elegirTamano(tamsPreview, vista.getWidth(), vista.getHeight());
      // Vídeo: entre los tamaños grabables, el que mejor se ajusta al preview (aspecto y área).
      tamVideo = elegirTamano(mapa.getOutputSizes(MediaRecorder.class),
          tamPreview.getWidth(), tamPreview.getHeight());
      // The permission is checked only after sizes are chosen. Without CAMERA permission the
      // camera is never opened.
      if (actividad.checkSelfPermission(Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED) {
        resultado.error(actividad.getString(R.string.x39_cam_sin_permiso));
        return;
      }
      mgr.openCamera(id, new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice c) { dispositivo = c; abrirPreview(); }
        @Override public void onDisconnected(CameraDevice c) {
          c.close();
          // The field is cleared only while it still refers to this device, so a late callback
          // from an older device does not drop a newer one.
          if (dispositivo == c) dispositivo = null;
        }
        @Override public void onError(CameraDevice c, int error) {
          c.close();
          if (dispositivo == c) dispositivo = null;
          resultado.error(
              actividad.getString(R.string.x39_cam_error, error));
        }
      }, handler);
    } catch (CameraAccessException | SecurityException e) {
      resultado.error(actividad.getString(R.string.x39_cam_no_abrir, e.getMessage()));
    }
  }

  /** Crea el lector de foto y la sesión con la vista previa repetida. */
  private void abrirPreview() {
    if (dispositivo == null || tamPreview == null || !vista.isAvailable()) return;
    try {
      SurfaceTexture st = vista.getSurfaceTexture();
      st.setDefaultBufferSize(tamPreview.getWidth(), tamPreview.getHeight());
      Surface previewSurf = new Surface(st);

      // The JPEG reader holds at most 2 images. Each image must be closed, or acquisition stops
      // once both are held. The reader of an earlier preview (before a video) is closed first.
      if (lector != null) lector.close();
      lector = ImageReader.newInstance(
          tamPreview.getWidth(), tamPreview.getHeight(), ImageFormat.JPEG, 2);
      lector.setOnImageAvailableListener(r -> {
        Image img = null;
        try {
          img = r.acquireLatestImage();
          if (img == null) return;
          ByteBuffer buf = img.getPlanes()[0].getBuffer();
          // The bytes are copied before close because the plane buffer is no longer valid after
          // img.close, and the UI thread runs later.
          byte[] jpeg = new byte[buf.remaining()];
          buf.get(jpeg);
          actividad.runOnUiThread(() -> resultado.foto(jpeg));
        } finally {
          if (img != null) img.close();
        }
      }, handler);

      // peticion es el builder de la petición REPETIDA (sin target del lector): el disparo
      // construye el suyo aparte.
      final CaptureRequest.Builder peticion =
          dispositivo.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      peticion.addTarget(previewSurf);

      // Creating a session closes any previous session on this device. Both the preview and reader
      // surfaces must be listed here for any request to target them.
      dispositivo.createCaptureSession(Arrays.asList(previewSurf, lector.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession s) {
              // A configuration that finishes after cerrar or after a disconnection is not kept.
              if (dispositivo == null || cerrada) return;
              sesion = s;
              try {
                // Preview continuo con autoenfoque.
                peticion.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                s.setRepeatingRequest(peticion.build(), null, handler);
                vista.post(() -> ajustarTransformacion(vista.getWidth(), vista.getHeight()));
              } catch (CameraAccessException e) {
                resultado.error(
                    actividad.getString(R.string.x39_cam_no_iniciar_preview, e.getMessage()));
              }
            }
            @Override public void onConfigureFailed(CameraCaptureSession s) {
              resultado.error(
                  actividad.getString(R.string.x39_cam_no_configurar_preview));
            }
          }, handler);
    } catch (CameraAccessException | IllegalStateException e) {
      resultado.error(actividad.getString(R.string.x39_cam_error_preview, e.getMessage()));
    }
  }

  // --------------------------------------------------------------------------
  // VÍDEO: MediaRecorder en marcha
  // --------------------------------------------------------------------------

  /** ¿Hay grabación de vídeo en curso? */
  boolean grabando() { return grabando; }

  /** Duración transcurrida de la grabación en curso, en ms (0 si no hay). */
  long duracionGrabacionMs() {
    // Zero when not recording or when the start time was never set.
    return (grabando && inicioGrabacion != 0L) ? System.currentTimeMillis() - inicioGrabacion : 0L;
  }

  /** Captura FOTO (JPEG plano; entregado al llamador en {@link Resultado#foto}). */
  void disparar() {
    tomarFoto();
  }

  /** Inicia el VÍDEO a {@code destino}. {@code conAudio} se ignora. */
  void grabar(File destino, boolean conAudio) {
    iniciarVideo(destino);
  }

  /** Detiene el VÍDEO y entrega el archivo por {@link Resultado#video}. */
  void parar() {
    detenerVideo();
  }

  /**
   * Dispara una FOTO. El JPEG llega al lector (callback de {@link #abrirPreview}) y se
   * entrega por {@link Resultado#foto}.
   */
  void tomarFoto() {
    if (dispositivo == null || sesion == null || lector == null) return;
    try {
      CaptureRequest.Builder petic =
          dispositivo.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      petic.addTarget(lector.getSurface());
      petic.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      // Durante un vídeo la sesión no lleva el lector: capture lanza IllegalArgumentException.
      sesion.capture(petic.build(), null, handler);
    } catch (CameraAccessException | IllegalStateException
        | IllegalArgumentException e) {
      resultado.error(actividad.getString(R.string.x39_cam_no_foto, e.getMessage()));
    }
  }

  /**
   * Empieza a grabar VÍDEO a {@code destino} (esta clase configura el MediaRecorder y, ya
   * parado, entrega el archivo por {@link Resultado#video}).
   */
  void iniciarVideo(File destino) {
    if (dispositivo == null || tamVideo == null || !vista.isAvailable() || grabando) return;
    this.archivoVideo = destino;
    grabadora = new MediaRecorder();
    try {
      // MediaRecorder setters must keep this order: sources, output format, then file, encoding
      // parameters and encoders, then prepare. Otherwise they throw IllegalStateException.
      grabadora.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      // Se graba también el audio del micrófono.
      grabadora.setAudioSource(MediaRecorder.AudioSource.MIC);
      grabadora.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      grabadora.setOutputFile(destino.getAbsolutePath());
      grabadora.setVideoEncodingBitRate(8_000_000);
      grabadora.setVideoFrameRate(30);
      grabadora.setVideoSize(tamVideo.getWidth(), tamVideo.getHeight());
      grabadora.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      grabadora.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      grabadora.prepare();

      SurfaceTexture st = vista.getSurfaceTexture();
      st.setDefaultBufferSize(tamPreview.getWidth(), tamPreview.getHeight());
      Surface previewSurf = new Surface(st);
      // The recorder surface exists only after prepare.
      Surface recorderSurf = grabadora.getSurface();

      // Única sesión con los dos targets (el preview NO se corta al grabar).
      CaptureRequest.Builder peticion =
          dispositivo.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      peticion.addTarget(previewSurf);
      peticion.addTarget(recorderSurf);

      dispositivo.createCaptureSession(Arrays.asList(previewSurf, recorderSurf),
          new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession s) {
              if (dispositivo == null || cerrada) return;
              sesion = s;
              try {
                peticion.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                // Frames start flowing to the recorder surface before start. grabando becomes true
                // only after start succeeds.
                s.setRepeatingRequest(peticion.build(), null, handler);
                grabadora.start();
                grabando = true;
                inicioGrabacion = System.currentTimeMillis();
                actividad.runOnUiThread(resultado::grabando);
              } catch (CameraAccessException | IllegalStateException e) {
                resultado.error(
                    actividad.getString(R.string.x39_cam_no_iniciar_video, e.getMessage()));
                cancelarGrabacion();
                abrirPreview();
              }
            }
            @Override public void onConfigureFailed(CameraCaptureSession s) {
              resultado.error(actividad.getString(R.string.x39_cam_no_configurar_grabacion));
              cancelarGrabacion();
              abrirPreview();
            }
          }, handler);
    } catch (Exception e) {
      resultado.error(actividad.getString(R.string.x39_cam_error_preparar_video, e.getMessage()));
      cancelarGrabacion();
    }
  }

  /**
   * Para la grabación, libera el MediaRecorder, entrega el archivo y reabre la vista previa
   * de la foto sobre la MISMA superficie.
   */
  void detenerVideo() {
    if (!grabando || grabadora == null) return;
    // Duration is taken before stop, so the time stop itself takes is not counted.
    long ms = System.currentTimeMillis() - inicioGrabacion;
    try {
      // stop throws a RuntimeException when no valid data was recorded, for example when stopping
      // right after start. In that case no file is delivered, and the photo preview comes back.
      grabadora.stop();
    } catch (RuntimeException e) {       // grabación demasiado corta o configuración inválida
      resultado.error(actividad.getString(R.string.x39_cam_grabacion_invalida, e.getMessage()));
      cancelarGrabacion();
      abrirPreview();
      return;
    }
    grabadora.reset();
    grabadora.release();
    grabadora = null;
    grabando = false;
    resultado.video(archivoVideo, ms);
    archivoVideo = null;
    // Vuelve a la vista previa de FOTO.
    abrirPreview();
  }

  private void cancelarGrabacion() {
    if (grabadora != null) {
      // reset and release are guarded separately, so a failing reset still lets release run. With
      // no recorder, this only clears the state, so repeated calls are harmless.
      try { grabadora.reset(); } catch (Exception ignorada) { }
      try { grabadora.release(); } catch (Exception ignorada) { }
    }
    grabadora = null;
    grabando = false;
    archivoVideo = null;
  }

  /**
   * Elige el tamaño que mejor casa con el aspecto y, a igualdad, con el área pedidos.
   * Sin tamaños devuelve 1280x720; sin medidas válidas, el primero.
   */
  private Size elegirTamano(Size[] tamanos, int anchoVista, int altoVista) {
    if (tamanos == null || tamanos.length == 0) return new Size(1280, 720);
    if (anchoVista <= 0 || altoVista <= 0) return tamanos[0];
    double aspectoVista = (double) anchoVista / altoVista;
    Size mejor = tamanos[0];
    double mejorScore = Double.MAX_VALUE;
    for (Size s : tamanos) {
      // Primero el error de ASPECTO (priorizado ×1e12, por encima de cualquier diferencia de
      // área de un sensor), luego la diferencia de área con la medida pedida.
      double aspecto = Math.abs(((double) s.getWidth() / s.getHeight()) - aspectoVista) * 1e12;
      double area = Math.abs((long) s.getWidth() * s.getHeight()
          - (long) anchoVista * altoVista);
      double score = aspecto + area;
      if (score < mejorScore) { mejorScore = score; mejor = s; }
    }
    return mejor;
  }

  /**
   * Encuadre sin deformar: se escala el tamaño de preview (con los ejes girados según la
   * rotación) hasta cubrir la vista (CENTER_CROP) y se rota según la orientación del DISPLAY.
   */
  private void ajustarTransformacion(int anchoVista, int altoVista) {
    if (anchoVista <= 0 || altoVista <= 0 || tamPreview == null) return;
    int rot = actividad.getWindowManager().getDefaultDisplay().getRotation();
    int grados = (rot == Surface.ROTATION_90) ? 90
        : (rot == Surface.ROTATION_180) ? 180
            : (rot == Surface.ROTATION_270) ? 270 : 0;
    float w = tamPreview.getWidth(), h = tamPreview.getHeight();
    // At 90 and 270 degrees the preview's width and height swap before scaling.
    if (grados == 90 || grados == 270) { float t = w; w = h; h = t; } // ejes posrotación
    // Example: a 1920x1080 preview at 90 degrees in a 1080x2340 view gives w=1080 and h=1920, so
    // scale = max(1.0, 1.21875) = 1.21875.
    float escala = Math.max(anchoVista / w, altoVista / h); // CENTER_CROP (cubrir)
    float cx = anchoVista / 2f, cy = altoVista / 2f;
    Matrix m = new Matrix();
    m.setScale(escala, escala, cx, cy);
    if (grados != 0) m.postRotate(grados, cx, cy);
    vista.setTransform(m);
  }

  /** Libera la cámara (y el codificador si grababa). */
  void cerrar() {
    cerrada = true;
    // The session closes first, then the device and reader, then the recorder. quitSafely lets
    // callbacks already queued still run, and those check cerrada.
    try { if (sesion != null) sesion.close(); } catch (Exception ignorada) { }
    try { if (dispositivo != null) dispositivo.close(); } catch (Exception ignorada) { }
    try { if (lector != null) lector.close(); } catch (Exception ignorada) { }
    cancelarGrabacion();
    if (hilo != null) hilo.quitSafely();
    sesion = null; dispositivo = null; lector = null;
  }
}
