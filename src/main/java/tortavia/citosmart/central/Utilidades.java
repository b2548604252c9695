/*
 * Central static toolbox for the app. Building an instance stores the Context, creates the storage
 * folders, opens the SQLite database through DBManager, caches the AudioManager and reconciles the
 * configuration rows. That constructor therefore has to run before any static helper that touches
 * BDMGS, Contexto, audioManager or the Path fields. Almost all state lives in static fields shared
 * by every caller, and methods read and overwrite them in place; CreaContactos fills the parallel
 * arrays Apartamentos and TelAptos, which getApto, verificaAdmin, verificaAutorizado and
 * BuscaPlaca then search by common index. The remaining helpers build SQL text for DBManager and
 * parse the pipe-separated records it returns, write event and history files, unzip, move and
 * prune files on external storage, edit phone contacts through ContactsContract and play sounds
 * through one shared MediaPlayer.
 */
package tortavia.citosmart.central;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telecom.Call;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Apart from HandlerFtp, all of its state is static, so each new instance overwrites Contexto, the
 * Path fields and BDMGS for every caller in the process.
 */
public class Utilidades {
	static int AltoPWAb, AltoPWAr, AltoPWFAr, AltoPWFrame, AltoPWInf, AltoPWMe, AltoPermitido;
	public static int AltoTelefono;
	static int AnchoPW, AnchoPWAr, AnchoPWFAr, AnchoPWFrame, AnchoPWInf, AnchoPermitido;
	public static int AnchoTelefono;
	static int AnnoF;
	/**
	 * Shared database handle. It is null until manejaBD runs, so every query helper throws
	 * NullPointerException if called before an instance exists.
	 */
	static DBManager BDMGS;
	static Call CallConferencia;
	static ImageView CintaVertical;
	/**
	 * Context captured by the constructor. The contact helpers take their ContentResolver from it,
	 * and playAudio loads raw resources through it.
	 */
	static Context Contexto;
	static int DiaF;
	static String[] Dispositivos;
	static int Distancia;
	static int[] Distancias;
	static long DuracionLlamadaF, DuracionLlamadaI;
	static int DuracionVideo;
	static int[] EstadosD;
	static String Fecha;
	static int FormatoFrame;
	static String Hora;
	static int HoraF, IdAptoActual;
	public static int IdTareaCM;
	static ImageView ImagenProteccion;
	static Drawable ImgEdoCall;
	public static final int MESSAGE_TOAST = 6;
	public static String Marca;
	static int MesF, MinutosF, NivelBateria;
	static String NombreDispositivo, NombreDispositivoBT;
	static String[] NombreDispositivosBT, OrdenesWP;
	public static String PathCamara, PathDownload, PathImagenes, PathMultimedia, PathWhatsApp, PathWhatsAppVX,
	PathWhatsAppVXP;
	static int PosXInicialLogo, PosYInicialLogo;
	static ProgressDialog ProgressDArchivo;
	static View ProteccionClickAbajo, ProteccionClickArriba, ProteccionClickMedio;
	static int Rele;
	static int[] Reles;
	static long Segundos, SegundosA, SegundosAcum;
	static int SegundosF;
	static String Senal, Tecnologia;
	static String[] Tecnologias;
	public static String TelAptoActual;
	static int TimerD;
	static int[] TimersD;
	static String TipoEventoD;
	static String[] TiposEventoD;
	static String Zona;
	static String[] Zonas;
	private static AudioManager audioManager;
	private static BufferedReader bufferedReader;
	/**
	 * One player shared by playAudio and ApagaSonido. playAudio releases the previous player
	 * before creating the next, so two sounds started here never overlap.
	 */
	private static MediaPlayer mMediaAudio;
	static WindowManager.LayoutParams paramsBtnBloqueWAb, paramsBtnBloqueWAr, paramsBtnBloqueWMe;
	static String readMessage;
	public static View rootContent;
	public static String EdoSimCar = "";
	public static boolean NuevaEPS = false;
	public static String CelPortero = "";
	public static boolean Listas = false, ListaEnProceso = false, Grupos = false, AdicionaUsuarioLista = false,
			BorraUsuarioLista = false;
	public static int Paso = 0;
	public static String ActividadTop = "";
	public static boolean PermisoAccesoRust = false;
	public static String TextoAnterior = "";
	public static boolean Salir = false, Multitarea = false, Bloqueado = false, PuedeSalir = false,
			ActivoWhatsApp = false, IniMunita = false, EnvioMinuta = false;
	public static String MensajeMasivo = "";
	public static boolean ChatWhatsAppActivo = false;
	public static int LlamadaWhatsApp = 0;
	public static String TipoWhatsApp = "NORMAL";
	public static boolean LlamadaInWP = false, EnLlamadaWP = false, VideoLlamadaEntrante = false,
			NumeroDesconocido = false, LlamadaWPEnProceso = false, VideoLlamada = false, BtnBorrar = false,
			RetomandoVideoLlamada = false, Colgar = false, ColgarLamadaWP = false, CierreWA = false;
	public static String TipoLlamada = "";
	/**
	 * AltoZonaTop, TimeOutLlamada and TipoUsuario start at the same values that
	 * consultaConfiguracion writes when their config rows are missing. A stored row overrides them.
	 */
	public static int AltoCinta = 110, AltoZonaTop = 420, AltoZonaTopA = 420;
	public static int TimeOutLlamada = 80;
	public static int TimeOutLlamadaW = 80;
	public static boolean CallBackAutonomo = false;
	public static String CelCallBackAutonomo = "", CelWIAP = "+573000000001", CelWIAS = "+573000000002",
			ClavePuerta = "1234";
	/**
	 * Epoch seconds of the previous guardaRespuestas call. Together with IdPersonaAnterior it
	 * holds back a repeat record for the same person within 30 seconds.
	 */
	private static long FechaHoraAnterior = 0, FechaHoraActual = 0;
	public static long FechaHoraAnteriorL = 0, FechaHoraActualL = 0;
	public static String Accion = "Entra", IMEI = "", MarcaCelular = "";
	public static boolean Conectandose = false, EdoConexion = false;
	static int PtoTCPWia = 0;
	static String DirIPWIA = "192.168.0.17", Puerto = "1099", IdCliente = "21", IdProyecto = "3", IdAplicacion = "3",
			Proyecto = "Mobile", Aplicacion = "FaceId", ServidorFTP = "servidor.example",
			UsuarioFTP = "USUARIO_FTP_PLACEHOLDER", ClaveFTP = "CLAVE_FTP_PLACEHOLDER";
	public static String UsuarioFTPN = "USUARIO_FTPN_PLACEHOLDER", ClaveFTPN = "CLAVE_FTPN_PLACEHOLDER";
	static String Clave = "1234", ClaveZip = "CLAVE_ZIP_PLACEHOLDER";
	static int FactorTamano = 4;
	static boolean Autorizado = false;
	static int CompresionJpg = 20;
	static boolean VideoStreaming = false, IniVideoStreaming = false, IniVStreaming = false, FrameVS = false;
	static int CamaraActiva = 0;
	static boolean ConectadoFTP = false, HayRed = false, RedActiva = false, EdoGPS = false;
	static long PollGPS = 180000;
	static String Latitud = "0", Longitud = "0", Coordenadas = "0";
	static int NivelZoom = 10;
	static boolean RecibioOrden = false;
	/**
	 * IdPersona is the person passed to the current guardaRespuestas call. IdPersonaAnterior keeps
	 * the previous one for the duplicate check.
	 */
	static String IdPersona = "", IdPersonaAnterior = "";
	static int ValorDeConfianza = 56;
	static boolean Reconocido = false;
	static String Nombre = "";
	static long SegundosAnteriores = 0;
	static String FirmaActual = "";
	static int ConsecutivoFrmSgte = 0;
	static String LogLlamada = "", AptoActual = "", AptoTemp = "";
	static boolean NumeroEquivocado = false, Marcando = false;
	static int CallBack = 0;
	static boolean Contestar = false, Conferencia = false, CallBackEnProceso = false;
	static String AptoConferencia = "";
	static Call CallActual = null;
	static String Extension = "";
	static boolean Cuelgue = false, LlamadaEstablecida = false, LlamadaSaliente = false,
			LlamadaSalienteCallBack = false, SegundaLlamada = false, LogAutorizado = false;
	static int IndexAptoActual = 0;
	static boolean TelInAceptado = false, Timbrando = false;
	static String EdoBateria = "", CableUSB = "", VersionActual = "-1";
	static boolean PantallaProtegida = false, ApagarPantalla = false, PrenderPantalla = false, Reinicio = false;
	static String ModoExclusivo = "OFF";
	static boolean CelularConectandose = false, EnProceso = false;
	static String Cargando = "", MemoriaTotal = "", MemoriaLibre = "", MemoriaUsada = "", MemoriaBaja = "",
	MemoriaTotalE = "", MemoriaLibreE = "", MemoriaUsadaE = "", MemoriaBajaE = "", MemoriaTotalESO = "", UsoCPU = "",
	CPUBajo = "", VersionSO = "", Lenguaje = "", EdoBlueTooth = "", ModeloCel = "", DatosUsados = "";
	static BluetoothAdapter mBtAdapter = null;
	static String TipoTransaccion = "", TemperaturaCel = "0", TemperaturaAmbiente = "0", Transaccion = "";
	static String FechaAcumulada = "", HoraAcumulada = "";
	static boolean AcumuladoActivado = false, IniciaEnvioAcumulado = false, EstadoConexion = false,
			ValidoParaEnviar = false, UsuarioAceptado = false, ActivaDomotica = false;
	static String DispositivoBT = "";
	static int EstadoD = 0, IndiceD = 0, BTActual = -1, EntroBT = 0;
	static String OrdenDomotica = "";
	static byte[] ClaveBT = new byte[8];
	static boolean Scanner = false, ActivaBT = false, Torre = false;
	static int NumObjetosBT = 0;
	static String CelularAutorizadoIni = "", CelularesAutorizados = "";
	static boolean TerminaLlamadaA = false, ArchivoCargado = false, FinConexion = false;
	static String PathUrl = "http://servidor.example/Datos/", ArchivoUsuario = "";
	static boolean CargaEnProceso = false, IniCargaTelWA = false;
	/**
	 * Phone number for each directory entry, at the same index as its Apartamentos record.
	 * CreaContactos replaces both arrays together, so their lengths match after it runs.
	 */
	public static String[] TelAptos = new String[0];
	public static ArrayList<String> TelWhatsApp = new ArrayList<String>(), AptoWhatsApp = new ArrayList<String>();
	public static String TelWhatsAppA = "", EventoMinuta = "";
	/**
	 * Each Apartamentos entry is the text between the first space and the first '-' of a
	 * maestro_consultas record. The apartment name is the part before its first '|', BuscaPlaca
	 * reads its third field, and verificaAutorizado reads what follows the fifth '|'.
	 */
	public static String[] Apartamentos = new String[0], Detalles = new String[0], DetalleApto = new String[0];
	public static int IndiceApto = 0, IndiceMensaje = 0;
	public static boolean IniMensajeMasivo = false;
	public static String MensajeAdmon = "", TipoMensajeAdmon = "";
	public static boolean EnviandoDocumento = false;
	public static String MensajeFinal = "", MensajeAnterior = "", TelAdmon = "", TelVentas = "";
	static String TipoUsuario = "1", AplicacionActiva = "";
	static int TipoServicio = -1, IdContactoIn = 0, IdContactoWP = 0;
	static String ContactoActual = "Ninguno", CelularActual = "";
	static boolean IniWhatsApp = false, ActualiceContactos = false, ActualiceContactosS = false,
			ContactosActualizados = false, DomoticaActualizada = false, TecladoWActivo = false, EnviandoWA = false,
			EviandoDocumento = false, EviandoMensaje = false, MensajeEnProceso = false;
	static int IndiceTel = 0;
	static boolean IniciaAccesibilidad = false, LlamadaEntrante = false;
	static long TiempoAnterior = 0, TiempoActual = 0, TiempoInicial = 0, TiempoTranscurrido = 0,
	TiempoAnteriorP = 0, TiempoActualP = 0, TiempoInicialP = 0, TiempoTranscurridoP = 0, TiempoAnteriorC = 0,
	TiempoActualC = 0, TiempoInicialC = 0, TiempoTranscurridoC = 0;
	static long NVecesTecladoWA = 0, NVecesTeclado = 0, NVecesTecladoA = 0;
	static boolean IniSoporte = false, ActivoAjustes = false, IniAjustes = false, IniAccesibilidad = false;
	static int Accesibilidad = 0;
	static boolean DeskProtegido = true, Notificaciones = false, IniMensajes = false;
	static int XEnviaWP = 670, YEnviaWP = 1385;
	static String Key = "CLAVE_AES_PLACEHOLDER", KeyInicial = "CLAVE_INICIAL_PLACEHOLDER",
			initVector = "IV_PLACEHOLDER";
	static boolean ControlRemoto = false, RustActivado = false, RustDesActivado = false, DControlRemoto = false,
			VideoActivo = false, ActivaCamara = false, CamaraActivada = false, AvisoEnProceso = false,
			TomeFoto = false, ActivaLens = false, LensActivado = false, PasoUno = false, PasoDos = false,
			PasoTres = false, CapturaEnProceso = false, FrenteSeguridad = false, RostroDetectado = false,
			PlacaDetectada = false, AnalizandoRostros = false, SaludaUsuario = false;
	static int OpcionT = 0;
	static boolean ServicioRustActivo = false, ServicioRustIniciado = false, RefresacaContactos = false,
			RefresacaDomotica = false, RatonVisible = false;
	static long TimeEventoA = 0, TimeEventoI = 0;
	static String TelefonoActual = "", TelefonoEntrante = "", TelefonoCallBack = "";
	static boolean AutorizadoContestar = false, LlamadaWhatsAppEstablecida = false, AccionoContestar = false;
	static String EstadoVideoLlamada = "";
	static boolean UsuarioContesto = false, CuelgaVideoLlamada = false, FalloRed = false;
	static String OrdenActual = "0";
	static int UsuarioActual = 0;
	static boolean LlamadaContingencia = false, LlamadaEnProceso = false, EnvioSMS = false, LeyoCedula = false;
	private final Handler HandlerFtp = new Handler() { @Override public void handleMessage(Message msg) { int key = msg.what; }};

	public Utilidades(Context ContextoT) {
		Contexto = ContextoT;
		// Each path is created if absent and ends with '/', so callers append file names directly.
		// The one-argument form roots the folder under _ExternalSD/Android/data/; the two-argument
		// form roots it at the storage root plus the given prefix.
		PathMultimedia = creaDirectorio("Multimedia");
		PathImagenes = creaDirectorio("Imagenes");
		PathDownload = creaDirectorio("Download", "/");
		PathWhatsApp = creaDirectorio("Media", "/WhatsApp");
		PathWhatsAppVX = creaDirectorio("Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents", "/");
		PathWhatsAppVXP = creaDirectorio("Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents/Private", "/");
		PathCamara = creaDirectorio("DCIM/Camera", "/");
		// The database must be open before consultaConfiguracion runs, because that method reads
		// and rewrites the Config rows through BDMGS.
		manejaBD(Contexto);
		audioManager = (AudioManager) ContextoT.getSystemService(Context.AUDIO_SERVICE);
		consultaConfiguracion();
	}

	/**
	 * Builds a DBManager for the file named mgs.sqlite and stores it in the static BDMGS,
	 * replacing any earlier handle for all callers.
	 */
	public void manejaBD(Context context) {
		BDMGS = new DBManager(context, "mgs.sqlite");
	}

	/**
	 * Closes the handle through DBManager. BDMGS still points to the same object afterwards, so
	 * static helpers keep using it until manejaBD assigns a new one.
	 */
	public void cierraBD() {
		BDMGS.CerrarBaseDatos();
	}

	/**
	 * Returns true only when AplicacionActiva is exactly "CitoSmart" and the number equals one
	 * fixed value. Every other input gives false, because Admin is never changed.
	 */
	public static boolean verificaSoporte(String TelefonoAdmin) {
		boolean Admin = false;
		if (AplicacionActiva.equals("CitoSmart") && TelefonoAdmin.equals("3000000003")) {
			return true;
		}
		return Admin;
	}

	/**
	 * Turns on the speakerphone and sets the voice-call stream to 75% of its maximum using integer
	 * math; for example, a maximum of 7 gives 7*75/100 = 5. Flag 0 changes the volume without
	 * showing any volume UI.
	 */
	public static void ActivaSpeaker() {
		audioManager.setSpeakerphoneOn(true);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 75 / 100, 0);
	}

	/**
	 * reset returns the player to its idle state but keeps the object. A later playAudio releases
	 * it and assigns a new player.
	 */
	public static void ApagaSonido() {
		// Before the first playAudio call mMediaAudio is null, and the method does nothing.
		if (mMediaAudio != null)
			mMediaAudio.reset();
	}

	/**
	 * Condiciones goes to DBManager unchanged, so any literal it contains must already be quoted
	 * by the caller.
	 */
	public static void borraRegistros(String Tabla, String Condiciones) {
		BDMGS.borraRegistros(Tabla, Condiciones);
	}

	/**
	 * Campos is a comma-separated column list, and Valores must supply one value per column in the
	 * same order, as CalculaFechaHoraInicial does.
	 */
	public static void insertaRegistro(String Tabla, String Campos, String[] Valores) {
		BDMGS.insertarRegistro(Tabla, Campos, Valores);
	}

	/**
	 * Asks DBManager for the historico_chat row with the highest _id for this contact, with fields
	 * joined by ';'. The contact id is quoted through escapaSql.
	 */
	public static String[] consultaUltimoMensajeCC(String IdCelular) {
		return BDMGS.consultaUltimoRegCC("historico_chat",
				new String[] { "_id", "Mensaje", "TipoMensaje", "Fecha",
						"Hora" }, "IdContacto='" + escapaSql(IdCelular) + "'", ";",
				"_id desc");
	}

	/**
	 * Same ordered query with fields joined by '|', which is the layout the log parsers below cut
	 * apart. Condicion and Orden are inserted as raw SQL.
	 */
	public static String[] consultaTablaCCOrdenados(String Tabla, String[] Campos, String Condicion, String Orden) {
		return BDMGS.consultarCamposCCOrdenados(Tabla, Campos, Condicion, "|", Orden);
	}

	/**
	 * Reconciles the Config rows of cuaderno with the static defaults. It loads each stored
	 * setting into its field, then deletes every Config row and writes back exactly one row per
	 * setting name. Stored values come first; names with no stored row fall back to the defaults.
	 */
	public static void consultaConfiguracion() {
		String[] Estados = BDMGS.consultarCampo("cuaderno", new String[] { "NombreArchivo", "Estado" },
				"TipoArchivo = 'Config'", "|");
		// An empty first element means no Config rows were found. That case takes the else branch,
		// which seeds all six defaults.
		if (!Estados[0].equals("")) {
			String Variables = "", Valores = "";
			for (int i = 0; i < Estados.length; i++) {
				String Registro = Estados[i];
				// Each record is read as "Name|Value|": the value runs from the first '|' to the
				// next one, so "TimeOutLlamada|60|" sets TimeOutLlamada to 60. Variables records
				// the names already seen, so a duplicate row after the first is ignored and
				// dropped by the rewrite. Matching uses indexOf, and the else-if order decides
				// which name wins when a record contains more than one. A non-numeric height or
				// timeout makes parseInt throw and ends the method before the rewrite.
				if (Registro.indexOf("AltoZonaTop") >= 0 && (Variables.indexOf("AltoZonaTop") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					AltoZonaTop = Integer.parseInt(Registro);
					AltoZonaTopA = AltoZonaTop;
					Variables += "AltoZonaTop|";
					Valores += "('Config','AltoZonaTop','" + Registro + "'),";
				} else if (Registro.indexOf("TimeOutLlamada") >= 0 && (Variables.indexOf("TimeOutLlamada") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					TimeOutLlamada = Integer.parseInt(Registro);
					Variables += "TimeOutLlamada|";
					Valores += "('Config','TimeOutLlamada','" + Registro + "'),";
				} else if (Registro.indexOf("WIAP") >= 0 && (Variables.indexOf("WIAP") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					CelWIAP = Registro;
					Variables += "WIAP|";
					Valores += "('Config','WIAP','" + Registro + "'),";
				} else if (Registro.indexOf("WIAS") >= 0 && (Variables.indexOf("WIAS") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					CelWIAS = Registro;
					Variables += "WIAS|";
					Valores += "('Config','WIAS','" + Registro + "'),";
				} else if (Registro.indexOf("ClavePuerta") >= 0 && (Variables.indexOf("ClavePuerta") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					ClavePuerta = Registro;
					Variables += "ClavePuerta|";
					Valores += "('Config','ClavePuerta','" + Registro + "'),";
				} else if (Registro.indexOf("TipoUsuario") >= 0 && (Variables.indexOf("TipoUsuario") < 0)) {
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Registro = Registro.substring(0, Registro.indexOf("|"));
					TipoUsuario = Registro;
					Variables += "TipoUsuario|";
					Valores += "('Config','TipoUsuario','" + Registro + "'),";
				}
			}
			// Every name missing from the stored rows gets its default appended. Valores therefore
			// always holds six tuples, and the trailing-comma trim below never runs on an empty
			// string.
			if (Variables.indexOf("AltoZonaTop") < 0) {
				Valores += "('Config','AltoZonaTop','420'),";
			}
			if (Variables.indexOf("TimeOut") < 0) {
				Valores += "('Config','TimeOutLlamada','80'),";
			}
			if (Variables.indexOf("WIAP") < 0) {
				Valores += "('Config','WIAP','+573000000001'),";
			}
			if (Variables.indexOf("WIAS") < 0) {
				Valores += "('Config','WIAS','+573000000002'),";
			}
			if (Variables.indexOf("ClavePuerta") < 0) {
				Valores += "('Config','ClavePuerta','1234')," ;
			}
			if (Variables.indexOf("TipoUsuario") < 0) {
				Valores += "('Config','TipoUsuario','1'),";
			}
			// The delete runs before the insert, so the table ends up with only the reconciled set
			// and duplicates from earlier runs disappear.
			String Query = "DELETE FROM cuaderno WHERE TipoArchivo = 'Config'";
			ProcesaQuery(Query);
			Valores = Valores.substring(0, Valores.length() - 1);
			ProcesaQuery("INSERT INTO cuaderno(TipoArchivo,NombreArchivo,Estado) VALUES" + Valores);
		} else {
			// Seeds the same six defaults that the static field initialisers use, so fields and
			// table agree on a first run.
			String Query = "INSERT INTO cuaderno(TipoArchivo,NombreArchivo,Estado) VALUES('Config','AltoZonaTop','420'), ('Config','TimeOutLlamada','80'), ('Config','WIAP','+573000000001'), ('Config','WIAS','+573000000002'), ('Config','ClavePuerta','1234'), ('Config','TipoUsuario','1')";
			ProcesaQuery(Query);
		}
	}

	/**
	 * An empty TipoTrazo returns both incoming ('I') and outgoing ('O') messages. Any other value
	 * filters on that single type. Rows come oldest first, with fields joined by ';'.
	 */
	public static String[] consultaTrazos(String IdCelular, String TipoTrazo) {
		String[] MensajesChat;
		if (TipoTrazo.equals("")) {
			MensajesChat = BDMGS.consultarCamposCCOrdenados("historico_chat",
					new String[] { "Mensaje", "TipoMensaje", "Fecha",
							"Hora" },
							"IdContacto='" + escapaSql(IdCelular) + "' AND (TipoMensaje='I' OR TipoMensaje='O')", ";",
							"Fecha asc,Hora asc");
		} else {
			MensajesChat = BDMGS.consultarCamposCCOrdenados("historico_chat",
					new String[] { "Mensaje", "TipoMensaje", "Fecha",
							"Hora" },
							"IdContacto='" + escapaSql(IdCelular) + "' AND TipoMensaje='" + escapaSql(TipoTrazo) + "'", ";", "Fecha asc,Hora asc");
		}
		return MensajesChat;
	}

	/**
	 * Returns all of a contact's messages, newest first, with fields joined by '~' instead of '|'
	 * or ';'.
	 */
	public static String[] consultaMensajesChatCC(String IdCelular) {
		String[] MensajesChat = BDMGS.consultarCamposCCOrdenados("historico_chat",
				new String[] { "Mensaje", "TipoMensaje", "Fecha",
						"Hora" },
						"IdContacto='" + escapaSql(IdCelular) + "'", "~", "Fecha desc,Hora desc");
		return MensajesChat;
	}

	/**
	 * Reads nine columns per Domotica row, joined by '|', in the order Zona, NombrePto,
	 * Tecnologia, MAC, Distancia, Rele, Tipo, Timer, OrdenWP. Condicion is raw SQL.
	 */
	public static String[] consultaMACBTs(String Condicion) {
		String[] Datos = BDMGS.consultarCamposCC("Domotica", new String[] { "Zona", "NombrePto", "Tecnologia", "MAC",
				"Distancia", "Rele", "Tipo", "Timer",
				"OrdenWP" }, Condicion, "|", 0);
		return Datos;
	}

	/**
	 * Returns the folder even when mkdirs fails, because the boolean result is ignored, so callers
	 * cannot tell whether it exists.
	 */
	public static File traeDirectorio(String Dir) {
		File sdcard = Environment.getExternalStorageDirectory();
		String PathTemporal = sdcard.getAbsolutePath() + "/_ExternalSD/Android/data/";
		File Directorio = new File(PathTemporal, Dir);
		if (!Directorio.exists()) {
			Directorio.mkdirs();
		}
		return Directorio;
	}

	/**
	 * Desde is appended directly to the storage root, so it must start with '/'. For example, Dir
	 * "DCIM/Camera" with Desde "/" gives <root>/DCIM/Camera.
	 */
	public static File getDirectorio(String Dir, String Desde) {
		File sdcard = Environment.getExternalStorageDirectory();
		String PathTemporal = sdcard.getAbsolutePath() + Desde;
		File Directorio = new File(PathTemporal, Dir);
		if (!Directorio.exists()) {
			Directorio.mkdirs();
		}
		return Directorio;
	}

	/**
	 * Same folder as traeDirectorio, but returned as an absolute path string with a trailing '/',
	 * ready for file-name concatenation such as PathImagenes + NombreArchivo.
	 */
	public static String creaDirectorio(String Dir) {
		File sdcard = Environment.getExternalStorageDirectory();
		String PathTemporal = sdcard.getAbsolutePath() + "/_ExternalSD/Android/data/";
		File Directorio = new File(PathTemporal, Dir);
		if (!Directorio.exists()) {
			Directorio.mkdirs();
		}
		return Directorio.getAbsolutePath() + "/";
	}

	/**
	 * The two-argument form used for WhatsApp, Download and camera folders. It creates the whole
	 * chain with mkdirs and also returns a path ending in '/'.
	 */
	public static String creaDirectorio(String Dir, String Desde) {
		File sdcard = Environment.getExternalStorageDirectory();
		String PathTemporal = sdcard.getAbsolutePath() + Desde;
		File Directorio = new File(PathTemporal, Dir);
		if (!Directorio.exists()) {
			Directorio.mkdirs();
		}
		return Directorio.getAbsolutePath() + "/";
	}

	/**
	 * Runs a complete SQL statement as given. Callers must quote any values themselves.
	 */
	public static void ProcesaQuery(String Query) {
		BDMGS.ProcesaQuery(Query);
	}

	// Duplica las comillas simples para usar el valor dentro de un literal SQL
	private static String escapaSql(String Valor) {
		// String.valueOf turns null into the text "null" rather than throwing. Every single quote
		// is doubled, so a'b becomes a''b and stays inside one literal.
		return String.valueOf(Valor).replace("'", "''");
	}

	/**
	 * Unordered query, with fields joined by FieldSeparator. Judging by how consultaConfiguracion
	 * and CreaContactos test element 0, a result whose first element is "" is the no-rows case.
	 */
	public static String[] Consulta(String Tabla, String[] Campos, String Condicion, String FieldSeparator) {
		return BDMGS.consultarCampo(Tabla, Campos, Condicion, FieldSeparator);
	}

	/**
	 * Builds the current local date and time in one of several textual layouts, then picks the
	 * date, the time or both according to Campo. Unknown formats leave both parts empty.
	 */
	public static String getFechaHora(String Formato, String Campo, String Separador) {
		String FechaHoraActualT = "", FechaActual = "", HoraActual = "";
		Calendar CalendarioT = Calendar.getInstance();
		int Anno = CalendarioT.get(Calendar.YEAR);
		int Mes = CalendarioT.get(Calendar.MONTH) + 1;
		int Dia = CalendarioT.get(Calendar.DAY_OF_MONTH);
		int Hora = CalendarioT.get(Calendar.HOUR);
		int Minuto = CalendarioT.get(Calendar.MINUTE);
		int Segundo = CalendarioT.get(Calendar.SECOND);
		int MSegundo = CalendarioT.get(Calendar.MILLISECOND);
		// Calendar.HOUR runs from 0 to 11, so PM hours get 12 added to give a 24-hour value. For
		// example, 3 PM reads as 3 and becomes 15, and 12:30 PM reads as 0 and becomes 12.
		if (CalendarioT.get(Calendar.AM_PM) == Calendar.PM && Hora < 12) {
			Hora += 12;
		}
		// Despite its name, this layout yields a date of the form YYYY-MM-DD and a time of the
		// form hh:mm:ss.
		if (Formato.equals("yyyy/mm/dd")) {
			HoraActual = (Hora < 10 ? "0" : "") + Hora + ":" + (Minuto < 10 ? "0" : "") + Minuto + ":"
					+ (Segundo < 10 ? "0" : "") + Segundo;
			FechaActual = Anno + "-" + (Mes < 10 ? "0" : "") + Mes + "-" + (Dia < 10 ? "0" : "") + Dia;
		} else if (Formato.equals("dd/mm/yyyy")) {
			HoraActual = (Hora < 10 ? "0" : "") + Hora + ":" + (Minuto < 10 ? "0" : "") + Minuto + ":"
					+ (Segundo < 10 ? "0" : "") + Segundo;
			FechaActual = (Dia < 10 ? "0" : "") + Dia + "-" + (Mes < 10 ? "0" : "") + Mes + "-" + Anno;
		} else if (Formato.equals("d/m/yyy")) {
			// Builds the whole result here without zero padding. A Campo outside the three names
			// below leaves that result untouched.
			FechaHoraActualT = Dia + "/" + Mes + "/" + Anno + " " + Hora + ":" + Minuto + ":" + Segundo;
		} else if (Formato.equals("ddmmyyyy")) {
			HoraActual = (Hora < 10 ? "0" : "") + Hora + (Minuto < 10 ? "0" : "") + Minuto + (Segundo < 10 ? "0" : "")
			+ Segundo;
			FechaActual = (Dia < 10 ? "0" : "") + Dia + (Mes < 10 ? "0" : "") + Mes + Anno;
		} else if (Formato.equals("ddmmyyyy|hhmmss")) {
			HoraActual = (Hora < 10 ? "0" : "") + Hora + ":" + (Minuto < 10 ? "0" : "") + Minuto + ":"
					+ (Segundo < 10 ? "0" : "") + Segundo;
			FechaActual = Anno + "-" + (Mes < 10 ? "0" : "") + Mes + "-" + (Dia < 10 ? "0" : "") + Dia;
		} else if (Formato.equals("ddmmyyyyhhmmss")) {
			HoraActual = (Hora < 10 ? "0" : "") + Hora + (Minuto < 10 ? "0" : "") + Minuto + (Segundo < 10 ? "0" : "")
			+ Segundo + MSegundo;
			FechaActual = (Dia < 10 ? "0" : "") + Dia + (Mes < 10 ? "0" : "") + Mes + Anno;
		}
		// With Campo "FechaYHora" the separator goes between date and time; a separator of ""
		// produces the text CalculaSegundos parses.
		if (Campo.equals("FechaYHora")) {
			FechaHoraActualT = FechaActual + Separador + HoraActual;
		} else if (Campo.equals("SoloFecha")) {
			FechaHoraActualT = FechaActual;
		} else if (Campo.equals("SoloHora")) {
			FechaHoraActualT = HoraActual;
		}
		return FechaHoraActualT;
	}

	/**
	 * Writes one pipe-separated event file to PathImagenes for the given user, unless the same
	 * user already triggered a call within the last 30 seconds.
	 */
	public static void guardaRespuestas(String UsuarioAccion) {
		String FechaHora, Data, NombreArchivo, FechaF, HoraF, LatitudLongitudF;
		boolean Insertar = false;
		IdPersona = UsuarioAccion;
		PathImagenes = creaDirectorio("Imagenes");
		FechaHoraActual = CalculaSegundosActual();
		// The first 10 characters are the date (YYYY-MM-DD) and the rest is the time (hh:mm:ss).
		// Removing '-' and ':' then gives the 14-digit stamp used in the file name.
		FechaHora = getFechaHora("ddmmyyyy|hhmmss", "FechaYHora", "");
		FechaF = FechaHora.substring(0, 10);
		HoraF = FechaHora.substring(10);
		FechaHora = FechaHora.replace("-", "").replace(":", "");
		// Compares with null handled on both sides. A different person, or the same person more
		// than 30 seconds later, produces a file. Calls at 100 s and 125 s give a difference of
		// 25, so no file is written.
		if (IdPersona == null ? IdPersonaAnterior == null : IdPersona.equals(IdPersonaAnterior)) {
			if ((FechaHoraActual - FechaHoraAnterior) > 30) {
				Insertar = true;
			} else {
				Insertar = false;
			}
		} else {
			Insertar = true;
		}
		// The file name is P<IdCliente>_<IdProyecto>_<IdAplicacion>_<IMEI>_<stamp>.txt. Two
		// records in the same second share a name, and the later one overwrites the earlier.
		if (Insertar) {
			LatitudLongitudF = Latitud + "|" + Longitud;
			NombreArchivo = "P" + IdCliente + "_" + IdProyecto + "_" + IdAplicacion + "_" + IMEI + "_" + FechaHora
			+ ".txt";
			Data = IdCliente + "|" + IdProyecto + "|" + IdAplicacion + "|" + IMEI + "|" + LatitudLongitudF + "|"
			+ FechaF + "|" + HoraF + "|" + UsuarioAccion + "|" + Accion + "|";
			try {
				byte[] mData = Data.getBytes("ISO-8859-1");
				try {
					FileOutputStream outFile = new FileOutputStream(new File(PathImagenes + NombreArchivo));
					outFile.write(mData, 0, mData.length);
					outFile.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The timestamp is updated even when the write was skipped. Calls every 25 seconds by the
		// same person therefore never reach the 30-second gap and produce only the first file.
		FechaHoraAnterior = FechaHoraActual;
		IdPersonaAnterior = IdPersona;
	}

	/**
	 * Writes the same event file layout with no duplicate check, putting IMEI in the user field.
	 * It shares the naming pattern of guardaRespuestas, so a call in the same second replaces that
	 * file.
	 */
	public static void guardaMicroSueno() {
		String FechaHora, Data, NombreArchivo, FechaF, HoraF, LatitudLongitudF;
		PathImagenes = creaDirectorio("Imagenes");
		FechaHoraActual = CalculaSegundosActual();
		FechaHora = getFechaHora("ddmmyyyy|hhmmss", "FechaYHora", "");
		FechaF = FechaHora.substring(0, 10);
		HoraF = FechaHora.substring(10);
		FechaHora = FechaHora.replace("-", "").replace(":", "");
		LatitudLongitudF = Latitud + "|" + Longitud;
		NombreArchivo = "P" + IdCliente + "_" + IdProyecto + "_" + IdAplicacion + "_" + IMEI + "_" + FechaHora
		+ ".txt";
		Data = IdCliente + "|" + IdProyecto + "|" + IdAplicacion + "|" + IMEI + "|" + LatitudLongitudF + "|"
		+ FechaF + "|" + HoraF + "|" + IMEI + "|" + Accion + "|";
		try {
			byte[] mData = Data.getBytes("ISO-8859-1");
			try {
				FileOutputStream outFile = new FileOutputStream(new File(PathImagenes + NombreArchivo));
				outFile.write(mData, 0, mData.length);
				outFile.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes Memoria as a single-entry zip named ArchivoInterno into bytesOut. Closing the
	 * ZipOutputStream writes the zip directory and also closes bytesOut, which for a
	 * ByteArrayOutputStream still lets the caller read the bytes with toByteArray afterwards.
	 */
	public static void comprimeEnMemoria(ByteArrayOutputStream bytesOut, byte[] Memoria, String ArchivoInterno)
			throws IOException {
		ZipOutputStream out = new ZipOutputStream(bytesOut);
		try {
			ZipEntry newEntry = new ZipEntry(ArchivoInterno);
			out.putNextEntry(newEntry);
			out.write(Memoria, 0, Memoria.length);
			out.closeEntry();
		} finally {
			out.close();
		}
	}

	/**
	 * Epoch seconds, truncated from milliseconds by integer division.
	 */
	public static long CalculaSegundosActual() {
		return new Date().getTime() / 1000;
	}

	/**
	 * Parses text of the form YYYY-MM-DDhh:mm:ss (no gap between date and time) in the default
	 * time zone and returns epoch seconds. Text that cannot be parsed returns 0 instead of
	 * throwing.
	 */
	public static long CalculaSegundos(String FechaHoraT) {
		long Segundos = 0;
		Date mDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
		try {
			mDate = sdf.parse(FechaHoraT);
			Segundos = mDate.getTime() / 1000;
		} catch (ParseException e) {
		}
		return Segundos;
	}

	/**
	 * Extracts every entry of PathImagenes/zipname into PathImagenes itself. It returns false on
	 * the first IOException and true otherwise.
	 */
	public static boolean DescomprimeArchivo(String zipname) {
		PathImagenes = creaDirectorio("Imagenes");
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(PathImagenes + zipname)))) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				String filename = ze.getName();
				// Drops all folder parts, so "a/b/c.jpg" becomes "c.jpg". Entries with the same
				// base name in different folders overwrite each other. An entry ending in '/'
				// reduces to an empty name, and the output path is then the folder itself.
				while (filename.indexOf("/") >= 0) {
					filename = filename.substring(filename.indexOf("/") + 1);
				}
				try (FileOutputStream fout = new FileOutputStream(PathImagenes + filename)) {
				// Each chunk read is copied to the file and the buffer is then reset, so memory
				// use stays at one 1024-byte chunk per read.
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Plays a sound by name, replacing any previous one. Origen does not affect the result.
	 */
	public static void playAudio(String Audio, String Origen) {
		try {
			if (mMediaAudio != null) {
				mMediaAudio.release();
				mMediaAudio = null;
			}
			String PathAudioTemp = PathImagenes + Audio;
			File ArchivoAudio = new File(PathAudioTemp);
			// A file in PathImagenes is used only for sonidoppt.mp3, whose length in milliseconds
			// is stored in DuracionVideo. A present llamadaperdida.mp3 file still plays the
			// bundled raw resource. Other names with an existing file play nothing.
			if (ArchivoAudio.exists()) {
				if (Audio.equals("sonidoppt.mp3")) {
					mMediaAudio = new MediaPlayer();
					mMediaAudio.setDataSource(PathAudioTemp);
					mMediaAudio.prepare();
					DuracionVideo = mMediaAudio.getDuration();
					mMediaAudio.start();
				} else if (Audio.equals("llamadaperdida.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.llamadaperdida);
					mMediaAudio.start();
				}
			} else {
				// Without a file, each known name maps to its raw resource. An unknown name leaves
				// mMediaAudio null, so nothing plays.
				if (Audio.equals("sonidoppt.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.sonidoppt);
					mMediaAudio.start();
				} else if (Audio.equals("llamadaperdida.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.llamadaperdida);
					mMediaAudio.start();
				} else if (Audio.equals("cargarcelular.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.cargarcelular);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf0.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf0);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf1.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf1);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf2.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf2);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf3.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf3);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf4.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf4);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf5.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf5);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf6.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf6);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf7.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf7);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf8.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf8);
					mMediaAudio.start();
				} else if (Audio.equals("dtmf9.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmf9);
					mMediaAudio.start();
				} else if (Audio.equals("dtmfa.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmfa);
					mMediaAudio.start();
				} else if (Audio.equals("dtmfn.wav")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.dtmfn);
					mMediaAudio.start();
				} else if (Audio.equals("hable.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.hable);
					mMediaAudio.start();
				} else if (Audio.equals("comunicando.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.comunicando);
					mMediaAudio.start();
				} else if (Audio.equals("ocupado.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.ocupado);
					mMediaAudio.start();
				} else if (Audio.equals("cedula.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.cedula);
					mMediaAudio.start();
				} else if (Audio.equals("lee_cedula.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.lee_cedula);
					mMediaAudio.start();
				} else if (Audio.equals("nombre.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.nombre);
					mMediaAudio.start();
				} else if (Audio.equals("telefono.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.telefono);
					mMediaAudio.start();
				} else if (Audio.equals("correo.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.correo);
					mMediaAudio.start();
				} else if (Audio.equals("servicio.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.servicio);
					mMediaAudio.start();
				} else if (Audio.equals("firma.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.firma);
					mMediaAudio.start();
				} else if (Audio.equals("ayuda.mpeg")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.ayuda);
					mMediaAudio.start();
				} else if (Audio.equals("numeroequivocado.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.numeroequivocado);
					mMediaAudio.start();
				} else if (Audio.equals("digiteaptodias.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteaptodias);
					mMediaAudio.start();
				} else if (Audio.equals("digiteaptotardes.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteaptotardes);
					mMediaAudio.start();
				} else if (Audio.equals("digiteaptonoches.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteaptonoches);
					mMediaAudio.start();
				} else if (Audio.equals("digiteoficdias.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteoficdias);
					mMediaAudio.start();
				} else if (Audio.equals("digiteofictardes.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteofictardes);
					mMediaAudio.start();
				} else if (Audio.equals("digiteoficnoches.mp3")) {
					mMediaAudio = MediaPlayer.create(Contexto, R.raw.digiteoficnoches);
					mMediaAudio.start();
				}
			}
		} catch (Exception e) {
			CitoSmart.IdAptoIn = -1;
		}
	}

	/**
	 * Finds the first directory entry whose record contains "ADMCM", stores that entry's number in
	 * TelAdmon and returns true. If none matches, TelAdmon keeps its previous value.
	 */
	public static boolean verificaAdmin() {
		boolean Admin = false;
		for (int i = 0; i < Apartamentos.length; i++) {
			if (Apartamentos[i].indexOf("ADMCM") >= 0) {
				Admin = true;
				TelAdmon = TelAptos[i];
				break;
			}
		}
		return Admin;
	}

	/**
	 * Returns the apartment name (text before the first '|') of the first entry whose number
	 * equals CelularT exactly.
	 */
	public static String getApto(String CelularT) {
		String AptoT = "";
		for (int i = 0; i < TelAptos.length; i++) {
			if (TelAptos[i].equals(CelularT)) {
				AptoT = Apartamentos[i];
				break;
			}
		}
		// When no number matches, or the record has no '|', indexOf gives -1 and substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		return AptoT.substring(0, AptoT.indexOf("|"));
	}
	
	/**
	 * Returns the number of the first entry containing "VENTASCM" and copies it to TelVentas. With
	 * no match it returns "" and leaves TelVentas as it was.
	 */
	public static String verificaTelVtasCM() {
		String TelVtasCM = "";
		for (int i = 0; i < Apartamentos.length; i++) {
			if (Apartamentos[i].indexOf("VENTASCM") >= 0) {
				TelVentas = TelAptos[i];
				TelVtasCM = TelVentas;
				break;
			}
		}
		return TelVtasCM;
	}

	/**
	 * Checks that every byte is an ASCII digit, so "123" gives true and "12a" gives false. An
	 * empty string gives true. Bytes come from the default charset, and any non-ASCII byte is
	 * negative, so it fails the check.
	 */
	public static boolean EsDigito(String Data) {
		boolean Result = true;
		byte[] Car = Data.getBytes();
		for (int i = 0; i < Data.length(); i++) {
			if (Car[i] < 0x30 || Car[i] > 0x39) {
				Result = false;
			}
		}
		return Result;
	}

	/**
	 * Expects at least 15 characters with ':' at indexes 2, 5, 8, 11 and 14, and only upper-case
	 * hex digits and colons overall. "AA:BB:CC:DD:EE:FF" passes, lower-case "aa:bb:..." fails, and
	 * anything shorter than 15 characters throws on substring.
	 */
	public static boolean EsMACBT(String Data) {
		boolean Result = false;
		String Uno = Data.substring(2, 3);
		String Dos = Data.substring(5, 6);
		String Tres = Data.substring(8, 9);
		String Cuatro = Data.substring(11, 12);
		String Cinco = Data.substring(14, 15);
		boolean Valido = ASCIIHEXA(Data);
		if (Valido && Uno.equals(":") && Dos.equals(":") && Tres.equals(":") && Cuatro.equals(":") && Cinco.equals(":")) {
			Result = true;
		}
		return Result;
	}

	/**
	 * True when every character is ':' or an upper-case hex digit, so an empty string also gives
	 * true.
	 */
	public static boolean ASCIIHEXA(String Data) {
		boolean Resultado = true;
		String Hexa = ":ABCDEF0123456789";
		for (int i = 0; i < Data.length(); i++) {
			if (Hexa.indexOf(Data.charAt(i), 0) < 0) {
				Resultado = false;
				break;
			}
		}
		return Resultado;
	}

	/**
	 * Walks every contact, queries its phone rows, and logs each mobile, home, work or other
	 * number at error level with the contact's name and number type as the tag. Other types are
	 * skipped.
	 */
	public void ListaDeContactosTelefono() {
		ContentResolver cr = Contexto.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					while (pCur.moveToNext()) {
						int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						String phoneNumber = pCur
								.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						switch (phoneType) {
						case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
							Log.e(name + "(mobile number)", phoneNumber);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
							Log.e(name + "(home number)", phoneNumber);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
							Log.e(name + "(work number)", phoneNumber);
							break;
						case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
							Log.e(name + "(other number)", phoneNumber);
							break;
						default:
							break;
						}
					}
					pCur.close();
				}
			}
		}
		cur.close();
	}

	/**
	 * Returns false when any contact with display name NombreC has a different number. If no
	 * contact has that name, it returns true only when the name ends with one of three fixed
	 * numbers. A null cursor, or an exception while reading, leaves the result as it stood.
	 */
	public static boolean VerificaEnListaContactos(String NumeroC, String NombreC) {
		boolean Resultado = true;
		String NumeroT, NombreT;
		String Condicion = ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?";
		ContentResolver cr = Contexto.getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, Condicion,
				new String[] { String.valueOf(NombreC) }, null);
		try {
			if (phones != null) {
				int NUsuarios = phones.getCount();
				if (NUsuarios > 0) {
					while (phones.moveToNext()) {
						NombreT = phones
								.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						// Spaces are removed from the stored number only, so NumeroC must already
						// be free of spaces to match.
						NumeroT = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
						if (NombreT.equals(NombreC) && !NumeroT.equals(NumeroC)) {
							Resultado = false;
							break;
						}
					}
				} else {
					if (NombreC.endsWith("+573000000003") || NombreC.endsWith("+573000000001") || NombreC.endsWith("+573000000002")) {
						Resultado = true;
					} else {
						Resultado = false;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return Resultado;
	}
	
	/**
	 * True only when at least one contact carries this display name and every one of them has
	 * exactly NumeroC, compared without removing spaces. A single different number makes it false.
	 */
	public static boolean VerificaCelsWIA(String NumeroC, String NombreC) {
		boolean Resultado = false;
		String NombreT, NumeroT, Condicion = ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?";
		ContentResolver cr = Contexto.getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, Condicion,
				new String[] { String.valueOf(NombreC) }, null);
		try {
			int NUsuarios = phones.getCount();
			if (NUsuarios > 0) {
				Resultado = true;
				while (phones.moveToNext()) {
					NombreT = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					NumeroT = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (NombreT.equals(NombreC) && !NumeroT.equals(NumeroC)) {
						Resultado = false;
						break;
					}
				}
			} else {
				Resultado = false;
			}
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return Resultado;
	}

	/**
	 * The result depends only on whether any contact has this display name: one or more gives
	 * true, none gives false, whatever the numbers.
	 */
	public static boolean VerificaNombre(String NumeroC, String NombreC) {
		boolean Resultado = true;
		String NumeroT, NombreT;
		String Condicion = ContactsContract.PhoneLookup.DISPLAY_NAME + " = ?";
		ContentResolver cr = Contexto.getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, Condicion,
				new String[] { String.valueOf(NombreC) }, null);
		try {
			int NUsuarios = phones.getCount();
			if (NUsuarios > 0) {
				while (phones.moveToNext()) {
					NombreT = phones
							.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					NumeroT = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (NombreT.equals(NombreC) && NumeroT.equals(NumeroC)) {
						break;
					}
				}
			} else {
				Resultado = false;
			}
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return Resultado;
	}

	/**
	 * Rebuilds the device contact list from maestro_consultas. It deletes existing contacts for
	 * each listed number, replaces Apartamentos, TelAptos and DetalleApto, then inserts one
	 * contact per number, named after its apartment.
	 */
	public static void CreaContactos() {
		String NTel = "", NApto = "", Registro;
		String[] UsuariosAutorizados = Consulta("maestro_consultas", new String[] { "Datos" }, "Datos != ''",
				"|");
		if (!UsuariosAutorizados[0].equals("")) {
			int i;
			int NumRegistros = UsuariosAutorizados.length;
			String AptoT, CelularT;
			String[] ListadoTelefonos = new String[NumRegistros], ListadoAptos = new String[NumRegistros];

			for (i = 0; i < NumRegistros; i++) {
				Registro = UsuariosAutorizados[i];
				// A record such as "3000000000 A1|x-y" gives NTel "3000000000" and NApto "A1|x". A
				// record without a space or a '-' throws here and stops the rebuild.
				NTel = Registro.substring(0, Registro.indexOf(" "));
				Registro = Registro.substring(Registro.indexOf(" ") + 1);
				NApto = Registro.substring(0, Registro.indexOf("-"));

				ListadoTelefonos[i] = NTel;
				ListadoAptos[i] = NApto;

				// Numbers containing either of two fixed digit strings keep their existing
				// contact. When no contact matches a number, getContactID gives -1 and the delete
				// selects CONTACT_ID = -1.
				if (NTel.indexOf("3000000001") < 0 && NTel.indexOf("3000000003") < 0) {
					BorraContactoNumero(NTel);
				}
			}
			Apartamentos = ListadoAptos;
			TelAptos = ListadoTelefonos;
			DetalleApto = new String[NumRegistros];
			java.util.Arrays.fill(DetalleApto, "");

			ContentResolver cResolver = Contexto.getContentResolver();
			int k = 0;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// i equals NumRegistros after the first loop, so this pass visits every record. The
			// contact name is the text before the first '|', and the number is cut at its first
			// '-'.
			for (int j = 0; j < i; j++) {
				AptoT = ListadoAptos[j];
				AptoT = AptoT.substring(0, AptoT.indexOf("|"));
				CelularT = ListadoTelefonos[j];
				if (CelularT.indexOf("-") >= 0) {
					CelularT = CelularT.substring(0, CelularT.indexOf("-"));
				}
				String PrefijoCel = CelularT.isEmpty() ? "0" : CelularT.substring(0, 1);
				// A number that is empty or whose first character is "0" gets no contact but still
				// remains in TelAptos.
				if (!PrefijoCel.equals("0")) {
					k++;

					// A local raw contact with null account fields. Aggregation is disabled, so
					// the provider keeps it as a separate contact.
					ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
							ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
							.build());
					if (AptoT != null) {
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, AptoT)
								.build());
					}
					if (CelularT != null) {
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, CelularT)
								.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.build());
					}
					try {
						// The 300 ms pause runs once per inserted contact on the calling thread,
						// so 100 contacts add about 30 seconds.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					try {
						// ops is cleared after each apply, failed or not, so index 0 is always this
						// contact's raw contact.
						cResolver.applyBatch("com.android.contacts", ops);
						ops.clear();
					} catch (Exception e) {
						ops.clear();
					}
				}
			}
		}
	}
	
	/**
	 * Deletes every raw contact on the device. It does nothing, and returns true, for four fixed
	 * IMEI values or when the contact count is zero; it returns false only if applyBatch fails.
	 */
	public static boolean BorraContactos() {
		boolean Resultado = true;
		if (!IMEI.equals("000000000000001") && !IMEI.equals("000000000000002") && !IMEI.equals("000000000000003") && !IMEI.equals("000000000000004")) {
			if (numContactos() > 0) {
				ContentResolver contentResolver = Contexto.getContentResolver();
				Uri rawUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// _ID > -1 selects every row. The first delete goes through the normal URI, and
				// the second, flagged as a sync adapter, asks the provider to remove the rows
				// outright rather than only marking them deleted.
				ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
						.withSelection(ContactsContract.RawContacts._ID + ">? ", new String[] { "-1" }).build());
				ops.add(ContentProviderOperation.newDelete(rawUri)
						.withSelection(ContactsContract.RawContacts._ID + ">? ", new String[] { "-1" }).build());
				try {
					contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					Resultado = false;
				} catch (OperationApplicationException e) {
					Resultado = false;
				}
			}
		}
		return Resultado;
	}

	/**
	 * Looks up the contact id for the number, then deletes all raw contacts of that contact in one
	 * batch. Failures are only printed.
	 */
	public static void BorraContacto(ContentResolver contactHelper, String number) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String[] args = new String[] { String.valueOf(getContactID(contactHelper, number)) };
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
		.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args).build());
		try {
			contactHelper.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * PhoneLookup's filter URI matches numbers in the provider's own phone-number comparison, not
	 * by exact text. The first match's _ID is returned, or -1 when there is no match or the query
	 * fails.
	 */
	private static long getContactID(ContentResolver contactHelper, String number) {
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] projection = { ContactsContract.Contacts._ID };
		Cursor cursor = null;
		try {
			cursor = contactHelper.query(contactUri, projection, null, null, null);
			if (cursor.moveToFirst()) {
				int personID = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				return cursor.getLong(personID);
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}


	/**
	 * Counts aggregated contacts, not raw contacts.
	 */
	public static int numContactos() {
		ContentResolver cr = Contexto.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		int NContactos = cur.getCount();
		cur.close();
		return NContactos;
	}

	/**
	 * Adds a contact unless a matching one exists. For the two fixed numbers, an existing contact
	 * counts only if every contact with that name has this number; for any other number, any
	 * contact with the name counts.
	 */
	public static void insertaContacto(String CelularT, String NombreT) {
		boolean Procesa = false;
		if (CelularT.equals("+573000000001") || CelularT.equals("+573000000002")) {
			if (!VerificaCelsWIA(CelularT, NombreT)) {
				Procesa = true;
			}
		} else if (!VerificaNombre(CelularT, NombreT)) {
			Procesa = true;
		}
		if (Procesa) {
			ArrayList<ContentProviderOperation> cpr = new ArrayList<ContentProviderOperation>();
			ContentResolver cResolver = Contexto.getContentResolver();
			cpr.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
			.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
			.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
			.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
					ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
					.build());
			// If either value is null, only the empty raw contact is inserted. The data rows point
			// back to it through index 0.
			if (NombreT != null && CelularT != null) {
				// Insert the name row
				cpr.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, NombreT).build());
				// Insert the phone number row
				cpr.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, CelularT)
						.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			}
			
			// A failed batch only clears CargaEnProceso.
			try {
				cResolver.applyBatch("com.android.contacts", cpr);
				cpr.clear();
			} catch (Exception e) {
				CargaEnProceso = false;
			}
		}
	}

	public static void BorraContactoNumero(String Celular) {
		BorraContacto(Contexto.getContentResolver(), Celular);
	}
	
	/**
	 * Records call timing. "Inicial" starts LogLlamada and stores the start in epoch seconds.
	 * "Final" appends end time and duration and saves the text to historico_chat as type 'G'. Any
	 * other Estado only refreshes the date fields.
	 */
	public static void CalculaFechaHoraInicial(String TipoLlamada, String Estado) {
		String DuracionLlamada;
		Fecha = getFechaHora("dd/mm/yyyy", "SoloFecha", "");
		Hora = getFechaHora("dd/mm/yyyy", "SoloHora", "");
		// Fecha is dd-mm-yyyy and Hora is hh:mm:ss, so fixed offsets pick each part. For example,
		// chars 3 to 5 of Fecha are the month.
		DiaF = Integer.parseInt(Fecha.substring(0, 2));
		MesF = Integer.parseInt(Fecha.substring(3, 5));
		AnnoF = Integer.parseInt(Fecha.substring(6, 10));
		HoraF = Integer.parseInt(Hora.substring(0, 2));
		MinutosF = Integer.parseInt(Hora.substring(3, 5));
		SegundosF = Integer.parseInt(Hora.substring(6, 8));
		// "Final" must come after an "Inicial" call. A start of 1000 and an end of 1065 give
		// "Duración: 65 Seg.", and without a start DuracionLlamadaI stays 0.
		if (Estado.equals("Inicial")) {
			DuracionLlamadaI = CalculaSegundosActual();
			LogLlamada = "\nLlamada " + TipoLlamada + "\nFechaIni:" + Fecha + " HoraIni: " + Hora;
		} else if (Estado.equals("Final")) {
			DuracionLlamadaF = CalculaSegundosActual();
			DuracionLlamada = (DuracionLlamadaF - DuracionLlamadaI) + "";
			// With no current apartment the id becomes "<number>-<apartment>". getApto throws if
			// Contactos.CelDestino is not in TelAptos.
			if (AptoActual.isEmpty()) {
    			AptoActual = Contactos.CelDestino + "-" + getApto(Contactos.CelDestino);
			}
			LogLlamada += "\nFechaFin:" + Fecha + " HoraFin: " + Hora + "\nDuración: " + DuracionLlamada + " Seg.\n\n";
			insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora",
					new String[] { AptoActual, LogLlamada, "", "G", getFechaHora("yyyy/mm/dd", "SoloFecha", ""), getFechaHora("yyyy/mm/dd", "SoloHora", "") });
		}
	}
	
	/**
	 * Checks only the first entry whose number matches. The profile is everything after the fifth
	 * '|' with remaining pipes removed, so "A1|b|c|d|e|ADMINISTRADOR|" yields "ADMINISTRADOR".
	 */
	public static boolean verificaAutorizado(String CelularT, String Perfil) {
		String Registro;
		boolean Result = false;
		for (int i = 0; i < TelAptos.length; i++) {
			if (TelAptos[i].equals(CelularT)) {
				Registro = Apartamentos[i];
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Registro = Registro.replace("|", "");
				if (Registro.equals(Perfil)) {
					Result = true;
				}
				break;
			}
		}
		return Result;
	}

	/**
	 * Collects a contact's call logs, newest first, as type line plus the start, end and duration
	 * lines.
	 */
	public static String getLogLlamadas(String IdContacto) {
		String Resultado[], Registro, Mensaje, Mensajes = "", Duracion, ApodoCorto;
		// Drops the country prefix and matches with LIKE '%...%', so ids stored with or without it
		// are found. The variable is reused for the duration text later.
		Duracion = IdContacto.replace("+57", "");
		Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje" },
				"IdContacto like'%" + escapaSql(Duracion) + "%' AND TipoMensaje='G'", "Fecha desc,Hora desc");
		if (!Resultado[0].equals("")) {
			for (int i = 0; i < Resultado.length; i++) {
				Registro = Resultado[i];
				// A record such as "<num>-A1|\nLlamada X\nFechaIni:...\n...Seg.\n\n|" is cut after
				// the first '-', then at the first two line breaks. The final "\n|" is removed
				// from the remainder.
				if (Registro.length() > 8) {
					Registro = Registro.substring(Registro.indexOf("-") + 1);
					ApodoCorto = Registro.substring(0, Registro.indexOf("\n"));
					Registro = Registro.substring(Registro.indexOf("\n") + 1);
					Mensaje = Registro.substring(0, Registro.indexOf("\n"));
					Duracion = Registro.substring(Registro.indexOf("\n") + 1).replace("\n|", "");
					Mensajes = Mensajes + Mensaje + "\n" + Duracion + "\n";
				}
			}
		}
		return Mensajes;
	}
	
	/**
	 * Lists minuta events as "Evento/Fecha/Hora" text blocks, newest first. A name containing
	 * "ADMCM" sees all type 'M' rows; anyone else sees only their own rows whose message contains
	 * "|"+Asunto.
	 */
	public static String getLogMinuta(String IdContacto, String Asunto, String NombreUsuario) {
		String Resultado[], Registro, Evento, Fecha, Hora, Registros = "";
		String Condicion = "%|" + Asunto + "%";
		if (NombreUsuario.indexOf("ADMCM") >= 0)
		{
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje", "Fecha", "Hora" },
					"TipoMensaje='M'", "Fecha desc,Hora desc");
		} else {
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje", "Fecha", "Hora" },
					"IdContacto='" + escapaSql(IdContacto) + "' AND TipoMensaje='M' AND Mensaje like '" + escapaSql(Condicion) + "'", "Fecha desc,Hora desc");
		}
		if (!Resultado[0].equals("")) {
			for (int i = 0; i < Resultado.length; i++) {
				Registro = Resultado[i];
				// Assumes each row reads IdContacto|part|event|Fecha|Hora|, meaning a type 'M'
				// message holds one '|' of its own. The first two pieces are skipped. A row with
				// fewer pipes throws and is not caught here.
				Registro = Registro.substring(Registro.indexOf("|") + 1);//Contacto
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Evento = Registro.substring(0, Registro.indexOf("|"));
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Fecha = Registro.substring(0, Registro.indexOf("|"));
				Registro = Registro.substring(Registro.indexOf("|") + 1);
				Hora = Registro.substring(0, Registro.indexOf("|"));
				Registro = "Evento: " + Evento + "\nFecha:" + Fecha + " Hora:" + Hora + "\n";
				Registros = Registros + Registro;
			}
		}
		return Registros;
	}
	
	/**
	 * Builds a tab-separated minuta table with a header line. Administrators (by profile) and one
	 * fixed number see all rows, everyone else only their own. A row that fails to parse is
	 * skipped.
	 */
	public static String getLogMinutaArchivo(String CelUsuario, String NombreUsuario, String Evento) {
		String Resultado[], Registro, Residente, EventoT, Fecha, Hora, Registros = "";
		if (verificaAutorizado(CelUsuario, "ADMINISTRADOR") || (CelUsuario.equals("+573000000003"))) {
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje", "Fecha", "Hora" },
					"TipoMensaje='M'", "Fecha desc,Hora desc");
		} else {
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje", "Fecha", "Hora" },
					"IdContacto='" + escapaSql(CelUsuario) + "' AND TipoMensaje='M'", "Fecha desc,Hora desc");
		}
		if (!Resultado[0].equals("")) {
			Registros = "Residente\tEvento\tFecha\tHora\n";
			for (int i = 0; i < Resultado.length; i++) {
				try {
					Registro = Resultado[i];
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Residente = Registro.substring(0, Registro.indexOf("|"));// Mensaje
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					EventoT = Registro.substring(0, Registro.indexOf("|"));
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Fecha = Registro.substring(0, Registro.indexOf("|"));
					Registro = Registro.substring(Registro.indexOf("|") + 1);
					Hora = Registro.substring(0, Registro.indexOf("|"));
					Registro = Residente + "\t" + EventoT + "\t" + Fecha + "\t" + Hora + "\n";
					Registros = Registros + Registro;
				} catch (Exception e) {
				}
			}
		}
		return Registros;
	}
	
	/**
	 * Builds a tab-separated call table from the 'G' rows, with the same visibility rule as the
	 * minuta file. Residente is the text between the first '-' and the following '|'.
	 */
	public static String getLogLlamadasArchivo(String CelUsuario, String NombreUsuario) {
		String Resultado[], Registro, TipoLlamada, FechaIni, FechaFin, Duracion, Residente, Registros = "";
		if (verificaAutorizado(CelUsuario, "ADMINISTRADOR") || (CelUsuario.equals("+573000000003"))) {
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje" },
					"TipoMensaje='G'", "Fecha desc,Hora desc");
		} else {
			Resultado = consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje" },
					"IdContacto like'%" + escapaSql(CelUsuario) + "%' AND TipoMensaje='G'", "Fecha desc,Hora desc");
		}
		if (!Resultado[0].equals("")) {
			Registros = "Residente\tTipoLlamada\tFechaIni\tFechaFin\tDuracion\n";
			for (int i = 0; i < Resultado.length; i++) {
				Registro = Resultado[i];
				// Keeps rows whose id looks like "+570000000000-A1": 12 digits at indexes 1 to 12
				// and a '-' in the first 14 characters. Each later field is cut just before the
				// next label (FechaIni, FechaFin, Duración), and the duration runs through "Seg.".
				if (Registro.length() > 8 && EsDigito(Registro.substring(1, 13)) && Registro.substring(0, 14).indexOf("-") >= 0) {
					try {
						Registro = Registro.substring(Registro.indexOf("-") + 1);
						Residente = Registro.substring(0, Registro.indexOf("|"));
						Registro = Registro.substring(Registro.indexOf("\n") + 1);
						TipoLlamada = Registro.substring(0, Registro.indexOf("FechaIni") - 1);
						Registro = Registro.substring(Registro.indexOf("FechaIni"));
						FechaIni = Registro.substring(0, Registro.indexOf("FechaFin") - 1);
						Registro = Registro.substring(Registro.indexOf("FechaFin"));
						FechaFin = Registro.substring(0, Registro.indexOf("Duración") - 1);
						Registro = Registro.substring(Registro.indexOf("Duración"));
						Duracion = Registro.substring(0, Registro.indexOf("Seg.") + 4);
						Registros = Registros + Residente + "\t" + TipoLlamada + "\t" + FechaIni + "\t" + FechaFin
								+ "\t" + Duracion + "\n";
					} catch (Exception e) {
					}
				}
			}
		}
		return Registros;
	}
	
	/**
	 * Writes the Llamadas or Minuta table to PathWhatsAppVX as <Historico>_<IMEI>_<stamp>.csv and
	 * returns the file name, or "" when the table is empty. Historico must be one of those two
	 * names, since any other leaves mData null.
	 */
	public static String CreaArchivoHistorico(String CelUsuario, String NombreUsuario, String Historico,
	String Evento) {
		String FechaHora = "", NombreArchivo = "", FechaF, HoraF;
		FechaHoraActual = CalculaSegundosActual();
		FechaHora = getFechaHora("ddmmyyyy|hhmmss", "FechaYHora", "");
		FechaF = FechaHora.substring(0, 10);
		HoraF = FechaHora.substring(10);
		FechaHora = FechaHora.replace("-", "").replace(":", "");
		NombreArchivo = Historico + "_" + IMEI + "_" + FechaHora + ".csv";
		try {
			byte[] mData = null;
			if (Historico.equals("Llamadas")) {
				mData = getLogLlamadasArchivo(CelUsuario, NombreUsuario).getBytes("ISO-8859-1");
			} else if (Historico.equals("Minuta")) {
				mData = getLogMinutaArchivo(CelUsuario, NombreUsuario, Evento).getBytes("ISO-8859-1");
			}
			// With at least one matching row, the header alone makes the data non-empty. A file is
			// then written even if every row failed to parse.
			if (mData.length == 0) {
				NombreArchivo = "";
			} else {
				try {
					FileOutputStream outFile = new FileOutputStream(new File(PathWhatsAppVX + NombreArchivo));
					outFile.write(mData, 0, mData.length);
					outFile.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return NombreArchivo;
	}

	/**
	 * Deletes files under <root>/DirInicial/Carpeta whose names contain TipoArchivo. Tiempo 0
	 * deletes them regardless of age; otherwise only files at least Tiempo seconds old are
	 * deleted. An empty TipoArchivo removes the whole folder.
	 */
	public static void BorraArchivosWhatsApp(String DirInicial, String Carpeta, String TipoArchivo, long Tiempo) {
		int i;
		FechaHoraActual = CalculaSegundosActual();
		String Directorio = creaDirectorio(DirInicial, "/");
		File dir = new File(Directorio + Carpeta);
		File[] filet = dir.listFiles();
		// When the first folder is missing or empty and an age limit is set, the same Carpeta
		// under <root>/WhatsApp/Media is used instead. creaDirectorio creates both parent folders
		// as a side effect.
		if ((filet == null || filet.length == 0) && Tiempo > 0) {
			Directorio = creaDirectorio("WhatsApp/Media", "/");
			File dirt = new File(Directorio + Carpeta);
			dir = dirt;
		}
		if (TipoArchivo.equals("")) {
			BorraDirectorios(dir);
		} else {
			File[] file = dir.listFiles();
			if (file != null) {
				try {
					for (i = 0; i < file.length; i++) {
						if (file[i].isFile()) {
							String NombreArchivo = file[i].getName();
							if (NombreArchivo.indexOf(TipoArchivo) >= 0) {
								if (Tiempo == 0) {
									file[i].delete();
								} else {
									// Age is found by formatting lastModified and parsing it back
									// to whole seconds. With Tiempo 86400, a file changed 90000 s
									// ago is deleted and one changed 80000 s ago is kept.
									Date lastModified = new Date(file[i].lastModified());
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss",
									Locale.getDefault());
									String FechaHora = df.format(lastModified);
									long TiempoArchivo = CalculaSegundos(FechaHora);
									if ((FechaHoraActual - TiempoArchivo) >= Tiempo) {
										file[i].delete();
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Deletes depth-first, removing children before their parent, since File.delete does not
	 * remove a folder that still has entries. A plain file passed in is left alone.
	 */
	public static void BorraDirectorios(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if (child.isDirectory()) {
					BorraDirectorios(child);
					child.delete();
				} else {
					child.delete();
				}
			}
			dir.delete();
		}
		return;
	}
	
	/**
	 * Copies PathOrigen+Archivo to PathDestino+Archivo through FileChannel.transferTo, then
	 * deletes the source. Every call first waits one second; errors are printed, and all streams
	 * and channels are closed in finally.
	 */
	public static void MueveArchivoMasivo(String Archivo, String PathOrigen, String PathDestino) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
		}
		String ArchivoOrigen = PathOrigen + Archivo;
		String ArchivoDestino = PathDestino + Archivo;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel in = null;
		FileChannel out = null;
		try {
			File FileOrigen = new File(ArchivoOrigen);
			// createNewFile makes an empty source when none exists, so a missing source yields an
			// empty destination file instead of an exception.
			FileOrigen.createNewFile();
			fis = new FileInputStream(ArchivoOrigen);
			fos = new FileOutputStream(ArchivoDestino);
			in = fis.getChannel();
			out = fos.getChannel();
			long size = in.size();
			in.transferTo(0, size, out);
			FileOrigen.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (Throwable ignore) {
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (Throwable ignore) {
				}
			}
			if (null != in) {
				try {
					if (in.isOpen())
						in.close();
				} catch (Throwable ignore) {
				}
			}
			if (null != out) {
				try {
					if (out.isOpen())
						out.close();
				} catch (Throwable ignore) {
				}
			}
		}
	}

	/**
	 * Deletes matching files in <root>/DirInicial/Carpeta only when the folder has entries. An
	 * empty TipoArchivo removes the folder itself.
	 */
	public static void BorraArchivos(String DirInicial, String Carpeta, String TipoArchivo, int Cuantos) {
		FechaHoraActual = CalculaSegundosActual();
		String Directorio = creaDirectorio(DirInicial, "/");
		File dir = new File(Directorio + Carpeta);
		int i;
		File[] filet = dir.listFiles();
		if (filet != null && filet.length > 0) {
			if (TipoArchivo.equals("")) {
				BorraDirectorios(dir);
			} else {
				File[] file = dir.listFiles();
				if (file != null) {
					try {
						// Cuantos 0 checks every entry. Any other value checks only the first
						// entry in listFiles order, which the platform does not sort.
						if (Cuantos == 0) {
							i = file.length;
						} else {
							i = 1;
						}
						for (int j = 0; j < i; j++) {
							if (file[j].isFile()) {
								String NombreArchivo = file[j].getName();
								if (NombreArchivo.indexOf(TipoArchivo) >= 0) {
									file[j].delete();
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Sorts a folder's files: those whose names contain TipoArchivo, start with "V_" or "P_" and
	 * exceed 10000 bytes are moved to PathImagenes. Matching files of 10000 bytes or less stay.
	 * Every other file is deleted.
	 */
	public static void AnalizaFotos(String DirInicial, String Carpeta, String TipoArchivo) {
		String PathOrigen = creaDirectorio(DirInicial, "/") + Carpeta;
		String PathDestino = PathImagenes;
		String Directorio = creaDirectorio(DirInicial, "/");
		File dir = new File(Directorio + Carpeta);
		File[] file = dir.listFiles();
		try {
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					if (file[i].isFile()) {
						String NombreArchivo = file[i].getName();
						// Carpeta must end with '/', because MueveArchivoMasivo appends the file
						// name directly to PathOrigen. A matching name shorter than two characters
						// throws, and the catch ends the whole loop.
						if (NombreArchivo.indexOf(TipoArchivo) >= 0 && (NombreArchivo.substring(0, 2).equals("V_")
								|| NombreArchivo.substring(0, 2).equals("P_"))) {
							// Each move waits one second inside MueveArchivoMasivo, so moving n
							// files takes at least n seconds.
							if (file[i].length() > 10000) {
								MueveArchivoMasivo(NombreArchivo, PathOrigen, PathDestino);
							}
						} else {
							file[i].delete();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public static void ApagaPantalla() {
	}

	/**
	 * Finds the first of the NumObjetosBT entries whose OrdenesWP text contains Comando, ignoring
	 * case. It then copies that index's name, device, relay and timer into the current-device
	 * fields. For example, "puerta" matches "Abrir Puerta".
	 */
	public static boolean BuscaMacRele(String Comando) {
		boolean Result = false;
		String OrdenT;

		int IndiceDT = -1;
		// All five parallel arrays must hold at least NumObjetosBT entries. An empty Comando
		// matches entry 0.
		Comando = Comando.toLowerCase();  
		for (int i = 0; i < NumObjetosBT; i++) {
			OrdenT = OrdenesWP[i];
			OrdenT = OrdenT.toLowerCase();
			if (OrdenT.indexOf(Comando) >= 0) {
				IndiceDT = i;
				break;
			}
		}

		// With no match, the current-device fields keep their previous values and the method
		// returns false.
		if (IndiceDT >= 0) {
			IndiceD = IndiceDT;
			NombreDispositivo = NombreDispositivosBT[IndiceDT];
			DispositivoBT = Dispositivos[IndiceDT];
			Rele = Reles[IndiceDT];
			TimerD = TimersD[IndiceDT];
			Result = true;
		}
		return Result;
	}
	
	/**
	 * Returns true when any directory record's third pipe-separated field equals Placa exactly. A
	 * record with fewer than three '|' throws.
	 */
	public static boolean BuscaPlaca(String Placa) {
		boolean Result = false;
		String NombreApto;
		for (int i = 0; i < Apartamentos.length; i++) {
			NombreApto = Apartamentos[i];	
			NombreApto = NombreApto.substring(NombreApto.indexOf("|") + 1);
			NombreApto = NombreApto.substring(NombreApto.indexOf("|") + 1);
			String Placas = NombreApto.substring(0, NombreApto.indexOf("|"));// Placas
			if (Placas.equals(Placa)) {
				Result = true;
				break;
			}
		}
		return Result;
	}
}
