/*
 * Exercises `CallService` against fake Telecom calls. Each test seeds and starts the app, creates
 * the service, then plays the Telecom side by hand. It adds a call, clicks the `Contactos` buttons
 * and removes the call, in that order. What the service asked of Telecom is read from the
 * `Ordenes` list that `Escenario.llamada` fills. The visible outcome is read from static views of
 * `Contactos` and from `Utilidades` (`DetalleApto`, `getLogLlamadas`, `CallActual`). The user type
 * comes from a seeded Config row or, mid-test, from assigning `Utilidades.TipoUsuario` directly.
 */
package tortavia.citosmart.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

/** CallService: cómo se filtran y registran las llamadas de los residentes. */
@RunWith(RobolectricTestRunner.class)
public class LlamadasTest {
	/**
	 * A number the seeded data registers; the tests expect the service to show it as "MARIA GOMEZ
	 * 202".
	 */
	static final String MARIA = "+573004445566";
	/**
	 * JUnit builds a new instance per test, so this list starts empty in each test.
	 */
	List<String> Ordenes = new ArrayList<>();

	/**
	 * The app is launched first so the database, the contacts provider and the `Contactos` views
	 * exist before the service handles a call.
	 */
	CallService arrancaConServicio(String TipoUsuario) throws Exception {
		Escenario.arranca(TipoUsuario);
		return Robolectric.setupService(CallService.class);
	}

	@Test
	public void residenteRegistradoSeContestaYQuedaEnElHistorico() throws Exception {
		CallService Servicio = arrancaConServicio(null);
		Call Llamada = Escenario.llamada(MARIA, Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Llamada);

		// An accepted ringing call is routed to the speaker as soon as it is added.
		assertEquals(CallAudioState.ROUTE_SPEAKER, Servicio.getCallAudioState().getRoute());
		assertEquals("MARIA GOMEZ 202", Contactos.StatusBar.getText().toString());
		assertEquals(View.VISIBLE, Contactos.BtnContestar.getVisibility());
		Contactos.BtnContestar.performClick();
		assertTrue(Ordenes.contains("answerCall"));
		assertEquals(View.GONE, Contactos.BtnContestar.getVisibility());

		// Colgar only sends the request; the removal Telecom would report afterwards is played by
		// the next line.
		Contactos.BtnColgar.performClick();
		Servicio.onCallRemoved(Llamada);
		// An answered call must not leave the "Llamada perdida" mark on MARIA's entry, which is
		// index 1 (`MinutaTest` pairs her number with `Apartamentos[1]`).
		assertFalse(Utilidades.DetalleApto[1].equals("Llamada perdida"));
		String Historico = Utilidades.getLogLlamadas(MARIA);
		assertTrue(Historico, Historico.startsWith("Llamada Entrante\nFechaIni:"));
		assertTrue(Historico, Historico.contains("Duración: "));
		assertEquals(View.GONE, Contactos.BtnColgar.getVisibility());

		// Una llamada rechazada después no vuelve a registrar ni a marcar a la residente anterior
		Call Desconocido = Escenario.llamada("+573009990000", Call.STATE_RINGING, new ArrayList<String>());
		Servicio.onCallAdded(Desconocido);
		Servicio.onCallRemoved(Desconocido);
		// The history must be the same text, not just similar.
		assertEquals(Historico, Utilidades.getLogLlamadas(MARIA));
	}

	@Test
	public void llamadaSinContestarQuedaPerdida() throws Exception {
		CallService Servicio = arrancaConServicio(null);
		Call Llamada = Escenario.llamada(MARIA, Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Llamada);
		assertEquals(View.VISIBLE, Contactos.BtnColgar.getVisibility());
		Contactos.BtnColgar.performClick();
		// Exactly one request, a hang-up, and no answer request.
		assertEquals("[disconnectCall]", Ordenes.toString());
		Servicio.onCallRemoved(Llamada);
		// A call removed without being answered marks MARIA's entry as missed and changes the
		// status bar.
		assertEquals("Llamada perdida", Utilidades.DetalleApto[1]);
		assertEquals("Tiene llamadas perdidas", Contactos.StatusBar.getText().toString());
	}

	@Test
	public void numeroNoRegistradoYOcultoSeCuelgan() throws Exception {
		CallService Servicio = arrancaConServicio(null);
		Call Desconocido = Escenario.llamada("+573009990000", Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Desconocido);
		// An unregistered number is hung up in `onCallAdded` itself, with no click.
		assertEquals("[disconnectCall]", Ordenes.toString());
		Servicio.onCallRemoved(Desconocido);

		List<String> OrdenesOculto = new ArrayList<>();
		// A null number gives a call without a handle, which is also hung up.
		Call Oculto = Escenario.llamada(null, Call.STATE_RINGING, OrdenesOculto);
		Servicio.onCallAdded(Oculto);
		assertEquals("[disconnectCall]", OrdenesOculto.toString());
	}

	@Test
	public void tipoUsuarioCuatroCuelgaTodoYNueveContestaDesconocidos() throws Exception {
		// Type "4" comes from the Config row, and even a registered resident is hung up.
		CallService Servicio = arrancaConServicio("4");
		Call Residente = Escenario.llamada(MARIA, Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Residente);
		assertEquals("[disconnectCall]", Ordenes.toString());
		Servicio.onCallRemoved(Residente);

		// Changed without restarting, because the service reads the type on each call.
		Utilidades.TipoUsuario = "9";
		Residente = Escenario.llamada(MARIA, Call.STATE_RINGING, new ArrayList<String>());
		Servicio.onCallAdded(Residente);
		Servicio.onCallRemoved(Residente);
		assertTrue(Utilidades.getLogLlamadas(MARIA).startsWith("Llamada Entrante\nFechaIni:"));

		List<String> OrdenesNueve = new ArrayList<>();
		Servicio.onCallAdded(Escenario.llamada("+573009990000", Call.STATE_RINGING, OrdenesNueve));
		// Type "9" answers nothing by itself; it shows the number as unregistered, offers
		// Contestar and sends no request.
		assertEquals("Número NO registrado", Contactos.StatusBar.getText().toString());
		assertEquals(View.VISIBLE, Contactos.BtnContestar.getVisibility());
		assertTrue(OrdenesNueve.isEmpty());
	}

	@Test
	public void tipoUsuarioOchoDevuelveLaLlamadaEnAltavoz() throws Exception {
		CallService Servicio = arrancaConServicio("8");
		Call Entrante = Escenario.llamada(MARIA, Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Entrante);
		assertEquals("[disconnectCall]", Ordenes.toString());
		// The shadow keeps every call placed through `TelecomManager`, so the return call can be
		// inspected.
		ShadowTelecomManager Telecom = shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE));
		ShadowTelecomManager.OutgoingCallRecord Saliente = Telecom.getOnlyOutgoingCall();
		assertEquals(MARIA, Saliente.address.getSchemeSpecificPart());
		// The return call is asked to start on the speakerphone.
		assertTrue(Saliente.extras.getBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE));
		assertEquals(View.VISIBLE, Contactos.BtnColgar.getVisibility());

		// Telecom retira la entrante y agrega la devolución: Colgar la termina
		Servicio.onCallRemoved(Entrante);
		List<String> OrdenesDevolucion = new ArrayList<>();
		// STATE_DIALING stands for the outgoing return call that Telecom adds after placing it.
		Call Devolucion = Escenario.llamada(MARIA, Call.STATE_DIALING, OrdenesDevolucion);
		Servicio.onCallAdded(Devolucion);
		assertEquals(View.VISIBLE, Contactos.BtnColgar.getVisibility());
		Contactos.BtnColgar.performClick();
		assertEquals("[disconnectCall]", OrdenesDevolucion.toString());
		Servicio.onCallRemoved(Devolucion);
		assertEquals(View.GONE, Contactos.BtnColgar.getVisibility());
	}

	@Test
	public void segundaLlamadaSeCuelgaYQuedaPerdida() throws Exception {
		CallService Servicio = arrancaConServicio(null);
		Call Primera = Escenario.llamada(MARIA, Call.STATE_RINGING, Ordenes);
		Servicio.onCallAdded(Primera);

		List<String> OrdenesSegunda = new ArrayList<>();
		// This call arrives while the first one is still ringing.
		Call Segunda = Escenario.llamada("+573001112233", Call.STATE_RINGING, OrdenesSegunda);
		Servicio.onCallAdded(Segunda);
		assertEquals("[disconnectCall]", OrdenesSegunda.toString());
		Servicio.onCallRemoved(Segunda);
		// The second caller's entry, index 0, is marked missed, while the first call stays
		// current.
		assertEquals("Llamada perdida", Utilidades.DetalleApto[0]);
		assertTrue(Utilidades.CallActual != null);
		Servicio.onCallRemoved(Primera);
		// The first call, never answered, is also marked missed once removed.
		assertEquals("Llamada perdida", Utilidades.DetalleApto[1]);
		// Runs what the service posted to the main looper, so errors from that work fail this
		// test.
		ShadowLooper.idleMainLooper();
	}
}
