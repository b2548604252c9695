/*
 * Publishes this service's connection state in Utilidades.Accesibilidad: 2 once the system binds
 * it and 0 when it is unbound. It ignores accessibility events and interrupts.
 */
package tortavia.citosmart.central;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Servicio de accesibilidad de la aplicación: mientras el sistema lo ejecuta, los envíos por
 * WhatsApp siguen adelante (Utilidades.Accesibilidad 2).
 */
public class ServicioAccesibilidad extends AccessibilityService {
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		Utilidades.Accesibilidad = 2;
	}

	@Override
	public boolean onUnbind(Intent Intento) {
		Utilidades.Accesibilidad = 0;
		return super.onUnbind(Intento);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent Evento) {
	}

	@Override
	public void onInterrupt() {
	}
}
