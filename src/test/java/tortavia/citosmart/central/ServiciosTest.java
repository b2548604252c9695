/*
 * Tests the `ServiciosNuevaEPS` request form opened from menu item 2 of `Contactos`. Each test
 * reaches the form through `Escenario`, fills fields and spinners, plays the camera and signature
 * results, and clicks buttons with the main looper idled after each. FTP uploads go to a
 * `ServidorFtp` opened in try-with-resources, and checks look at the files under its root in the
 * `Escenario.IMEI` folder, which each test creates before sending. The last test calls
 * `Ftp.connect` directly for both directions.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** El formulario de solicitudes (ServiciosNuevaEPS) abierto desde el menú de Contactos. */
@RunWith(RobolectricTestRunner.class)
public class ServiciosTest {
	ServiciosNuevaEPS Formulario;
	Contactos Principal;

	void abreFormulario() throws Exception {
		Principal = Escenario.arranca();
		// Menu item 2 queues the form, which `abre` then builds.
		shadowOf(Principal).clickMenuItem(2);
		Formulario = Escenario.abre(Principal, ServiciosNuevaEPS.class).get();
	}

	void escribe(int Id, String Texto) {
		((EditText) Formulario.findViewById(Id)).setText(Texto);
	}

	String texto(int Id) {
		return ((EditText) Formulario.findViewById(Id)).getText().toString();
	}

	/**
	 * The selection listener runs from the looper, hence the idle.
	 */
	void elige(int Spinner, int Posicion) {
		((Spinner) Formulario.findViewById(Spinner)).setSelection(Posicion);
		ShadowLooper.idleMainLooper();
	}

	void pulsa(int Id) {
		Formulario.findViewById(Id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Cédula, name and phone are three of the required fields; a request also needs a service.
	 */
	void llenaBasicos() {
		escribe(R.id.EdtCedulaNEPS, "80123456");
		escribe(R.id.EdtTexNombreNEPS, "ANA RUIZ");
		escribe(R.id.EdtTextTelefonoNEPS, "3001234567");
	}

	/** Pulsa el botón del documento, la cámara entrega una foto y vuelve con RESULT_OK. */
	void fotografia(int Boton) throws Exception {
		pulsa(Boton);
		Intent Camara = shadowOf(Formulario).getNextStartedActivityForResult().intent;
		// There is no camera, so a 40x20 JPEG is written to the path the intent names before the
		// result is sent.
		File Foto = new File(((Uri) Camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream Salida = new FileOutputStream(Foto)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, Salida);
		}
		shadowOf(Formulario).receiveResult(Camara, Activity.RESULT_OK, null);
	}

	/**
	 * Returns an empty list while the folder does not exist. Sorting by natural order gives
	 * Documento1, Documento2, Firma, Servicio, which the index checks rely on.
	 */
	List<String> subidos(ServidorFtp Servidor) {
		String[] Archivos = new File(Servidor.Raiz, Escenario.IMEI).list();
		List<String> Lista = new ArrayList<>(Arrays.asList(Archivos == null ? new String[0] : Archivos));
		Lista.sort(null);
		return Lista;
	}

	@Test
	public void camposLimitadosServiciosRadiosAyudaYCedula() throws Exception {
		abreFormulario();
		// The cédula field keeps 15 characters and the phone field 13.
		escribe(R.id.EdtCedulaNEPS, "1234567890123456");
		assertEquals("123456789012345", texto(R.id.EdtCedulaNEPS));
		escribe(R.id.EdtTextTelefonoNEPS, "30012345678901");
		assertEquals("3001234567890", texto(R.id.EdtTextTelefonoNEPS));

		// Service 1 shows the document button, while service 2 hides it.
		elige(R.id.SpnServicio1, 1);
		assertEquals(View.VISIBLE, Formulario.findViewById(R.id.ImgBtnDoc1).getVisibility());
		elige(R.id.SpnServicio1, 2);
		assertEquals(View.GONE, Formulario.findViewById(R.id.ImgBtnDoc1).getVisibility());
		assertEquals(View.GONE, Formulario.findViewById(R.id.LLServicioDos).getVisibility());
		RadioGroup Otro = Formulario.findViewById(R.id.RadioGD1);
		// The first radio option of `RadioGD1` shows the second service and the third-service
		// option, the second option hides them again, and `RadioGD2` likewise shows the third
		// service.
		Otro.check(Otro.getChildAt(0).getId());
		assertEquals(View.VISIBLE, Formulario.findViewById(R.id.LLServicioDos).getVisibility());
		assertEquals(View.VISIBLE, Formulario.findViewById(R.id.LLOtroSTres).getVisibility());
		RadioGroup Tercero = Formulario.findViewById(R.id.RadioGD2);
		Tercero.check(Tercero.getChildAt(0).getId());
		assertEquals(View.VISIBLE, Formulario.findViewById(R.id.LLServicioTres).getVisibility());
		Otro.check(Otro.getChildAt(1).getId());
		assertEquals(View.GONE, Formulario.findViewById(R.id.LLServicioDos).getVisibility());

		final List<ShadowMediaPlayer> Sonidos = new ArrayList<>();
		// Every media source reports a 100 ms length so the player can prepare, and each player
		// created is collected.
		ShadowMediaPlayer.setMediaInfoProvider(Fuente -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((Reproductor, Sombra) -> Sonidos.add(Sombra));
		// Touching the name field picks which help audio the help button plays: `R.raw.nombre`.
		Formulario.findViewById(R.id.EdtTexNombreNEPS).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		pulsa(R.id.imgVAyudaNEPS);
		assertEquals(1, Sonidos.size());
		assertEquals(R.raw.nombre, Sonidos.get(0).getSourceResId());
		assertTrue(Sonidos.get(0).isReallyPlaying());

		// With the scanner app present, the code button starts it for a result.
		Escenario.instala(Formulario, "com.manateeworks.barcodescanners");
		pulsa(R.id.imgBtnCedulaNEPS);
		Intent Pedida = shadowOf(Formulario).getNextStartedActivityForResult().intent;
		((ClipboardManager) Formulario.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", MinutaTest.CEDULA));
		// A cancelled scan reads the clipboard and splits the reading between the cédula and name
		// fields.
		shadowOf(Formulario).receiveResult(Pedida, Activity.RESULT_CANCELED, null);
		assertEquals("1023456789", texto(R.id.EdtCedulaNEPS));
		assertEquals("PEREZ GOMEZ JUAN CARLOS ", texto(R.id.EdtTexNombreNEPS));
		((ClipboardManager) Formulario.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", MinutaTest.CORTA));
		shadowOf(Formulario).receiveResult(Pedida, Activity.RESULT_CANCELED, null);
		// The short reading gives a shorter number and two surnames.
		assertEquals("1234567", texto(R.id.EdtCedulaNEPS));
		assertEquals("PEREZ GOMEZ ", texto(R.id.EdtTexNombreNEPS));
	}

	@Test
	public void enviarValidaGuardaYSubePorFtp() throws Exception {
		abreFormulario();
		try (ServidorFtp Servidor = new ServidorFtp()) {
			new File(Servidor.Raiz, Escenario.IMEI).mkdir();
			llenaBasicos();
			pulsa(R.id.ImgVEnviaSNEPS);
			assertTrue(ShadowToast.showedToast("Debe llenar mínimo los campos: Cédula, Nombre, Teléfono y elegir Solicitud"));
			// A rejected send writes nothing to `PathMultimedia`.
			assertEquals("[]", Arrays.toString(new File(Utilidades.PathMultimedia).list()));

			elige(R.id.SpnServicio1, 2);
			pulsa(R.id.ImgVEnviaSNEPS);
			List<String> Subidos = subidos(Servidor);
			assertEquals(1, Subidos.size());
			// The uploaded name is "Servicio_", the device id, the cédula and a further suffix.
			assertTrue(Subidos.get(0), Subidos.get(0).startsWith("Servicio_" + Escenario.IMEI + "_80123456_"));
			String Solicitud = new String(Files.readAllBytes(new File(new File(Servidor.Raiz, Escenario.IMEI), Subidos.get(0)).toPath()));
			assertTrue(Solicitud, Solicitud.contains("Cedula: 80123456\nNombre: ANA RUIZ\nTelefono: 3001234567\nCorreo: SinCorreo\nSolicitud: Trámites\n"));
			// After a successful upload the local folder is emptied and the form cleared.
			assertEquals("[]", Arrays.toString(new File(Utilidades.PathMultimedia).list()));
			assertEquals("", texto(R.id.EdtCedulaNEPS));
		}
	}

	@Test
	public void autorizacionesPidenFotoYSubenDocumentosYFirma() throws Exception {
		abreFormulario();
		try (ServidorFtp Servidor = new ServidorFtp()) {
			new File(Servidor.Raiz, Escenario.IMEI).mkdir();
			llenaBasicos();
			elige(R.id.SpnServicio1, 1);
			pulsa(R.id.ImgVEnviaSNEPS);
			// Service 1 cannot be sent until its document has a photo, and nothing is uploaded.
			assertTrue(ShadowToast.showedToast("Debe tomar foto al documento"));
			assertEquals("[]", subidos(Servidor).toString());

			fotografia(R.id.ImgBtnDoc1);
			RadioGroup Otro = Formulario.findViewById(R.id.RadioGD1);
			Otro.check(Otro.getChildAt(0).getId());
			elige(R.id.SpnServicio2, 1);
			fotografia(R.id.ImgBtnDoc2);
			assertTrue(((ImageView) Formulario.findViewById(R.id.ImgVDocumento1)).getDrawable() instanceof BitmapDrawable);
			assertTrue(((ImageView) Formulario.findViewById(R.id.ImgVDocumento2)).getDrawable() instanceof BitmapDrawable);

			pulsa(R.id.ImgBtnFirmaNEPS);
			Escenario.firma(Formulario, true);
			assertTrue(((ImageView) Formulario.findViewById(R.id.ImgVFirmaNEPS)).getDrawable() instanceof BitmapDrawable);

			pulsa(R.id.ImgVEnviaSNEPS);
			List<String> Subidos = subidos(Servidor);
			// Two documents, the signature and the request text, in the sorted order `subidos`
			// gives.
			assertEquals(Subidos.toString(), 4, Subidos.size());
			assertTrue(Subidos.get(0).startsWith("Documento1_80123456_"));
			assertTrue(Subidos.get(1).startsWith("Documento2_80123456_"));
			assertEquals("Firma_80123456_" + Escenario.IMEI + ".jpg", Subidos.get(2));
			assertTrue(Subidos.get(3).startsWith("Servicio_"));

			// La siguiente solicitud empieza sin servicios: solo Trámites no pide foto
			llenaBasicos();
			escribe(R.id.EdtCedulaNEPS, "80999999");
			elige(R.id.SpnServicio1, 2);
			pulsa(R.id.ImgVEnviaSNEPS);
			// Only one more file, the request text, since Trámites needs no photo.
			assertEquals(5, subidos(Servidor).size());
		}
	}

	@Test
	public void cancelarLimpiaYSubeLoPendiente() throws Exception {
		abreFormulario();
		try (ServidorFtp Servidor = new ServidorFtp()) {
			new File(Servidor.Raiz, Escenario.IMEI).mkdir();
			// A file left in `PathMultimedia` before cancelling must be uploaded by Cancelar and
			// then removed.
			Files.write(new File(Utilidades.PathMultimedia, "Pendiente.txt").toPath(), "x".getBytes());
			llenaBasicos();
			pulsa(R.id.ImgVCancelaSNEPS);
			assertEquals("", texto(R.id.EdtTexNombreNEPS));
			assertEquals("[Pendiente.txt]", subidos(Servidor).toString());
			assertEquals("[]", Arrays.toString(new File(Utilidades.PathMultimedia).list()));
		}
	}

	@Test
	public void llamarAlAsesorYVideollamadaPorWhatsApp() throws Exception {
		abreFormulario();
		pulsa(R.id.imgVLlamadaNEPS);
		Intent Llamada = shadowOf(Formulario).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, Llamada.getAction());
		// The advisor's number comes from the seeded data.
		assertEquals("tel:+573007778899", Llamada.getData().toString());
		// Before the call starts, the app records it as the current apartment with "-Asesor" and
		// opens an outgoing call log.
		assertEquals("+573007778899-Asesor", Utilidades.AptoActual);
		assertTrue(Utilidades.LogLlamada.startsWith("\nLlamada Saliente FechaIni:"));

		Escenario.instala(Formulario, "com.whatsapp");
		// Set directly rather than connecting `ServicioAccesibilidad`, so the video call goes
		// straight to WhatsApp.
		Utilidades.Accesibilidad = 2;
		pulsa(R.id.imgVLogoNEPS);
		Intent Video = shadowOf(Formulario).getNextStartedActivity();
		assertEquals("573007778899@s.whatsapp.net", Video.getStringExtra("jid"));
		assertEquals("VideoLlamadaWP", Utilidades.TipoLlamada);

		// El número del asesor guardado sin "+" y con extensión
		Utilidades.borraRegistros("maestro_consultas", "Datos LIKE '+573007778899%'");
		// The stored data starts without "+" and carries "-1" after the number, yet the jid must
		// come out the same.
		Utilidades.insertaRegistro("maestro_consultas", "IdCliente,Datos", new String[] { "40", "573007778899-1 ASESOR SALUD|1|AAA111|0|0|-asesor@ejemplo.example" });
		// The form is opened again so the new advisor data is read.
		shadowOf(Principal).clickMenuItem(2);
		Formulario = Escenario.abre(Principal, ServiciosNuevaEPS.class).get();
		pulsa(R.id.imgVLogoNEPS);
		assertEquals("573007778899@s.whatsapp.net", shadowOf(Formulario).getNextStartedActivity().getStringExtra("jid"));
	}

	@Test
	public void ftpSubeAProyectoYAplicacionYDescarga() throws Exception {
		Escenario.arranca();
		try (ServidorFtp Servidor = new ServidorFtp()) {
			File Destino = new File(Servidor.Raiz, "Edificio/Bitacora");
			Destino.mkdirs();
			Files.write(new File(Utilidades.PathImagenes, "reporte.txt").toPath(), "hola".getBytes());
			// The arguments are host, user, password, port 21, file name, local path, project and
			// folder. Mode 1 uploads the file from `PathImagenes` into "Edificio/Bitacora".
			assertTrue(new Ftp().connect("localhost", Utilidades.UsuarioFTP, Utilidades.ClaveFTP, 21, "reporte.txt", "", "Edificio", "Bitacora", 1));
			assertArrayEquals("hola".getBytes(), Files.readAllBytes(new File(Destino, "reporte.txt").toPath()));

			Files.write(new File(Servidor.Raiz, "config.txt").toPath(), "datos".getBytes());
			String Local = Utilidades.PathDownload + "config.txt";
			// Mode 0 downloads a file at the server root to the given local path, with empty
			// project and folder.
			assertTrue(new Ftp().connect("localhost", Utilidades.UsuarioFTP, Utilidades.ClaveFTP, 21, "config.txt", Local, "", "", 0));
			assertArrayEquals("datos".getBytes(), Files.readAllBytes(new File(Local).toPath()));
		}
	}
}
