/*
 * Shared setup for the Robolectric tests. `arranca` resets the static state that `Utilidades`,
 * `BlockNotas` and `ServiciosNuevaEPS` keep between tests, loads the rows of stubs/semilla.tsv
 * into mgs.sqlite and registers the test contacts and media providers. It then launches
 * `CitoSmart` through the real launcher intent and follows it to the `Contactos` activity. The
 * other helpers each stand in for something outside the app. `llamada` builds Telecom calls whose
 * requests are recorded, `firma` drives `Pizarra`, `instala` registers other apps and `abre`
 * follows the activity an activity asked to start. `abre` and `firma` consume Robolectric's queue
 * of started activities, so each must be called after the action that queued the intent and in the
 * same order.
 */
package tortavia.citosmart.central;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.provider.Settings;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;

import com.android.internal.telecom.IInCallAdapter;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Ayudas de las pruebas: siembra stubs/semilla.tsv y arranca la aplicación desde su lanzador. */
class Escenario {
	/**
	 * Written as `Settings.Secure.ANDROID_ID` before launch; `ServiciosTest` also expects it as
	 * the folder name under the FTP root and inside uploaded file names.
	 */
	static final String IMEI = "0123456789abcdef";
	/**
	 * Set again on every `arranca`, so it always holds the provider registered for the current
	 * test.
	 */
	static ProveedorContactos Contactos;

	/**
	 * Each row is tab separated: table, comma-separated column list, then the values, e.g.
	 * "cuaderno\tTipoArchivo,NombreArchivo,Estado\tConfig\tTipoUsuario\t4" gives the same insert
	 * as the one in `arranca`. The path is relative to the working directory of the test run, and
	 * the database is closed at the end so later code can open it again.
	 */
	static void siembra(Application App) throws Exception {
		DBManager BD = new DBManager(App, "mgs.sqlite");
		for (String Linea : Files.readAllLines(Paths.get("stubs/semilla.tsv"), StandardCharsets.UTF_8)) {
			// Lines starting with "#" and blank lines are skipped; any other line needs at least
			// two tab-separated columns or the indexing below throws.
			if (Linea.startsWith("#") || Linea.isEmpty())
				continue;
			// `String.split` drops trailing empty strings, so a row ending in empty values passes
			// fewer values than columns are named.
			String[] Partes = Linea.split("\t");
			// With exactly two columns this passes an empty values array.
			BD.insertarRegistro(Partes[0], Partes[1], Arrays.copyOfRange(Partes, 2, Partes.length));
		}
		BD.CerrarBaseDatos();
	}

	/**
	 * Keeps whatever `TipoUsuario` the seed file sets, adding no Config row of its own.
	 */
	static Contactos arranca() throws Exception {
		return arranca(null);
	}

	/** Siembra los datos (y el ajuste TipoUsuario si se da), lanza CitoSmart con la intención MAIN/LAUNCHER y sigue hasta Contactos. */
	static Contactos arranca(String TipoUsuario) throws Exception {
		// Lo que un proceso nuevo tendría: las llamadas y ajustes de la prueba anterior no siguen
		Utilidades.CallActual = null;
		Utilidades.SegundaLlamada = Utilidades.LlamadaEstablecida = Utilidades.CallBackEnProceso = false;
		Utilidades.LlamadaSalienteCallBack = Utilidades.AutorizadoContestar = Utilidades.LogAutorizado = false;
		// Reset before seeding; the seeded or added Config row is what a test uses to choose
		// another user type.
		Utilidades.TipoUsuario = "1";
		Utilidades.AptoActual = Utilidades.LogLlamada = "";
		Utilidades.Accesibilidad = 0;
		Utilidades.NumObjetosBT = 0;
		// Also cleared so a test does not start with the previous test's service object.
		BlockNotas.mBTService = null;
		ServiciosNuevaEPS.Solicitud1 = ServiciosNuevaEPS.Solicitud2 = ServiciosNuevaEPS.Solicitud3 = "";
		Application App = RuntimeEnvironment.getApplication();
		// Must be in place before the launcher activity starts, because the app reads this id as
		// the device identifier.
		Settings.Secure.putString(App.getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
		siembra(App);
		// Inserted after the seed rows, so this Config row comes later than anything the seed file
		// holds.
		if (TipoUsuario != null) {
			DBManager BD = new DBManager(App, "mgs.sqlite");
			BD.insertarRegistro("cuaderno", "TipoArchivo,NombreArchivo,Estado", new String[] { "Config", "TipoUsuario", TipoUsuario });
			BD.CerrarBaseDatos();
		}
		// Both providers are registered before the activity is built, so queries made during
		// startup reach these test providers.
		Contactos = Robolectric.setupContentProvider(ProveedorContactos.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(ProveedorMedios.class, MediaStore.AUTHORITY);
		// Resolved from the manifest's MAIN/LAUNCHER entry, so the test goes through the same
		// entry point as the home screen.
		Intent Lanzador = App.getPackageManager().getLaunchIntentForPackage(App.getPackageName());
		// `setup()` runs create, start, resume and makes the activity visible; `CitoSmart` is
		// expected to have queued the start of `Contactos` by then.
		CitoSmart Inicio = Robolectric.buildActivity(CitoSmart.class, Lanzador).setup().get();
		return abre(Inicio, Contactos.class).get();
	}

	/**
	 * Una llamada de Telecom con el número dado (null: oculto) en el estado dado. Lo que la app le
	 * pide a Telecom (answerCall, disconnectCall...) queda en Ordenes.
	 */
	static Call llamada(String Numero, int Estado, final List<String> Ordenes) {
		// A dynamic proxy of the Telecom adapter interface that records the name of every method
		// the app calls (e.g. "answerCall") in `Ordenes` and returns null.
		IInCallAdapter Telecom = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
				new Class<?>[] { IInCallAdapter.class }, new InvocationHandler() {
					public Object invoke(Object Proxy, Method Metodo, Object[] Argumentos) {
						Ordenes.add(Metodo.getName());
						return null;
					}
				});
		// `Call` has no public constructor, so it is built by reflection: no `Phone`, an id made
		// of "id", the list's hash code and the number, the recording adapter, the app's package
		// and target SDK 23.
		Call Llamada = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, null),
				ClassParameter.from(String.class, "id" + Ordenes.hashCode() + Numero),
				ClassParameter.from(InCallAdapter.class, new InCallAdapter(Telecom)),
				ClassParameter.from(String.class, "tortavia.citosmart.central"), ClassParameter.from(int.class, 23));
		// The empty lists fill in the builder's list fields. A null number leaves the handle null,
		// which is how a hidden caller looks to the app.
		ParcelableCall Datos = new ParcelableCall.ParcelableCallBuilder().setId("1").setState(Estado)
				.setCannedSmsResponses(new ArrayList<String>()).setChildCallIds(new ArrayList<String>())
				.setConferenceableCallIds(new ArrayList<String>())
				.setHandle(Numero == null ? null : Uri.fromParts("tel", Numero, null)).createParcelableCall();
		// Both details and state go through the shadow, so `getDetails()` and `getState()` return
		// these values.
		shadowOf(Llamada).setDetails(Call.Details.createFromParcelableCall(Datos));
		shadowOf(Llamada).setState(Estado);
		return Llamada;
	}

	/** Abre la Pizarra que Llamador pidió, traza una línea y pulsa Guardar (o Cancelar); entrega el resultado a Llamador. */
	static Pizarra firma(Activity Llamador, boolean Guardar) {
		// Takes the next intent queued for a result, so the caller's signature button must already
		// have been clicked.
		Intent Pedida = shadowOf(Llamador).getNextStartedActivityForResult().intent;
		Pizarra Tablero = Robolectric.buildActivity(Pizarra.class, Pedida).setup().get();
		// Without this `Pizarra` would see no calling activity.
		shadowOf(Tablero).setCallingActivity(Llamador.getComponentName());
		// A down at (10,10) and a move to (120,60) ten milliseconds later draw one stroke, so
		// Guardar has something to save.
		Tablero.MiLienzo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Tablero.MiLienzo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		Tablero.findViewById(Guardar ? R.id.BtnGuardarPizarra : R.id.BtnCancelarPizarra).performClick();
		// Robolectric does not carry the result back by itself, so `Pizarra`'s result code and
		// intent are handed to the caller's `onActivityResult` here.
		shadowOf(Llamador).receiveResult(Pedida, shadowOf(Tablero).getResultCode(), shadowOf(Tablero).getResultIntent());
		return Tablero;
	}

	/** Instala en el teléfono la app Paquete con una actividad de lanzador. */
	static void instala(Activity Contexto, String Paquete) {
		// For "com.whatsapp" the activity is "com.whatsapp.Inicio".
		ComponentName Lanzable = new ComponentName(Paquete, Paquete + ".Inicio");
		shadowOf(Contexto.getPackageManager()).addActivityIfNotPresent(Lanzable);
		// The MAIN/LAUNCHER filter is what lets launch-intent lookups for the package find this
		// activity.
		IntentFilter Lanzador = new IntentFilter(Intent.ACTION_MAIN);
		Lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Contexto.getPackageManager()).addIntentFilterForActivity(Lanzable, Lanzador);
	}

	/** La siguiente actividad de la clase dada que Origen pidió abrir, ya creada y visible. */
	static <T extends Activity> ActivityController<T> abre(Activity Origen, Class<T> Clase) {
		Intent Siguiente;
		// Each queued intent is removed as it is read, so intents for other classes are discarded
		// and cannot be reached by a later `abre`.
		while ((Siguiente = shadowOf(Origen).getNextStartedActivity()) != null) {
			// Implicit intents have no component and are skipped.
			if (Siguiente.getComponent() != null && Siguiente.getComponent().getClassName().equals(Clase.getName()))
				return Robolectric.buildActivity(Clase, Siguiente).setup();
		}
		// Reached once the queue is empty without a matching intent.
		throw new AssertionError("No se abrió " + Clase.getSimpleName());
	}

	/**
	 * El escáner de medios del sistema: con targetSdk 23 el sistema le pasa cada file:// que se
	 * entrega a la cámara; aquí devuelve el mismo archivo.
	 */
	public static class ProveedorMedios extends ContentProvider {
		@Override
		public Bundle call(String Metodo, String Ruta, Bundle Extras) {
			Bundle Respuesta = new Bundle();
			Respuesta.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(Ruta)));
			return Respuesta;
		}

		/**
		 * All other operations return empty results; `onCreate` returns true so the provider is
		 * usable.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri U, String[] C, String S, String[] A, String O) { return null; }
		@Override public Uri insert(Uri U, ContentValues V) { return null; }
		@Override public int delete(Uri U, String S, String[] A) { return 0; }
		@Override public int update(Uri U, ContentValues V, String S, String[] A) { return 0; }
		@Override public String getType(Uri U) { return null; }
	}
}
