/*
 * Tests the `BlockNotas` screen opened for MARIA from the contacts list. Each test seeds and
 * launches the app through `Escenario`, then clicks the list row to reach the screen. It then
 * drives the spinner, buttons and activity results, idling the main looper after each step so
 * posted work and toasts happen. Results are read from the note field, toasts, started intents,
 * files under `Utilidades` paths and the "M" rows of historico_chat. The scanner, camera,
 * recognizer, calendar provider and mail server are played by queued intents, fake resolve info, a
 * custom cursor and a local GreenMail server.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** La minuta de la portería (BlockNotas) abierta desde un residente de Contactos. */
@RunWith(RobolectricTestRunner.class)
public class MinutaTest {
	/**
	 * Raw code text fed both as a scan result and through the clipboard; every reading path must
	 * turn it into exactly `LEIDA`.
	 */
	static final String CEDULA = "PubDSK_1" + "12345670001023456789PEREZ0GOMEZ0JUAN0CARLOS0M19800101";
	/**
	 * The trailing space is part of the expected text, since the note is compared exactly.
	 */
	static final String LEIDA = "1023456789 PEREZ GOMEZ JUAN CARLOS ";
	/** Menos de diez dígitos antes del primer apellido y el texto termina en mayúsculas. */
	static final String CORTA = "PubDSK_1" + "1234567PEREZ0GOMEZ";

	BlockNotas Minuta;
	EditText Nota;

	/**
	 * Row 1 of the contacts list is MARIA, as the stored row "+573004445566|MARIA GOMEZ Apto
	 * 202|…" confirms.
	 */
	void abreMinutaDeMaria() throws Exception {
		Contactos Principal = Escenario.arranca();
		shadowOf((ListView) Principal.findViewById(R.id.LVContactos)).performItemClick(1);
		Minuta = Escenario.abre(Principal, BlockNotas.class).get();
		Nota = Minuta.findViewById(R.id.edtNota);
	}

	/**
	 * The spinner's listener runs from the looper, so it is idled before the next step.
	 */
	void eligeEvento(int Posicion) {
		((Spinner) Minuta.findViewById(R.id.SpnEvento)).setSelection(Posicion);
		ShadowLooper.idleMainLooper();
	}

	void pulsa(int Id) {
		Minuta.findViewById(Id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The query joins each field and ends each row with "|", so MARIA's event reads
	 * "+573004445566|MARIA GOMEZ Apto 202|Domicilio- Pizza|" (Mensaje itself holds a "|"), and no
	 * rows print as "[]".
	 */
	String filasMinuta() {
		return Arrays.toString(Utilidades.Consulta("historico_chat", new String[] { "IdContacto", "Mensaje" }, "TipoMensaje='M'", "|"));
	}

	@Test
	public void guardarEventoYSusAvisos() throws Exception {
		abreMinutaDeMaria();
		// Each rejected attempt shows its own toast: event 14 needs a subject, event 0 a code
		// reading or visitor name, and event 12 must go through the send button. With `Asunto`
		// cleared and 12 still selected, the toast asks for an event.
		eligeEvento(14);
		pulsa(R.id.imgBtnGuardaEvento);
		assertEquals("Debe escribir el asunto", ShadowToast.getTextOfLatestToast());
		eligeEvento(0);
		pulsa(R.id.imgBtnGuardaEvento);
		assertEquals("Debe leer el código de la cédula ó escribir el nombre del visitante", ShadowToast.getTextOfLatestToast());
		eligeEvento(12);
		pulsa(R.id.imgBtnGuardaEvento);
		assertEquals("Envíelo con el botón de enviar", ShadowToast.getTextOfLatestToast());
		BlockNotas.Asunto = "";
		pulsa(R.id.imgBtnGuardaEvento);
		assertEquals("Debe elegir un evento", ShadowToast.getTextOfLatestToast());
		// None of the rejected attempts may have stored a row.
		assertEquals("[]", filasMinuta());

		// Position 1 is "Domicilio"; it is stored as the event name, "- " and the note.
		eligeEvento(1);
		Nota.setText("Pizza");
		pulsa(R.id.imgBtnGuardaEvento);
		assertEquals("Evento guardado", ShadowToast.getTextOfLatestToast());
		assertEquals("[+573004445566|MARIA GOMEZ Apto 202|Domicilio- Pizza|]", filasMinuta());
	}

	@Test
	public void historicoDeEventosYElAdministradorVeTodo() throws Exception {
		abreMinutaDeMaria();
		eligeEvento(1);
		Nota.setText("Pizza");
		pulsa(R.id.imgBtnGuardaEvento);
		// A second resident's event, inserted directly, that only the administrator view should
		// include.
		Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora",
				new String[] { "+573001112233", "JUAN PEREZ Apto 101|Domicilio- Gas", "", "M", "2026-12-01", "09:00:00" });

		pulsa(R.id.imgBtnHistorico);
		// The history button writes only MARIA's own event into the note, in the
		// "Evento:/Fecha:/Hora:" form.
		assertTrue(Nota.getText().toString(), Nota.getText().toString().matches("Evento: Domicilio- Pizza\nFecha:\\S+ Hora:\\S+\n"));
		// With "ADMCM_1" as the third argument both residents' events come back.
		String Todos = Utilidades.getLogMinuta("+573004445566", "Domicilio", "ADMCM_1");
		assertTrue(Todos, Todos.contains("Domicilio- Gas") && Todos.contains("Domicilio- Pizza"));
	}

	@Test
	public void enviaPorWhatsAppSoloConLaAccesibilidadActiva() throws Exception {
		abreMinutaDeMaria();
		Escenario.instala(Minuta, "com.whatsapp");
		eligeEvento(1);
		Nota.setText("Pizza");
		pulsa(R.id.imgBtnEnviaW);
		// Before the accessibility service has connected, sending opens the accessibility settings
		// and shares nothing.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Minuta).getNextStartedActivity().getAction());

		// Connecting the service is what lets the next send go to WhatsApp.
		Robolectric.setupService(ServicioAccesibilidad.class).onServiceConnected();
		Nota.setText("Pizza");
		pulsa(R.id.imgBtnEnviaW);
		Intent Envio = shadowOf(Minuta).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, Envio.getAction());
		assertEquals("com.whatsapp", Envio.getPackage());
		// The jid is the number without "+" followed by "@s.whatsapp.net".
		assertEquals("573004445566@s.whatsapp.net", Envio.getStringExtra("jid"));
		assertTrue(Envio.getStringExtra(Intent.EXTRA_TEXT).contains("Tipo evento: Domicilio\n"));
		eligeEvento(0);
		pulsa(R.id.imgBtnEnviaW);
		assertEquals("Debe leer el código de la cédula ó escribir el nombre del visitante", ShadowToast.getTextOfLatestToast());

		// Gives a current apartment and a call start and end, so that events 12 and 13 have a call
		// to export.
		Utilidades.AptoActual = "+573004445566-" + Utilidades.Apartamentos[1];
		Utilidades.CalculaFechaHoraInicial("Entrante", "Inicial");
		Utilidades.CalculaFechaHoraInicial("", "Final");
		for (int Evento : new int[] { 12, 13 }) {
			eligeEvento(Evento);
			pulsa(R.id.imgBtnEnviaW);
			Envio = shadowOf(Minuta).getNextStartedActivity();
			File Csv = new File(((Uri) Envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// The file name before the first "_" tells the export apart: event 12 gives
			// "Llamadas", 13 gives "Minuta".
			assertEquals(Evento == 12 ? "Llamadas" : "Minuta", Csv.getName().substring(0, Csv.getName().indexOf('_')));
			// The file must not be empty and must sit directly in `PathWhatsAppVX`, which ends in
			// "/".
			assertTrue(Csv.getParent() + "/", Csv.length() > 0 && (Csv.getParent() + "/").equals(Utilidades.PathWhatsAppVX));
			assertEquals("573004445566@s.whatsapp.net", Envio.getStringExtra("jid"));
		}
	}

	@Test
	public void firmaSeGuardaYSeMuestraYCancelarNoGuardaNada() throws Exception {
		abreMinutaDeMaria();
		pulsa(R.id.imgBtnFirma);
		// A cancelled signature only shows a toast; no file named after apartment 202 is written.
		Escenario.firma(Minuta, false);
		assertEquals("Firma no insertada", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Utilidades.PathWhatsAppVX + "202.jpg").exists());

		pulsa(R.id.imgBtnFirma);
		Escenario.firma(Minuta, true);
		assertTrue(new File(Utilidades.PathWhatsAppVX + "202.jpg").exists());
		// A saved signature is also shown in the photo view as a bitmap.
		assertTrue(((ImageView) Minuta.findViewById(R.id.ImgVFoto)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void cedulaLeidaQuedaEnLaNotaPorCadaCamino() throws Exception {
		abreMinutaDeMaria();
		pulsa(R.id.imgBtnCedula);
		Intent Lector = shadowOf(Minuta).getNextStartedActivityForResult().intent;
		// The code button asks the ZXing scanner for a result.
		assertEquals("com.google.zxing.client.android.SCAN", Lector.getAction());
		shadowOf(Minuta).receiveResult(Lector, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CEDULA));
		assertEquals(LEIDA, Nota.getText().toString());

		ClipboardManager Portapapeles = (ClipboardManager) Minuta.getSystemService(Context.CLIPBOARD_SERVICE);
		Nota.setText("");
		Portapapeles.setPrimaryClip(ClipData.newPlainText("", CEDULA));
		// A cancelled scan with no data falls back to reading the clipboard.
		shadowOf(Minuta).receiveResult(Lector, Activity.RESULT_CANCELED, null);
		assertEquals(LEIDA, Nota.getText().toString());

		Nota.setText("");
		Portapapeles.setPrimaryClip(ClipData.newPlainText("", CEDULA));
		// The third path: with `LeyoCedula` set, regaining window focus reads the clipboard.
		Utilidades.LeyoCedula = true;
		Minuta.onWindowFocusChanged(true);
		assertEquals(LEIDA, Nota.getText().toString());

		// The note is not cleared here, yet it ends up holding only the short reading, so a new
		// reading replaces the note text.
		shadowOf(Minuta).receiveResult(Lector, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CORTA));
		assertEquals("1234567 PEREZ GOMEZ ", Nota.getText().toString());
		Nota.setText("");
		Portapapeles.setPrimaryClip(ClipData.newPlainText("", CORTA));
		Utilidades.LeyoCedula = true;
		Minuta.onWindowFocusChanged(true);
		assertEquals("1234567 PEREZ GOMEZ ", Nota.getText().toString());
	}

	@Test
	public void vozEligeElEventoYLlenaLaNota() throws Exception {
		abreMinutaDeMaria();
		// Fake resolve info so the speech recognizer intent finds an activity and the long click
		// starts it.
		ResolveInfo Reconocedor = new ResolveInfo();
		Reconocedor.activityInfo = new android.content.pm.ActivityInfo();
		Reconocedor.activityInfo.packageName = "com.google.voz";
		Reconocedor.activityInfo.name = "Voz";
		shadowOf(Minuta.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Reconocedor);
		Minuta.findViewById(R.id.imgViewMicrofonoBN).performLongClick();
		Intent Pedida = shadowOf(Minuta).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Pedida.getAction());
		assertEquals("Diga el evento y la nota", Pedida.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		// The first word picks the event ("domicilio", position 1), and the rest goes into the
		// note in upper case ending in a newline.
		ArrayList<String> Frases = new ArrayList<>(Arrays.asList("domicilio pizza para el 202"));
		shadowOf(Minuta).receiveResult(Pedida, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, Frases));
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((Spinner) Minuta.findViewById(R.id.SpnEvento)).getSelectedItemPosition());
		assertEquals("PIZZA PARA EL 202\n", Nota.getText().toString());
	}

	@Test
	public void fotoFormularioYDialogosParaLaAppAnfitriona() throws Exception {
		abreMinutaDeMaria();
		Minuta.tomaFoto();
		Intent Camara = shadowOf(Minuta).getNextStartedActivityForResult().intent;
		// There is no camera, so the test writes a 40x20 JPEG to the file the intent names.
		File Foto = new File(((Uri) Camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream Salida = new FileOutputStream(Foto)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, Salida);
		}
		shadowOf(Minuta).receiveResult(Camara, Activity.RESULT_OK, null);
		Bitmap Guardada = BitmapFactory.decodeFile(Foto.getPath());
		// After the result the stored photo is 20 wide and 40 high, turned a quarter turn.
		assertEquals("20x40", Guardada.getWidth() + "x" + Guardada.getHeight());

		Minuta.LlenaFormulario("PQR.pdf");
		// The form is opened as a PDF by MIME type.
		assertEquals("application/pdf", shadowOf(Minuta).getNextStartedActivity().getType());

		BlockNotas.decisiones(Minuta, "¿Pagó la administración?", "Si", "No");
		AlertDialog Dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of `decisiones` leads to the "Administración pagada" toast.
		Dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Administración pagada", ShadowToast.getTextOfLatestToast());
		Minuta.boxMessage("¿Salir", "?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming `boxMessage` finishes the activity.
		assertTrue(Minuta.isFinishing());
	}

	@Test
	public void llamadasAlCalendario() throws Exception {
		abreMinutaDeMaria();
		Minuta.invocaCalendario("Reunión", "Asamblea", "Salón");
		Intent Pedida = shadowOf(Minuta).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, Pedida.getAction());
		assertEquals("Reunión", Pedida.getStringExtra(CalendarContract.Events.TITLE));

		// The rows the calendar provider would return; they go through `CursorDe` because the
		// shadow resolver's `setCursor` takes a `BaseCursor`.
		MatrixCursor Eventos = new MatrixCursor(new String[] { "title", "eventLocation", "begin", "end", "allDay", "description", "organizer", "event_id", "_id" });
		Eventos.addRow(new Object[] { "Vieja", "Lobby", 0L, 0L, 0, "", "", 3, "3" });
		Eventos.addRow(new Object[] { "Reunión", "Salón", 0L, 3600000L, 0, "Asamblea", "admin", 7, "7" });
		shadowOf(Minuta.getContentResolver()).setCursor(new CursorDe(Eventos));
		shadowOf(Minuta).receiveResult(Pedida, Activity.RESULT_OK, null);
		// The note is filled from the event rows as title-location-…, starting with the "Reunión"
		// row's "Reunión-Salón-".
		assertTrue(Nota.getText().toString(), Nota.getText().toString().startsWith("Reunión-Salón-"));
		// Each event in the range ends with description-organizer and "#".
		assertTrue(Minuta.getEventoCalendario(2026, 12, 15, 0, 0, 23, 59).endsWith("Asamblea-admin#"));

		Minuta.creaEventoCalendario();
		// Creating an event goes through the content resolver, so the insert is read back from the
		// shadow.
		assertEquals("Evento Empresa Demo", shadowOf(Minuta.getContentResolver()).getInsertStatements().get(0).getContentValues().get(CalendarContract.Events.TITLE));
		Minuta.ModificaEventoCalendario();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Evento actualizado: "));
		Minuta.BorraEventoCalendario();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Evento borrado: "));
		Minuta.AbrirEventoCalendario();
		// The open action views event 2 through the calendar's content Uri.
		assertEquals("content://com.android.calendar/events/2", shadowOf(Minuta).getNextStartedActivity().getData().toString());
	}

	@Test
	public void correosEntrantesLlenanLaNota() throws Exception {
		// GreenMail runs SMTP and IMAP on its test ports; stopped in `finally` so a failure does
		// not leave them bound.
		GreenMail Servidor = new GreenMail(ServerSetupTest.SMTP_IMAP);
		Servidor.start();
		try {
			Servidor.setUser("porteria@ejemplo.example", "porteria", "clave");
			GreenMailUtil.sendTextEmail("porteria@ejemplo.example", "admin@ejemplo.example", "Corte de agua", "Mañana sin agua", ServerSetupTest.SMTP);
			GreenMailUtil.sendTextEmail("porteria@ejemplo.example", "admin@ejemplo.example", "Asamblea", "El sábado", ServerSetupTest.SMTP);
			// `Mail`'s static settings point at the local IMAP server before the screen opens.
			Mail.Servidor = "localhost";
			Mail.Puerto = ServerSetupTest.IMAP.getPort();
			Mail.Protocolo = "imap";
			abreMinutaDeMaria();

			Minuta.muestraCorreosEntrantes("porteria", "otra");
			espera(Minuta.MiTareaCE);
			// A wrong password leaves the note empty.
			assertEquals("", Nota.getText().toString());

			Minuta.muestraCorreosEntrantes("porteria", "clave");
			espera(Minuta.MiTareaCE);
			String Correos = Nota.getText().toString();
			// The newer message, Asamblea, must come before the older one.
			assertTrue(Correos, Correos.indexOf("Asunto: Asamblea\nEl sábado") < Correos.indexOf("Asunto: Corte de agua\nMañana sin agua"));
			assertTrue(Correos, Correos.startsWith("De: admin@ejemplo.example"));
		} finally {
			Servidor.stop();
		}
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper so the task's
	 * results reach the UI. If the task is still running it returns anyway, and the assertions
	 * that follow fail.
	 */
	static void espera(AsyncTask<?, ?, ?> Tarea) throws Exception {
		for (int i = 0; i < 200 && Tarea.getStatus() != AsyncTask.Status.FINISHED; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Lo que el proveedor del calendario respondería a las consultas de la minuta. */
	static class CursorDe extends BaseCursor {
		final MatrixCursor Filas;

		CursorDe(MatrixCursor Filas) {
			this.Filas = Filas;
		}

		@Override public int getCount() { return Filas.getCount(); }
		@Override public boolean moveToFirst() { return Filas.moveToFirst(); }
		@Override public boolean moveToNext() { return Filas.moveToNext(); }
		@Override public String getString(int Columna) { return Filas.getString(Columna); }
		@Override public long getLong(int Columna) { return Filas.getLong(Columna); }
		/**
		 * Does nothing, so the rows stay readable after the code under test closes the cursor.
		 */
		@Override public void close() { }
	}
}
