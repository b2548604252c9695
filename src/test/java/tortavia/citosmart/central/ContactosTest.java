/*
 * Covers the main screen: list clicks opening BlockNotas, each menu entry's target, the support
 * and settings dialogs, and refreshing contacts through DialogProgreso. Escenario.arranca starts
 * the app and Escenario.abre builds the activity that was started last. Escenario.Contactos
 * records contact inserts in Numeros and Nombres. Its Rechaza and Espera fields let a test make
 * one insert fail or hold inserts back.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** La pantalla principal, su menú y los diálogos que abre. */
@RunWith(RobolectricTestRunner.class)
public class ContactosTest {

	@Test
	public void residenteAbreSuMinutaYPresionLargoSuHistoricoDeLlamadas() throws Exception {
		Contactos Principal = Escenario.arranca();
		ListView Lista = Principal.findViewById(R.id.LVContactos);
		// Position 1 is the second resident, so its minute header and its TelAptos number must
		// reach BlockNotas.
		shadowOf(Lista).performItemClick(1);
		BlockNotas Minuta = Escenario.abre(Principal, BlockNotas.class).get();
		assertEquals("Minuta\nMARIA GOMEZ\nApto 202\nPlacas DEF456", ((TextView) Minuta.findViewById(R.id.textVVarios)).getText().toString());
		assertEquals("+573004445566", Minuta.CelUsuario);

		// AptoActual is set as number-dash-record, and start and end times are recorded for an
		// incoming call. That gives the call log one entry for that number before the long click.
		Utilidades.AptoActual = "+573004445566-" + Utilidades.Apartamentos[1];
		Utilidades.CalculaFechaHoraInicial("Entrante", "Inicial");
		Utilidades.CalculaFechaHoraInicial("", "Final");
		Lista.getOnItemLongClickListener().onItemLongClick(Lista, null, 1, 1);
		BlockNotas Historico = Escenario.abre(Principal, BlockNotas.class).get();
		String Nota = ((EditText) Historico.findViewById(R.id.edtNota)).getText().toString();
		// The history note must begin with that incoming-call entry.
		assertTrue(Nota, Nota.startsWith("Llamada Entrante\nFechaIni:"));
	}

	@Test
	public void elMenuAbreCadaPantalla() throws Exception {
		Contactos Principal = Escenario.arranca();
		// Each expected string pairs the short class name with the Apartamento extra when present,
		// or else Accion. "null" marks screens opened with neither.
		String[] Esperadas = { "BlockNotas Domotica", "ServiciosNuevaEPS null", "DialogProgreso null", "DialogEntrada Soporte", "DialogEntrada Entrada" };
		for (int i = 0; i < Esperadas.length; i++) {
			// Menu ids start at 1, so i + 1 clicks the entries in order.
			shadowOf(Principal).clickMenuItem(i + 1);
			Intent Abierta = shadowOf(Principal).getNextStartedActivity();
			String Extra = Abierta.hasExtra("Apartamento") ? Abierta.getStringExtra("Apartamento") : Abierta.getStringExtra("Accion");
			assertEquals(Esperadas[i], Abierta.getComponent().getShortClassName().substring(1) + " " + Extra);
		}
	}

	@Test
	public void soporteLanzaLaAppRemota() throws Exception {
		// Registers the remote support package as installed so Soporte has something to launch.
		Escenario.instala(Escenario.arranca(), "com.carriez.flutter_hbb");

		DialogEntrada Dialogo = Robolectric.buildActivity(DialogEntrada.class, new Intent().putExtra("Accion", "Soporte")).setup().get();
		// The dialog starts that package and finishes itself right away.
		assertEquals("com.carriez.flutter_hbb", shadowOf(Dialogo).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(Dialogo.isFinishing());
	}

	@Test
	public void elIngresoAbreLosAjustesSoloConUsuarioYClaveCorrectos() throws Exception {
		// Each case holds a user, a password and the expected action of the started intent. Only
		// the first pair opens application settings, and the others start nothing.
		String[][] Casos = { { "cito", "movil0204060800", "android.settings.APPLICATION_SETTINGS" }, { "cito", "otra", null }, { "", "", null } };
		for (String[] Caso : Casos) {
			DialogEntrada Dialogo = Robolectric.buildActivity(DialogEntrada.class, new Intent().putExtra("Accion", "Entrada")).setup().get();
			// Los dos campos se ven enteros, uno al lado del otro, y la clave tiene ancho para escribir
			assertTrue(Dialogo.edtUsuario.getRight() <= Dialogo.edtClave.getLeft() && Dialogo.edtClave.getWidth() >= 100);
			Dialogo.edtUsuario.setText(Caso[0]);
			Dialogo.edtClave.setText(Caso[1]);
			((ImageButton) Dialogo.findViewById(R.id.imgBtnEntrar)).performClick();
			Intent Abierta = shadowOf(Dialogo).getNextStartedActivity();
			assertEquals(Caso[2], Abierta == null ? null : Abierta.getAction());
			// The dialog finishes whether or not the login succeeds.
			assertTrue(Dialogo.isFinishing());
		}
	}

	@Test
	public void actualizarContactosAgregaLosQueFaltan() throws Exception {
		// La portería va primero y no tiene celular: no lleva contacto
		DBManager BD = new DBManager(RuntimeEnvironment.getApplication(), "mgs.sqlite");
		// This row is inserted before arranca so startup loads it as an extra record.
		BD.insertarRegistro("maestro_consultas", "IdCliente,Datos", new String[] { "40", " PORTERIA|100|XYZ000|0|0|-porteria@ejemplo.example" });
		BD.CerrarBaseDatos();
		Contactos Principal = Escenario.arranca();
		assertEquals(Arrays.asList("+573001112233", "+573004445566", "+573007778899"), Escenario.Contactos.Numeros);

		// Faltan Juan, cuyo alta falla, y María; la pantalla se abre mientras se cargan
		Escenario.Contactos.Numeros.removeAll(Arrays.asList("+573001112233", "+573004445566"));
		// Rechaza makes inserts for that number fail. Espera blocks inserts until it is counted
		// down, so the screen can be checked mid-load.
		Escenario.Contactos.Rechaza = "+573001112233";
		Escenario.Contactos.Espera = new CountDownLatch(1);
		shadowOf(Principal).clickMenuItem(3);
		DialogProgreso Progreso = Escenario.abre(Principal, DialogProgreso.class).get();
		// While inserts are blocked, only the number left in place is present.
		assertEquals(Arrays.asList("+573007778899"), Escenario.Contactos.Numeros);
		Escenario.Contactos.Espera.countDown();
		TextView Contador = Progreso.findViewById(R.id.tvContadorProgreso);
		// Polls up to 100 times at 30 ms, idling the main looper so progress posts are applied,
		// until the counter reads 3.
		for (int i = 0; i < 100 && !Contador.getText().toString().equals("3"); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("3", Contador.getText().toString());
		// The rejected number stays missing, and the other one is appended after the untouched
		// number.
		assertEquals(Arrays.asList("+573007778899", "+573004445566"), Escenario.Contactos.Numeros);
		assertEquals("MARIA GOMEZ", Escenario.Contactos.Nombres.get(Escenario.Contactos.Nombres.size() - 1));
		// With the record added in this test, the bar's maximum is 4.
		assertEquals(4, ((ProgressBar) Progreso.findViewById(R.id.progressBarP)).getMax());
	}
}
