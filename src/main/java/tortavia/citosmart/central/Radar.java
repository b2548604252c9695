/*
 * Scans for nearby Bluetooth devices and matches each found address against a device list loaded
 * from a database query keyed by the phone's IMEI, kept in static arrays of Utilidades. The
 * constructor loads that list, registers a broadcast receiver for discovery results, starts a
 * discovery and, when asked, repeats it on a Timer. For each unpaired listed device whose
 * technology is "Radar", the receiver stores the absolute RSSI in the distance array and shows
 * name, address and signal in a BlockNotas text view. detieneRadar cancels the timer and discovery
 * and unregisters the receiver, and a WiFi receiver reads scan results from the WifiManager.
 */
package tortavia.citosmart.central;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.ImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Radar extends Activity {
	private final Context Contexto;
	private final Handler mHandler;
	WifiManager mainWifi;
	WifiReceiver receiverWifi;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	public static final int RADAR_MESSAGE_READ = 3;
	public static final int RADAR_MESSAGE_WRITE = 4;

	int DistanciaMinima = 12;
	float DistanciaMaxima = 250;
	int MaxDbs = 80;
	
	String ImageneDispositivos[];
	String Usuarios[] = {};

	boolean[] AvisosCercaBT;
	boolean[] AvisosLejosBT;
	boolean Buscando;

	ImageView ImagenRadar;
	String IdPregunta = "0";
	int ConsecutivoFrmSgte = 0;
	int NMuestras = 0, NRssi = 0;
	
	private Timer TimerBusqueda;
	private Radar.TareaBusquedaDevice TareaBusqueda;

	// The BroadcastReceiver that listens for discovered devices
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Registered for both ACTION_FOUND and ACTION_DISCOVERY_FINISHED, but only ACTION_FOUND is
		// handled, so a finished discovery does nothing here.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					boolean RadarT = false;
					String MacBT = device.getAddress();

					// buscar si existe el dispositivo Bluetooth en la BD
					int IdDispositivo;
					// Index of the address in Utilidades.Dispositivos, or -1 when the device is
					// not in the loaded list.
					IdDispositivo = buscaDispositivoBD(MacBT);
					if (IdDispositivo >= 0) { // Hay Dispositivo	
						// Walks the same list again to record the matched device as the current
						// one; EntroBT is flipped as 1 - EntroBT, so 0 becomes 1 and 1 becomes 0
						// on each match.
						for (int i = 0; i < Utilidades.NumObjetosBT; i++) {
							//::ENCONTRADO
							if (MacBT.equals(Utilidades.Dispositivos[i])) {
								// Datos generales
								Utilidades.DispositivoBT = MacBT;
								Utilidades.BTActual = i;
								Utilidades.EntroBT = 1 - Utilidades.EntroBT;
								// The technology must equal "Radar" exactly, case included, for
								// the signal to be recorded.
								if (Utilidades.Tecnologias[i].equals("Radar"))
									RadarT = true;
								break;
							}
						}

						if (RadarT) {
							// With the RSSI extra present both reads return it and the average
							// equals it; without it the defaults give (-32768 + 32767) / 2 = 0 by
							// integer division.
							short RSSIMinimo = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                            short RSSIMaximo = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MAX_VALUE);
                            int RSSIProm = (RSSIMinimo + RSSIMaximo) / 2;
 
							short strength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
							// RSSI arrives as a negative dBm value, so -67 becomes 67 and a bigger
							// number means a weaker signal; a missing extra gives 0.
							strength = (short) Math.abs(strength); //En Valores Positivos 
							
							// Overwrites the configured distance loaded by CargaDispositivos with
							// this signal value.
							Utilidades.Distancias[IdDispositivo] = strength;  // Para mostrarlos en la pantalla 
							String InfoDistancia = Utilidades.NombreDispositivosBT[IdDispositivo]+ "\n" +Utilidades.Dispositivos[IdDispositivo]+"\n"+strength;
							BlockNotas.tVVarios.setText(InfoDistancia);
						}
					}
				}
			}
		}
	};

	/**
	 * Sets the static Scanner flag before discovery starts; ScannerT decides whether discovery
	 * repeats on a timer or runs once.
	 */
	public Radar(Context context, Handler handler, boolean ScannerT) {
		Contexto = context;
		mHandler = handler;
		
		Utilidades.Scanner = ScannerT;
		
		IniciaDiscovery(ScannerT);
		
		mainWifi = (WifiManager) Contexto.getSystemService(Context.WIFI_SERVICE); 
	}

	public void IniciaDiscovery(boolean ScanConstante) {
		// Cargar los datos de los diferentes dispositivos de BD
		CargaDispositivos();
		// With no listed devices nothing is registered and no discovery starts.
		if (Utilidades.NumObjetosBT > 0) {
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			Contexto.registerReceiver(mReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			Contexto.registerReceiver(mReceiver, filter);

			// Get the local Bluetooth adapter
			Utilidades.mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			// Discovery needs an adapter that exists and is already enabled; otherwise the
			// receiver stays registered but nothing is found.
			if (Utilidades.mBtAdapter != null && Utilidades.mBtAdapter.isEnabled()) {
				Utilidades.ActivaBT = true;
				doDiscovery();
				
				// now turn on your timer here
				if(ScanConstante)
					lanzaTimerDiscovery();
			}
		}
	}
	 
	/**
	 * Parses each record as pipe-separated fields in the order zone, name, technology, MAC,
	 * distance, relay, event type, timer, orders; the last field also needs a trailing pipe
	 * because it is cut at indexOf("|"). If the first record is empty the arrays are left as they
	 * were and the previous count is returned. EstadosD is allocated but stays all zeros here.
	 */
	public  static int CargaDispositivos() {
		 String Condicion = "Imei='" + Utilidades.IMEI + "'";
		 String Objetos[] = Utilidades.consultaMACBTs(Condicion);
		 if (!Objetos[0].equals("")) {
			 String Objeto;

			 Utilidades.NumObjetosBT = Objetos.length;
			 Utilidades.Zonas = new String[Utilidades.NumObjetosBT];
			 Utilidades.NombreDispositivosBT = new String[Utilidades.NumObjetosBT];
			 Utilidades.Tecnologias = new String[Utilidades.NumObjetosBT];
			 Utilidades.Dispositivos = new String[Utilidades.NumObjetosBT];
			 Utilidades.Distancias = new int[Utilidades.NumObjetosBT];
			 Utilidades.Reles = new int[Utilidades.NumObjetosBT];
			 Utilidades.TiposEventoD = new String[Utilidades.NumObjetosBT];
			 Utilidades.TimersD = new int[Utilidades.NumObjetosBT];
			 Utilidades.OrdenesWP = new String[Utilidades.NumObjetosBT];
			 Utilidades.EstadosD = new int[Utilidades.NumObjetosBT];

			 for (int i=0; i<Utilidades.NumObjetosBT; i++)  {
				 int Distancia, Rele, Timer;
				 String Zona, NombrePto, Tecnologia, MACBT, Tipo, OrdenWP;

				 Objeto = Objetos[i];

				 // zona
				 Zona = Objeto.substring(0, Objeto.indexOf("|"));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // nombre punto o dispositivo
				 NombrePto = Objeto.substring(0, Objeto.indexOf("|"));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // tecnologia
				 Tecnologia = Objeto.substring(0, Objeto.indexOf("|"));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // direccion MAC de BT
				 MACBT = Objeto.substring(0, Objeto.indexOf("|"));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // distancia
				 Distancia = Integer.parseInt(Objeto.substring(0, Objeto.indexOf("|")));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // asocia el punto con un rele
				 Rele = Integer.parseInt(Objeto.substring(0, Objeto.indexOf("|")));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // Tipo de Evento
				 Tipo = Objeto.substring(0, Objeto.indexOf("|"));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // Timer asociado al Evento
				 Timer = Integer.parseInt(Objeto.substring(0, Objeto.indexOf("|")));
				 Objeto = Objeto.substring(Objeto.indexOf("|")+1);
				 // Ordenes a ejecutar del objeto
				 OrdenWP = Objeto.substring(0, Objeto.indexOf("|"));

				 // Se asignan las variables
				 Utilidades.Zonas[i] = Zona;
				 Utilidades.NombreDispositivosBT[i] = NombrePto;
				 Utilidades.Tecnologias[i] = Tecnologia;
				 Utilidades.Dispositivos[i] = MACBT;
				 Utilidades.Distancias[i] = Distancia;
				 Utilidades.Reles[i] = Rele;
				 Utilidades.TiposEventoD[i] = Tipo;
				 Utilidades.TimersD[i] = Timer;
				 Utilidades.OrdenesWP[i] = OrdenWP;
				 // After the loop DispositivoBT and BTActual refer to the last record, and EntroBT
				 // has flipped once per record, so an even count leaves it unchanged.
				 Utilidades.DispositivoBT = MACBT;

				 // Datos generales
				 Utilidades.BTActual = i;
				 Utilidades.EntroBT = 1 - Utilidades.EntroBT;
			 }
		 }
		 
		 return Utilidades.NumObjetosBT;
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		detieneRadar();
	}
	
	/** BlockNotas crea el radar con su constructor y lo detiene así al cerrarse, pues su onDestroy no corre */
	public void detieneRadar() {
		if (TimerBusqueda != null) {
			TimerBusqueda.cancel();
		}
		// Make sure we're not doing discovery anymore
		if (Utilidades.mBtAdapter != null) {
			Utilidades.mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		Contexto.unregisterReceiver(mReceiver);
	}

	/**
	 * Cancels a running discovery first so each call begins a fresh one; does nothing while no
	 * adapter is set.
	 */
	public void doDiscovery() {
		// If we're already discovering, stop it
		if (Utilidades.mBtAdapter != null) {
			if (Utilidades.mBtAdapter.isDiscovering()) {
				Utilidades.mBtAdapter.cancelDiscovery();
			}
			// Request discover from BluetoothAdapter
			Utilidades.mBtAdapter.startDiscovery();
		}
	}

	/**
	 * Linear search with exact, case-sensitive string comparison; returns the first match or -1,
	 * and needs Dispositivos to have been allocated by CargaDispositivos.
	 */
	public int buscaDispositivoBD(String MacBT) {
		int IdDispositivo = -1;

		for (int i=0; i<Utilidades.Dispositivos.length; i++) {
			if (Utilidades.Dispositivos[i].equals(MacBT)) {
				IdDispositivo = i;
				break;
			}
		}
		return IdDispositivo;
	}

	/**
	 * Cancels any earlier timer so only one search task runs; the first discovery fires at once,
	 * then every 10000 ms.
	 */
	public void lanzaTimerDiscovery() {
		if (TimerBusqueda != null) {
			TimerBusqueda.cancel();
		}
		TimerBusqueda = new Timer();
		TareaBusqueda = new Radar.TareaBusquedaDevice();
		TimerBusqueda.schedule(TareaBusqueda, 0, 10000);
	}

	/**
	 * Shares TimerBusqueda with lanzaTimerDiscovery, so it replaces that schedule; the first run
	 * comes after 15 s, then every 15 s.
	 */
	public void lanzaTimerDistancias() {
		if (TimerBusqueda != null) {
			TimerBusqueda.cancel();
		}
		TimerBusqueda = new Timer();
		TareaBusqueda = new Radar.TareaBusquedaDevice();
		TimerBusqueda.schedule(TareaBusqueda, 15000, 15000);
	}

	/**
	 * Runs on the Timer's background thread, marking Bluetooth active and restarting discovery on
	 * each tick.
	 */
	private class TareaBusquedaDevice extends TimerTask {
		@Override
		public final void run() {
			Utilidades.ActivaBT = true;
			doDiscovery();
		}
	}
	
///////////////////////////////////////// PARA EL WiFi ///////////////////

	
	class WifiReceiver extends BroadcastReceiver {              
        /**
         * Reads the WifiManager's latest scan results; SSID, level in dBm and BSSID are kept in
         * locals that each pass of the loop overwrites.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
        	
        	int RSSIWiFi;
            String SSIDWiFi, MACWiFi;  
        	List<ScanResult> wifiList;
        	
            wifiList = mainWifi.getScanResults();   
            
            for(int i = 0; i < wifiList.size(); i++){  
                ScanResult scanResult = wifiList.get(i);
                String milna = scanResult.SSID + "--" + scanResult.frequency;  
                String capabilities = scanResult.capabilities;       
                
                SSIDWiFi = scanResult.SSID;
                RSSIWiFi = scanResult.level;
                MACWiFi = String.valueOf(scanResult.BSSID);
                
                RSSIWiFi = (int) ((RSSIWiFi)*(Math.pow(10, 50-RSSIWiFi)));
            }  

        }  
    }
	
}
