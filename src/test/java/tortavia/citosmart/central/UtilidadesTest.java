/*
 * Robolectric tests of the app's Utilidades helpers and a few neighbouring classes: configuration
 * reload, AES round trip and hashing, dragging an ObjetoDinamico, record files, zip handling, file
 * maintenance, phone contacts, resident and device lookups, chat queries and audio playback. Most
 * tests first call Escenario.arranca so the static fields and data Utilidades reads are in place,
 * and results are checked through those static fields or the files written to PathImagenes.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** La biblioteca propia de la app: base de datos, cifrado, archivos, búsquedas y el objeto que se arrastra. */
@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

	/**
	 * Writes a zero-filled file of the given size under external storage, creating missing parent
	 * folders and overwriting any file already there.
	 */
	static File archivo(String Ruta, int Bytes) throws Exception {
		File Archivo = new File(Environment.getExternalStorageDirectory(), Ruta);
		Archivo.getParentFile().mkdirs();
		Files.write(Archivo.toPath(), new byte[Bytes]);
		return Archivo;
	}

	@Test
	public void laConfiguracionSeReleeYUnaConsultaVaciaDaVacio() throws Exception {
		Escenario.arranca("9");
		assertEquals("9", Utilidades.TipoUsuario);
		new Utilidades(RuntimeEnvironment.getApplication());
		// Rows come back as one string per record, fields joined with the separator plus a
		// trailing one, and the type passed to arranca survives rebuilding Utilidades.
		assertEquals("[TipoUsuario|9|, AltoZonaTop|420|, TimeOutLlamada|80|, WIAP|+573000000001|, WIAS|+573000000002|, ClavePuerta|1234|]",
				Arrays.toString(Utilidades.Consulta("cuaderno", new String[] { "NombreArchivo", "Estado" }, "TipoArchivo = 'Config'", "|")));
		// A query with no matches gives an array holding one empty string, not an empty array.
		assertArrayEquals(new String[] { "" }, Utilidades.Consulta("historico_chat", new String[] { "Mensaje" }, "TipoMensaje='X'", "|"));
	}

	@Test
	public void cifradoAesIdaYVueltaYHash() {
		String Clave = "0123456789abcdef", Vector = "fedcba9876543210";
		String Cifrada = Cifrado.encrypt(Clave, Vector, "+570000000000 PORTERO EJEMPLO|0|0|0|0|-portero@ejemplo.example");
		assertFalse(Cifrada.contains("PORTERO"));
		assertEquals("+570000000000 PORTERO EJEMPLO|0|0|0|0|-portero@ejemplo.example", Cifrado.decrypt(Clave, Vector, Cifrada));
		// A wrong key makes decrypt return null instead of throwing, and a five-character key
		// makes encrypt return null.
		assertNull(Cifrado.decrypt("fedcba9876543210", Vector, Cifrada));
		assertNull(Cifrado.encrypt("corta", Vector, "x"));
		// The hash is lowercase hex of 40 characters for SHA-1; the next two checks cover
		// non-ASCII and a one-digit input.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Cifrado.Hash("abc", "SHA-1"));
		assertEquals("58557f7898410bcfa86b7ef359c46a0885225809", Cifrado.Hash("ñandú", "SHA-1"));
		assertEquals("0ade7c2cf97f75d009975f4d720d1fa6c19f4897", Cifrado.Hash("9", "SHA-1"));
	}

	@Test
	public void objetoDinamicoSeArrastra() {
		Activity Pantalla = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout Marco = new RelativeLayout(Pantalla);
		Pantalla.setContentView(Marco);
		ObjetoDinamico Objeto = new ObjetoDinamico(Pantalla, Marco, R.drawable.prende);
		RelativeLayout.LayoutParams Posicion = (RelativeLayout.LayoutParams) Objeto.Imagen.getLayoutParams();
		int X = Posicion.leftMargin, Y = Posicion.topMargin;
		Objeto.Imagen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The finger moves 50 right and 70 down from the down event, and the view's margins must
		// shift by exactly that delta.
		Objeto.Imagen.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 150, 170, 0));
		Posicion = (RelativeLayout.LayoutParams) Objeto.Imagen.getLayoutParams();
		assertEquals((X + 50) + "," + (Y + 70), Posicion.leftMargin + "," + Posicion.topMargin);
		// Unlike the drag, mueveObjeto sets an absolute position rather than adding to the current
		// one.
		Objeto.mueveObjeto(10, 20);
		assertEquals(10, ((RelativeLayout.LayoutParams) Objeto.Imagen.getLayoutParams()).leftMargin);
	}

	@Test
	public void registrosConSuReglaDeTreintaSegundos() throws Exception {
		Escenario.arranca();
		File Imagenes = new File(Utilidades.PathImagenes);
		Utilidades.guardaRespuestas("VISITANTE1");
		File[] Escritos = Imagenes.listFiles();
		assertEquals(1, Escritos.length);
		assertTrue(new String(Files.readAllBytes(Escritos[0].toPath())).contains("|VISITANTE1|Entra|"));
		// Each written file is deleted so the following listFiles count reflects only the next
		// call.
		Escritos[0].delete();
		// A repeat for the same visitor right after the first writes nothing, while a different
		// visitor is still written.
		Utilidades.guardaRespuestas("VISITANTE1");
		assertEquals(0, Imagenes.listFiles().length);
		Utilidades.guardaRespuestas("VISITANTE2");
		assertEquals(1, Imagenes.listFiles().length);
		Imagenes.listFiles()[0].delete();
		Utilidades.guardaMicroSueno();
		// The micro-sleep record uses the device IMEI where a visitor record holds the visitor
		// name.
		assertTrue(new String(Files.readAllBytes(Imagenes.listFiles()[0].toPath())).contains("|" + Escenario.IMEI + "|Entra|"));
	}

	@Test
	public void zipEnMemoriaSeDescomprimeSinCarpetas() throws Exception {
		Escenario.arranca();
		ByteArrayOutputStream Zip = new ByteArrayOutputStream();
		// The entry is stored with a folder in its name, yet extraction must place nota.txt
		// directly in PathImagenes.
		Utilidades.comprimeEnMemoria(Zip, "nota de prueba".getBytes(), "carpeta/nota.txt");
		Files.write(new File(Utilidades.PathImagenes, "paquete.zip").toPath(), Zip.toByteArray());
		assertTrue(Utilidades.DescomprimeArchivo("paquete.zip"));
		assertEquals("nota de prueba", new String(Files.readAllBytes(new File(Utilidades.PathImagenes, "nota.txt").toPath())));
		// A missing archive returns false rather than throwing.
		assertFalse(Utilidades.DescomprimeArchivo("no_existe.zip"));
	}

	@Test
	public void mantenimientoDeArchivos() throws Exception {
		Escenario.arranca();
		File Foto = archivo("Pruebas/Borrar/a.jpg", 1), Texto = archivo("Pruebas/Borrar/b.txt", 1);
		// Only the .jpg is removed; the .txt in the same folder must survive.
		Utilidades.BorraArchivos("Pruebas", "Borrar/", ".jpg", 0);
		assertFalse(Foto.exists());
		assertTrue(Texto.exists());

		File Vieja = archivo("Pruebas/WA/vieja.jpg", 1), Nueva = archivo("Pruebas/WA/nueva.jpg", 1);
		// Backdated two hours, so with a 3600-second limit the old file goes and the just-created
		// one stays; a limit of 0 then removes the rest.
		Vieja.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		Utilidades.BorraArchivosWhatsApp("Pruebas", "WA/", ".jpg", 3600);
		assertFalse(Vieja.exists());
		assertTrue(Nueva.exists());
		Utilidades.BorraArchivosWhatsApp("Pruebas", "WA/", ".jpg", 0);
		assertFalse(Nueva.exists());

		File Grande = archivo("Pruebas/Fotos/P_grande.jpg", 20000), Pequena = archivo("Pruebas/Fotos/P_pequena.jpg", 10),
				Otra = archivo("Pruebas/Fotos/otra.png", 10);
		// The 20000-byte photo ends up in PathImagenes with its size intact and is gone from the
		// source, the 10-byte one stays, and the .png is removed as well.
		Utilidades.AnalizaFotos("Pruebas", "Fotos/", ".jpg");
		assertEquals(20000, new File(Utilidades.PathImagenes, "P_grande.jpg").length());
		assertFalse(Grande.exists());
		assertTrue(Pequena.exists());
		assertFalse(Otra.exists());
	}

	@Test
	public void contactosDelTelefono() throws Exception {
		Escenario.arranca();
		Utilidades.insertaContacto("+573001230000", "NUEVO VECINO");
		assertTrue(Escenario.Contactos.Numeros.contains("+573001230000"));
		// After clearing, the support number is still found in the list while the newly inserted
		// one is not.
		assertTrue(Utilidades.BorraContactos());
		assertTrue(Utilidades.VerificaEnListaContactos("+573000000003", "SOPORTE +573000000003"));
		assertFalse(Utilidades.VerificaEnListaContactos("+573001230000", "OTRO"));
		// Los números fijos no se duplican
		Utilidades.insertaContacto("+573000000001", "WIA");
		// Inserting the same fixed number twice must leave a single entry.
		Utilidades.insertaContacto("+573000000001", "WIA");
		assertEquals(1, Collections.frequency(Escenario.Contactos.Numeros, "+573000000001"));
	}

	@Test
	public void busquedasEnResidentesYDispositivos() throws Exception {
		Escenario.arranca();
		assertFalse(Utilidades.verificaAdmin());
		assertEquals("", Utilidades.verificaTelVtasCM());
		// The rows are stored as the plain text that CreaContactos reads, with the marker word
		// after the number selecting admin or sales.
		Utilidades.insertaRegistro("maestro_consultas", "IdCliente,Datos", new String[] { "40", "+573005550000 ADMCM PORTERIA|0|0|0|0|-a@ejemplo.example" });
		Utilidades.insertaRegistro("maestro_consultas", "IdCliente,Datos", new String[] { "40", "+573006660000 VENTASCM|0|0|0|0|-v@ejemplo.example" });
		Utilidades.CreaContactos();
		assertTrue(Utilidades.verificaAdmin());
		// The admin phone is the leading number of the row that carries the admin marker.
		assertEquals("+573005550000", Utilidades.TelAdmon);
		assertEquals("+573006660000", Utilidades.verificaTelVtasCM());

		assertEquals("MARIA GOMEZ", Utilidades.getApto("+573004445566"));
		assertTrue(Utilidades.verificaAutorizado("+573001112233", "ADMINISTRADOR"));
		// A resident number that is found by getApto is still not authorized as ADMINISTRADOR.
		assertFalse(Utilidades.verificaAutorizado("+573004445566", "ADMINISTRADOR"));
		assertTrue(Utilidades.BuscaPlaca("DEF456"));
		assertFalse(Utilidades.BuscaPlaca("ZZZ999"));

		Radar.CargaDispositivos();
		assertTrue(Utilidades.BuscaMacRele("PORTON"));
		// A successful lookup fills three static fields at once: device MAC, relay number and
		// timer.
		assertEquals("00:11:22:33:44:66 2 1000", Utilidades.DispositivoBT + " " + Utilidades.Rele + " " + Utilidades.TimerD);
		// The lowercase name finds nothing, so the match is not case-insensitive for this entry.
		assertFalse(Utilidades.BuscaMacRele("ascensor"));

		assertTrue(Utilidades.EsDigito("573001112233"));
		assertFalse(Utilidades.EsDigito("57300a"));
		assertTrue(Utilidades.EsMACBT("00:11:22:AA:44:55"));
		// Lowercase hex digits and dashes are both rejected; only uppercase with colons passes.
		assertFalse(Utilidades.EsMACBT("00:11:22:aa:44:55"));
		assertFalse(Utilidades.EsMACBT("00-11-22-33-44-55"));
	}

	@Test
	public void consultasDelChat() throws Exception {
		Escenario.arranca();
		String Campos = "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora";
		// The apostrophe in the contact id checks that the queries quote their values instead of
		// breaking.
		Utilidades.insertaRegistro("historico_chat", Campos, new String[] { "O'Neil", "trazo 2", "", "O", "2026-12-02", "10:00:00" });
		Utilidades.insertaRegistro("historico_chat", Campos, new String[] { "O'Neil", "trazo 1", "", "I", "2026-12-01", "10:00:00" });
		Utilidades.insertaRegistro("historico_chat", Campos, new String[] { "O'Neil", "nota", "", "M", "2026-12-03", "10:00:00" });
		assertEquals("[trazo 1;I;2026-12-01;10:00:00;, trazo 2;O;2026-12-02;10:00:00;]", Arrays.toString(Utilidades.consultaTrazos("O'Neil", "")));
		assertEquals("[trazo 1;I;2026-12-01;10:00:00;]", Arrays.toString(Utilidades.consultaTrazos("O'Neil", "I")));
		// This query uses '~' as separator and returns every type, with the newest message first.
		assertEquals("nota~M~2026-12-03~10:00:00~", Utilidades.consultaMensajesChatCC("O'Neil")[0]);
		assertEquals(3, Utilidades.consultaMensajesChatCC("O'Neil").length);
		// The last-message query puts the total count of messages before the message fields.
		assertEquals("[3;nota;M;2026-12-03;10:00:00;]", Arrays.toString(Utilidades.consultaUltimoMensajeCC("O'Neil")));
	}

	@Test
	public void sonidosDelRecursoOLaCopiaDescargada() throws Exception {
		Escenario.arranca();
		ShadowMediaPlayer.setMediaInfoProvider(Fuente -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		Utilidades.playAudio("sonidoppt.mp3", "Interno");
		// With only the bundled resource the duration stays 0; once a downloaded copy exists in
		// PathImagenes it is played and reports 1500.
		assertEquals(0, Utilidades.DuracionVideo);
		Files.write(new File(Utilidades.PathImagenes, "sonidoppt.mp3").toPath(), new byte[10]);
		Utilidades.playAudio("sonidoppt.mp3", "Interno");
		assertEquals(1500, Utilidades.DuracionVideo);
		// Cada sonido libera el reproductor del anterior
		List<ShadowMediaPlayer> Reproductores = new ArrayList<>();
		// The listener records every player created, so the first one can be checked after the
		// second play.
		ShadowMediaPlayer.setCreateListener((Reproductor, Sombra) -> Reproductores.add(Sombra));
		Utilidades.playAudio("sonidoppt.mp3", "Interno");
		Utilidades.playAudio("sonidoppt.mp3", "Interno");
		// The first player reaching END shows it was released when the next sound started.
		assertEquals(ShadowMediaPlayer.State.END, Reproductores.get(0).getState());

		ShadowMediaPlayer.setMediaInfoProvider(Fuente -> null);
		CitoSmart.IdAptoIn = 1;
		Utilidades.playAudio("hable.mp3", "Interno");
		// With no media info the sound cannot be loaded, and playing hable.mp3 leaves IdAptoIn at
		// -1.
		assertEquals(-1, CitoSmart.IdAptoIn);
	}
}
