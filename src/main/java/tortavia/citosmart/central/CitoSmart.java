/*
 * Launches the app: it builds Utilidades from this activity, stores the device's ANDROID_ID in
 * Utilidades.IMEI and has Utilidades create the resident contacts. It then asks to become the
 * default dialer, requests the runtime permissions, opens Contactos and finishes itself. The
 * static call flags below are shared with the call-handling code, which reads and resets them
 * between calls.
 */
package tortavia.citosmart.central;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;

/**
 * Arranque de la aplicación: prepara Utilidades, carga los residentes y abre Contactos.
 */
public class CitoSmart extends Activity {
	/** -1 es el valor en reposo; CallService lo devuelve a -1 al terminar cada llamada. */
	public static int IdAptoIn = -1, IdApto;
	public static boolean LlamadaSaliente, CallBackPendiente;

	private static final int SOLICITA_ROL = 1;
	private static final int SOLICITA_PERMISOS = 2;

	@Override
	protected void onCreate(Bundle EdoActividadAnterior) {
		super.onCreate(EdoActividadAnterior);
		// Utilidades is constructed with this activity before IMEI and CreaContactos are used. The
		// reference is not kept, so only the constructor's side effects matter.
		new Utilidades(this);
		Utilidades.IMEI = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Utilidades.CreaContactos();

		// Solo la aplicación de teléfono por defecto recibe las llamadas en su InCallService
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			RoleManager Roles = (RoleManager) getSystemService(ROLE_SERVICE);
			startActivityForResult(Roles.createRequestRoleIntent(RoleManager.ROLE_DIALER), SOLICITA_ROL);
		} else {
			// Before Q the TelecomManager change-default-dialer intent names this package. Both
			// branches use request code SOLICITA_ROL.
			startActivityForResult(new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
					.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName()), SOLICITA_ROL);
		}
		// Every permission the app uses is asked for in one batch under request code
		// SOLICITA_PERMISOS.
		requestPermissions(new String[] { Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, SOLICITA_PERMISOS);

		// Contactos is started before finish(), so a screen stays visible and this launcher
		// activity never remains on the back stack.
		startActivity(new Intent(this, Contactos.class));
		finish();
	}
}
