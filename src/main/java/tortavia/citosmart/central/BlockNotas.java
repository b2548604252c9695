package tortavia.citosmart.central;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.ECLAIR)
public class BlockNotas  extends Activity implements OnTouchListener {

	public static boolean TagLeido = false;
	public static final String TAGNFC = "NfcDemo";	
	
	private static final String TAG = "Touch";
	Radar MiRadar=null;
	
	public static ServicioBluetooth mBTService=null;
	public int EstadoBT = 0;
	public boolean SolicitudBT=false;
	public boolean LeaDataBT = false;

    public static final int BT_NOTIFICATION_ID    = 1;
    
	public static final int BT_MESSAGE_STATE_CHANGE = 2;
	public static final int BT_MESSAGE_READ = 3;
	public static final int BT_MESSAGE_WRITE = 4;
	public static final int BT_MESSAGE_TAMANO = 5;
	public static final int BT_MESSAGE_TOAST = 6;
    public static final int BT_MESSAGE_DEVICE_NAME = 7;
    public static final String BT_DEVICE_NAME = "device_name";
    public static final String BT_TOAST = "toast";
    
    public static final int RADAR_MESSAGE_READ = 3;
    public static final int RADAR_MESSAGE_WRITE = 4;
    
	// Name of the connected device
    private String mConnectedDeviceName = "";

    String NombreArchivo="";
	String Cliente = "0";
	String Proyecto = "0";
	String Aplicacion = "0";
	String Usuario = "0";
    File DirectorioFotos;
    File sdcard;
    
    public final static int FORMULARIO = 50;
	private static final int CALENDARIO_ID = 22;
	private static final int CAMERA_IMAGE_CAPTURE = 1;
	private static final int PIZARRA_ID = 2;
    private static final int SOLICITA_HABILITAR_BT = 7;
    private static final int BUSCA_DISPOSITIVOS_BT = 6;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 5;
	private static final int LECTOR_CODIGO_BARRAS = 3;
    public static final int SOLICITA_WHATSAPP = 8;

	static Drawable ImgMicrofonoOn;
	static Drawable ImgMicrofonoIni;
	static ImageView ImgMicrofonoBN;
	LinearLayout LlTitulos;
	static TextView tVVarios;
	static EditText EdtNota;
	ImageView ImagenFoto;
	static String Asunto="";
	Spinner SpnAsunto;
	ImageButton BtnFirma;
	ImageButton BtnCedula;
	ImageButton BtnGuardaEvento;
	ImageView BtnDomotica;
	ImageButton BtnHistorico;
	ImageButton BtnEnviaW;
	Button btnSeleccion;
	static ActivityManager activityManager;
    Context Contexto;
    String CelUsuario;
    String Datos;
    String Titulo;
    String UsuarioT;
    String Apto;
    String Placas;
    String NombreApto;
    String Email;
    String ClaveEmail;
    Uri FotoT;
    Intent IntentWhatsApp;
    Intent SMouse;
    public static final String MIME_TEXT_PLAIN = "text/plain";
    static CheckRunningActivity VigilaMensajes;
    String HistoricoLlamadas="";
    int TIniCRA=100;
    boolean VozActiva=false;
    String[] Asuntos = {"Entrada Visitante", "Domicilio", "Correspondencia recibida", "Correspondencia entregada",
    					"Entrada vehículo residente", "Salida vehículo residente", "Entrada vehículo visitante", "Salida vehículo visitante",
    					"Reserva salón social", "Lista de chequeo", "PQR", "Ronda", "Envía histórico de llamadas", "Envía minuta", "Otros"};

    String Frase = "";
    private static StringBuffer mOutStringBuffer;
    private float maxZoom;
    private float minZoom;

	public int adapteractual=0;

    long TEventoIni;
    long TEventoFin;
    float DistX;
    float DistY;
    float DistXT;
    int DirHorizontal;
    int DirVertical;
    boolean CambioDireccion;
    
    
	private ExpandableListAdapter AdapterD;
	private ExpandableListAdapter AdapterDB;
	String[] ListaGrupos = {"Datos", "Histórico Eventos"};
	String[][] GruposHijos;
	String[][] EdoGruposHijos;
	String[][] TipoMgsGruposHijos;
	String[][] GruposHijosB;
	String[][] EdoGruposHijosB;
	String[][] TipoMgsGruposHijosB;
	ExpandableListView LVListaDomotica;
	boolean Crear=false;
	boolean CambiaEstadoD = false;
	String MensajeDomotica = "";
	
    
    private WindowManager mWindowManager;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.blocknotas);

        Contexto = getApplicationContext();
		EdtNota = (EditText)findViewById(R.id.edtNota);
		tVVarios = (TextView)findViewById(R.id.textVVarios);
		ImgMicrofonoBN = (ImageView) findViewById(R.id.imgViewMicrofonoBN);
		ImgMicrofonoIni = this.getResources().getDrawable(R.drawable.microfono_on);
		ImgMicrofonoOn = this.getResources().getDrawable(R.drawable.microfono_off);

		LlTitulos = (LinearLayout)findViewById(R.id.LLTitulos);
        ImagenFoto = (ImageView) findViewById(R.id.ImgVFoto);
        ImagenFoto.setOnTouchListener(this);
        
        SpnAsunto = (Spinner)findViewById(R.id.SpnEvento);

        BtnFirma = (ImageButton)findViewById(R.id.imgBtnFirma);
        
        BtnCedula = (ImageButton) findViewById(R.id.imgBtnCedula);

        BtnDomotica = (ImageView) findViewById(R.id.imgDomoticaA);

        BtnEnviaW = (ImageButton) findViewById(R.id.imgBtnEnviaW);
        BtnGuardaEvento = (ImageButton) findViewById(R.id.imgBtnGuardaEvento);
        BtnHistorico = (ImageButton) findViewById(R.id.imgBtnHistorico);
          
        LVListaDomotica = (ExpandableListView) findViewById(R.id.LVListaDomotica);
        LVListaDomotica.setVisibility(View.GONE);

        Utilidades.IniMunita=true;
        Utilidades.EnLlamadaWP=false;
        Utilidades.TipoLlamada="";
        Utilidades.LlamadaEntrante=false;
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Intent intent = getIntent();

	    CelUsuario = intent.getStringExtra("CelUsuario");
	    String DataUsuario = intent.getStringExtra("Apartamento");
	    HistoricoLlamadas = intent.getStringExtra("HistoricoLlamadas");
	    tVVarios.setText(DataUsuario);
		Datos = DataUsuario;
		if (Datos.equals("Domotica")) {
			Titulo = "Domótica";
			tVVarios.setText("Domótica Edificio");
			
			if (Radar.CargaDispositivos()>0) {
				Asuntos = Utilidades.NombreDispositivosBT;
				LVListaDomotica.setVisibility(View.VISIBLE);
				PreparaListaDomotica();
				CargaDomotica(0);
				subeControles();
				activaRadar(false);
			}
			else tVVarios.setText("Domótica Edificio\nDEBE CARGAR DISPOSITIVOS DESDE LA WEB");
	        ImagenFoto.setVisibility(View.GONE);
	        SpnAsunto.setVisibility(View.GONE);
	        EdtNota.setVisibility(View.GONE);
	        BtnDomotica.setVisibility(View.VISIBLE);
	        BtnGuardaEvento.setVisibility(View.GONE);
	        BtnFirma.setVisibility(View.GONE);
	        BtnCedula.setVisibility(View.GONE);
	        BtnEnviaW.setVisibility(View.GONE);
	        BtnHistorico.setVisibility(View.GONE);
		}
		else {
			if (Datos.indexOf("Minuta")>=0) {
		        BtnDomotica.setVisibility(View.GONE);
				Titulo = "Minuta";
				llenaAsuntos();
				Datos = Datos.substring(Datos.indexOf("\n")+1);
				UsuarioT = Datos.substring(0, Datos.indexOf("\n"));
				Datos = Datos.substring(Datos.indexOf("\nApto ")+6);
				Apto = Datos.substring(0, Datos.indexOf("\n"));
				Datos = Datos.substring(Datos.indexOf("\nPlacas ")+8);
				Placas = Datos;
				NombreApto = UsuarioT + "_" + Apto;
				Email = intent.getStringExtra("Email");
				ClaveEmail = intent.getStringExtra("ClaveEmail");
				
				subeControles(); 
			}
			else
				if (Datos.indexOf("Histórico llamadas")>=0) {
					if (!HistoricoLlamadas.isEmpty()) {
						EdtNota.setText(HistoricoLlamadas);
				        LlTitulos.setVisibility(View.INVISIBLE);
				        SpnAsunto.setVisibility(View.INVISIBLE);
				        BtnFirma.setVisibility(View.GONE);
				        BtnCedula.setVisibility(View.GONE);
				        BtnEnviaW.setVisibility(View.GONE);
				        BtnGuardaEvento.setVisibility(View.GONE);
				        BtnHistorico.setVisibility(View.GONE);
				        SpnAsunto.setSelection(12);
					}
				}
		}
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent Evento) {
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			FinExterno=true;
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(KeyCode, Evento);
	}

	private void subeControles() {
		
		BtnFirma.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {	
            	muestraPizarra();
             }
        }); 
		
 		 BtnDomotica.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
            	 
            }
       }); 

		 BtnEnviaW.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
            	 // Valida WhatsApp
            	 String Mensaje;
            	 
            	if (CelUsuario.substring(0,2).equals("60")) {
    				Toast.makeText(Contexto, "Usuario no tiene WhatsApp", Toast.LENGTH_SHORT).show();
            	}
            	 else {
            		 if (Asunto.equals("Envía histórico de llamadas")) {
                 		Utilidades.LlamadaWhatsAppEstablecida = false;
                 		String Archivo = Utilidades.CreaArchivoHistorico(CelUsuario, NombreApto, "Llamadas", Asunto);
                 		if (!Archivo.isEmpty()) {
                 			Utilidades.EventoMinuta = "Histórico de llamadas";
                 			enviaDocWhatsApp(CelUsuario, Archivo, "Histórico de llamadas");
                 		}
                 		else Toast.makeText(Contexto, "No tiene registro de llamadas mínimo desde hace un mes", Toast.LENGTH_LONG).show();
                  	 }
            		 else
            			 if (Asunto.equals("Envía minuta")) {
            				 Utilidades.LlamadaWhatsAppEstablecida = false;
            				 String Archivo = Utilidades.CreaArchivoHistorico(CelUsuario, NombreApto, "Minuta", Asunto);
            				 if (!Archivo.isEmpty()) {
            					 Utilidades.EventoMinuta = "Minuta portería";
            					 enviaDocWhatsApp(CelUsuario, Archivo, "Minuta");
                 			 }
            				 else
            					 Toast.makeText(Contexto, "No tiene registro de minuta mínimo desde hace un mes", Toast.LENGTH_LONG).show();
            			 }
            			 else {
            				 Mensaje = GuardaEventos();
            				 if (!Mensaje.isEmpty()) {
            					 Utilidades.LlamadaWhatsAppEstablecida = false;
            					 
            					 if (!FotoActual.equals("")) {
            						 Utilidades.EventoMinuta = "Foto";
            						 enviaDocWhatsApp(CelUsuario, FotoActual, Mensaje);	 
            					 }
            					 else enviaDataWhatsApp(CelUsuario, Mensaje);
            				 }
            			 }
            	 }
             }
       }); 
		
        BtnGuardaEvento.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
                 boolean Autorizado=false;
            	 if (Asunto.isEmpty()) {
            		 Toast.makeText(Contexto, "Debe elegir un evento", Toast.LENGTH_LONG).show();
            	 }
            	 else {
            		 if (EdtNota.getText().toString().isEmpty()) {
                    	 if (Asunto.equals("Entrada Visitante")) Toast.makeText(Contexto, "Debe leer el código de la cédula ó escribir el nombre del visitante", Toast.LENGTH_LONG).show();
            			 else 
            				 if (Asunto.equals("Reserva salón social")) Toast.makeText(Contexto, "Debe escribir la fecha y la hora", Toast.LENGTH_LONG).show();
            				 else
            					 if (Asunto.equals("Entrada vehículo visitante")) Toast.makeText(Contexto, "Debe escribir la placa", Toast.LENGTH_LONG).show();
            					 else
            						 if (Asunto.equals("Salida vehículo visitante")) Toast.makeText(Contexto, "Debe escribir la placa", Toast.LENGTH_LONG).show();
            						 else
                						 if (Asunto.equals("Lista de chequeo")) Toast.makeText(Contexto, "Debe escribir algún evento", Toast.LENGTH_LONG).show();
                						 else
                        					 if (Asunto.equals("PQR")) Toast.makeText(Contexto, "Debe escribir alguna Petición, Queja o Reclamo evento", Toast.LENGTH_LONG).show();
                        					 else
                        						 if (Asunto.equals("Ronda")) Toast.makeText(Contexto, "Debe escribir algún evento", Toast.LENGTH_LONG).show();
                        						 else 
                        							 if (Asunto.equals("Envía histórico de llamadas")) Toast.makeText(Contexto, "Envíelo con el botón de enviar", Toast.LENGTH_LONG).show();
                             					 else
                             						 if (Asunto.equals("Otros")) Toast.makeText(Contexto, "Debe escribir el asunto", Toast.LENGTH_LONG).show();
                             						 else Autorizado=true;
                      		 
            		 }
            		 else Autorizado=true;
            	 }
            	 if (Autorizado) {
            		 Utilidades.EventoMinuta = UsuarioT + " Apto " + Apto + "|" + Asunto + "-" + FotoActual + " "+ EdtNota.getText();
            		 Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora", new String[] {CelUsuario, Utilidades.EventoMinuta, "","M", Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", ""), Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "")});
           	 		 EdtNota.setText("");
         	 		Toast.makeText(Contexto, "Evento guardado", Toast.LENGTH_LONG).show();
        	 	}
             }
       }); 
        
        BtnHistorico.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	String Registros = "";
            	

            	if (Asunto.equals("Histórico llamadas")) {
            		Registros = getLogLlamadas(CelUsuario);
            	}
            	else {	 
	       			Registros = Utilidades.getLogMinuta(CelUsuario,Asunto,NombreApto);
            		EdtNota.setText(Registros);
            	}
           		Historico = !Historico;
           		if (Historico) {
                   BtnFirma.setEnabled(false);
           	       BtnCedula.setEnabled(false);
           	       BtnEnviaW.setEnabled(false);
                   BtnGuardaEvento.setEnabled(false);
           		}
           		else {
                   BtnFirma.setEnabled(true);
           	       BtnCedula.setEnabled(true);
           	       BtnEnviaW.setEnabled(true);
                   BtnGuardaEvento.setEnabled(true);
                   EdtNota.setText("");
                   EdtNota.setEnabled(true);
           		}
            }
      });          

        BtnCedula.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {	
            	LeeCodBarras();
            }
       });

	     ImgMicrofonoBN.setOnLongClickListener(new OnLongClickListener() {		
		     @Override
		     public boolean onLongClick(View Vista) {
                activaRecVoz();
                return true;
		     }
	     });

        if (Titulo.equals("Domótica")) {
        	EdtNota.addTextChangedListener(new TextWatcher() { 

        		@Override
        		public void afterTextChanged(Editable s) {

        		}

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) { 

        		}

        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count) {
        			Adapter.getFilter().filter(s);
        		}
        	});
        }  
	} 

	boolean Historico=false;
	ArrayAdapter<String> Adapter;
	String Formulario="";
	String FotoActual ="";

    int OrigenCB=0;
 
	boolean FinExterno=false;
	 
	 public String GuardaEventos() {
		String Mensaje=""; 
		boolean Autorizado=false; 
		if (Asunto.isEmpty()) {
	   		 Toast.makeText(Contexto, "Debe elegir un evento", Toast.LENGTH_LONG).show();
		}
	   	else {
       		 if (EdtNota.getText().toString().isEmpty()) {
                	 if (Asunto.equals("Entrada Visitante")) Toast.makeText(Contexto, "Debe leer el código de la cédula ó escribir el nombre del visitante", Toast.LENGTH_LONG).show();
              		 else 
              			 if (Asunto.equals("Reserva salón social")) Toast.makeText(Contexto, "Debe escribir la fecha y la hora", Toast.LENGTH_LONG).show();
              			 else
              				 if (Asunto.equals("Entrada vehículo visitante")) Toast.makeText(Contexto, "Debe escribir la placa", Toast.LENGTH_LONG).show();
              				 else
              					 if (Asunto.equals("Salida vehículo visitante")) Toast.makeText(Contexto, "Debe escribir la placa", Toast.LENGTH_LONG).show();
              					 else
                					 if (Asunto.equals("Lista de chequeo")) Toast.makeText(Contexto, "Debe escribir algún evento", Toast.LENGTH_LONG).show();
                					 else
                    					 if (Asunto.equals("PQR")) Toast.makeText(Contexto, "Debe escribir alguna Petición, Queja o Reclamo evento", Toast.LENGTH_LONG).show();
                    					 else
                    						 if (Asunto.equals("Ronda")) Toast.makeText(Contexto, "Debe escribir algún evento", Toast.LENGTH_LONG).show();
                               			 else
                               				 if (Asunto.equals("Otros")) Toast.makeText(Contexto, "Debe escribir el asunto", Toast.LENGTH_LONG).show();

       		 }
       		 else  Autorizado=true;
	   	}
	   	if (Autorizado) {
		    Mensaje = UsuarioT + "\nApto: " + Apto + "\nTipo evento: " + Asunto + "\nFecha: " + Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", "") + "\nHora: " + Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "") + "\nDescripción: " + EdtNota.getText();
		    Utilidades.EventoMinuta = UsuarioT + " Apto " + Apto + "|" + Asunto + "-" + FotoActual + " "+ EdtNota.getText();
		    Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora", new String[] {CelUsuario, Utilidades.EventoMinuta, "","M", Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", ""), Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "")});
		}
    	return Mensaje;
	 }

     public void muestraPizarra() {

		 String Query = "DELETE FROM historico_chat WHERE TipoMensaje='O'";
		 Utilidades.ProcesaQuery(Query);
    	 Intent MiEditor = new Intent(BlockNotas.this, Pizarra.class);
     	 Apto = reemplazaCaracteres(Apto);
         MiEditor.putExtra("APARTAMENTO", Apto);
         startActivityForResult(MiEditor,PIZARRA_ID); 
     }
     
     public void tomaFoto() {
 	   	 NombreArchivo = Apto + "_" + getFechaHora("ddmmyyyy", "FechaYHora","")+".jpg";
 	   	 FotoActual = NombreArchivo;
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	FotoT=Uri.fromFile(new File(Utilidades.PathImagenes + NombreArchivo));
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, FotoT);
	    	startActivityForResult(intent, CAMERA_IMAGE_CAPTURE); 
     }
   
	  public void LlenaFormulario(String FormularioT) {
		 String ArchivoPDF = FormularioT;
		 
	   	 try{
	   		    File PDFFile = new File(Utilidades.PathImagenes + "/" + ArchivoPDF);
	   		    Uri uri = Uri.fromFile(PDFFile);
	   		    Intent intentUrl = new Intent(Intent.ACTION_VIEW);
	   		    intentUrl.setDataAndType(uri, "application/pdf");
	   		    intentUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	   		    startActivity(intentUrl);
	   	 } catch (ActivityNotFoundException e) {
	   		 Toast.makeText(this, "No está instalado Acrobat Reader", Toast.LENGTH_LONG).show();
	   	 }
	  }
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
	  super.onActivityResult(requestCode, resultCode, Data); 
	  switch(requestCode) {
  	      case CALENDARIO_ID: 
  	      {
  	    	  getEventoEspecificoCalendario();
  	    	  break;
  	      }
  	      case CAMERA_IMAGE_CAPTURE: {
  		      if (resultCode==RESULT_OK) {
  		    	  int DegreesMedida = 90;
  		    	  NombreArchivo = FotoActual;
  		    	  Bitmap loadedImage = BitmapFactory.decodeFile(Utilidades.PathImagenes + NombreArchivo);
  		    	  File Archivo = new File(Utilidades.PathImagenes, NombreArchivo);
  					if(loadedImage != null) {
  						try {
  							Bitmap rotatedBitmap = null;
  							Matrix matrix = new Matrix();
  							int AnchoImg=loadedImage.getWidth();
  							int AltoImg=loadedImage.getHeight();
  							rotatedBitmap = createRotatedBitmap(loadedImage, DegreesMedida);
  							Bitmap ImagenComprimida = Bitmap.createScaledBitmap(rotatedBitmap, AltoImg, AnchoImg, false);
  							comprimeArchivo(ImagenComprimida, NombreArchivo);
  							ImagenFoto.setImageBitmap(ImagenComprimida);
  							ImagenFoto.bringToFront();
  					        
  						} 
  						catch (Exception e) {
  					      e.printStackTrace();
  					    }
  					}
  		       }
  		       else {
  		    	   FotoActual = "";
  		    	   Toast.makeText(getApplicationContext(), "Foto cancelada", Toast.LENGTH_LONG).show();
  	  		}
  	          break;
  	      }
 	   case PIZARRA_ID: {
  		      if (resultCode==RESULT_OK) {
  		    	  this.FotoActual = "";
  		    	  String NombreFoto = Data.getData().toString();
  		    	  if (!NombreFoto.equals("")) {
  		    		  cargaFoto(NombreFoto);
  		    	  }
		   }
  		   else  if (resultCode == RESULT_CANCELED)    {
			   showToast(this, "Firma no insertada");
           }
 	       break;
 	   }
		case LECTOR_CODIGO_BARRAS: {
		String Identificacion = "",ResultCodBar;
		boolean YaCedula = false; 
		int NumNombres=0;

			if (resultCode == RESULT_CANCELED) {
				Identificacion = "";
				String NombreApellido = "";
				YaCedula = false;
				char[] NombreS;
				NumNombres=0;

				ResultCodBar = readFromClipboard();
				if (!ResultCodBar.isEmpty()) {
					// Elimina cabeza
					if (ResultCodBar.indexOf("PubDSK_1") >= 0)
						ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
					else if (ResultCodBar.indexOf(" ") >= 0)
						ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();

					char[] Contenido = ResultCodBar.toCharArray();
					char[] Cedula = new char[10];
					char[] Nombre;

					int Tamano = ResultCodBar.length();
					for (int i = 0; i < Tamano; i++) {
						// Procesa la cedula
						if (!YaCedula) {
							if (Contenido[i] >= 'A' && Contenido[i] <= 'Z') {
								for (int j = 0; j < 10; j++) {
									Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';
								}
								Identificacion = String.valueOf(Cedula);
								while (Identificacion.startsWith("0"))
									Identificacion = Identificacion.substring(1);
								YaCedula = true;
							}
						}
						// Procesa el nombre
						if (Contenido[i] >= 'A' && Contenido[i] <= 'Z') {
							int j = 0;
							Nombre = new char[80];
							for (; i < Tamano && Contenido[i] >= 'A' && Contenido[i] <= 'Z'; i++, j++) {
								Nombre[j] = Contenido[i];
							}
							Nombre[j] = '\0';
							NombreS = new char[j];

							for (int k = 0; k < j; k++) {
								NombreS[k] = Nombre[k];
							}
							String NombreTemp = String.valueOf(NombreS);
							if (NombreTemp.length() >= 3) {
								NombreApellido = NombreApellido + String.valueOf(NombreS)+" ";
								NumNombres++;
								if (NumNombres < 4) continue;
							}
							break;
						}
					}
					if (YaCedula)
						ResultCodBar = Identificacion + " " + NombreApellido;

					EdtNota.setText(ResultCodBar);
				}
			}
			if (resultCode == RESULT_OK) {
				Identificacion = "";
				String NombreApellido = "";
				YaCedula = false;
				char[] NombreS;
				NumNombres=0;
				ResultCodBar = Data.getStringExtra("SCAN_RESULT");
				if (!ResultCodBar.isEmpty()) {
					// Copia al portapapeles
					copyToClipboard(ResultCodBar);
					// Elimina cabeza
					if (ResultCodBar.indexOf("PubDSK_1") >= 0)
						ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
					else if (ResultCodBar.indexOf(" ") >= 0)
						ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();

					char[] Contenido = ResultCodBar.toCharArray();
					char[] Cedula = new char[10];
					char[] Nombre;

					int Tamano = ResultCodBar.length();

					for (int i = 0; i < Tamano; i++) {
						// Procesa la cedula
						if (!YaCedula) {
							if (Contenido[i] >= 'A' && Contenido[i] <= 'Z') {
								for (int j = 0; j < 10; j++) {
									Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';
								}
								Identificacion = String.valueOf(Cedula);
								while (Identificacion.startsWith("0"))
									Identificacion = Identificacion.substring(1);
								YaCedula = true;
							}
						}
						// Procesa el nombre
						if (Contenido[i] >= 'A' && Contenido[i] <= 'Z') {
							int j = 0;
							Nombre = new char[80];
							for (; i < Tamano && Contenido[i] >= 'A' && Contenido[i] <= 'Z'; i++, j++) {
								Nombre[j] = Contenido[i];
							}
							Nombre[j] = '\0';
							NombreS = new char[j];

							for (int k = 0; k < j; k++) {
								NombreS[k] = Nombre[k];
							}
							String NombreTemp = String.valueOf(NombreS);
							if (NombreTemp.length() >= 3) {
								NombreApellido = NombreApellido + String.valueOf(NombreS)+" ";
								NumNombres++;
								if (NumNombres < 4) continue;
							}
							break;
						}
					}
					if (YaCedula)
						ResultCodBar = Identificacion + " " + NombreApellido;

					EdtNota.setText(ResultCodBar);
				}
			}
			break;
		}
		case VOICE_RECOGNITION_REQUEST_CODE: {
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = Data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String Opcion="";
				boolean Salir=false;
				int i=0;
				for (i=0;i<Asuntos.length;i++) {
					Opcion = Asuntos[i].toUpperCase();
					for (int j=0;j<matches.size();j++) {
						Frase = matches.get(j).toUpperCase();
						if (Frase.indexOf(Opcion)>=0) {
							SpnAsunto.setSelection(i);
							Salir=true;
							break;
						}
		    		}
					if (Salir) break;
	    		}
				VozActiva = false;
				ImgMicrofonoBN.setImageDrawable(ImgMicrofonoIni);
				if (i<Asuntos.length && Titulo.equals("Minuta")) {
						Opcion = Asuntos[i].toUpperCase()+ " ";
						Frase = Frase.replace(Opcion, "");
						Frase = Frase + "\n";
						switch (i) {
							case 0:
								EdtNota.setText(Frase);
								break;
							case 1:
								EdtNota.setText(Frase);
								break;
							case 2:
								EdtNota.setText(Frase);
								break;
							case 3:
								EdtNota.setText(Frase);
								break;
							case 4:
								Frase = Frase.replace(" ", "");
								EdtNota.setText(Frase);
								break;
							case 5:
								Frase = Frase.replace(" ", "");
								EdtNota.setText(Frase);
								break;
							case 6:
								Frase = Frase.replace(" ", "");
								EdtNota.setText(Frase);
								break;
							case 7:
								Frase = Frase.replace(" ", "");
								EdtNota.setText(Frase);
								break;
						}
				}
				else {
						if (Titulo.equals("Minuta")) {
							Frase = Frase + "\n";
							EdtNota.setText(EdtNota.getText().toString() + Frase);
						}
				}
			}
			break;
		}
   		case SOLICITA_WHATSAPP: {
   		    if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
   		    	 Utilidades.EviandoDocumento = false;
   		    	 Utilidades.EnviandoWA = false;
   		    	 Utilidades.IniWhatsApp = false;
   		    	 Utilidades.CierreWA = false;
   		    	 Utilidades.Colgar = false;
   		    	 Utilidades.LlamadaWhatsAppEstablecida = false;
   		    	 Utilidades.UsuarioContesto = false;
   		    	 Utilidades.EventoMinuta="";
   		         Utilidades.BorraArchivosWhatsApp("Android/media/com.whatsapp/WhatsApp/Media", "WhatsApp Documents/", ".jpg",0L);
   		         EdtNota.setText("");
   		         finish();
   		        }
   		        break;
   		}
	   }
	}
	
	public void comprimeArchivo(Bitmap loadedImage, String ArchivoJpg ) {

		File Archivo = new File(Utilidades.PathImagenes, ArchivoJpg);
		try {
			Matrix matrix = null;
			matrix = new Matrix();
			int AnchoImg=loadedImage.getWidth();
			int AltoImg=loadedImage.getHeight();

			Bitmap ImagenComprimida = Bitmap.createBitmap(loadedImage, 0, 0, AnchoImg, AltoImg, matrix, true);
			OutputStream os = new FileOutputStream(Archivo);
			int DegreesMedida=70;
			ImagenComprimida.compress(Bitmap.CompressFormat.JPEG, DegreesMedida, os);
		    os.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public Bitmap createRotatedBitmap(Bitmap bm, float degree){
		Bitmap bitmap = null;
		if(degree != 0){
			Matrix matrix = new Matrix();
			matrix.preRotate(degree);
			bitmap =  Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}	
		return bitmap;
	}
    
	
    public static void decisiones(final Activity Actividad, String Mensaje, String Si, String No) {
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface BtnDialogo, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        showToast(Actividad, "Administración pagada");
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            showToast(Actividad, "Administración NO pagada");
			            break;
			        }
			    }
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Actividad);
			builder.setMessage(Mensaje).setPositiveButton(Si, dialogClickListener)
			    .setNegativeButton(No, dialogClickListener).show();
	    }
	    
	    
    public void boxMessage(String Mensaje, String ParteNo) {
    	
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(Mensaje+ParteNo)
    	           .setCancelable(false)
    	           .setPositiveButton("Si", new
    	DialogInterface.OnClickListener() {
    	              public void onClick(DialogInterface dialog, int id) {
    	   	    	regresaActividadAnterior();
    	              }
    	           })
    	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	              public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	              }
    	           });
    	    AlertDialog alert = builder.create();
    	    alert.show();
       }
    
    
    public void regresaActividadAnterior() {
        finish();
    }
    
    public void showMessage(String Mensaje) {
    	Toast.makeText(this, Mensaje, Toast.LENGTH_SHORT).show();
    }
    
    
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) init();
        if (Utilidades.LeyoCedula) {
        	Utilidades.LeyoCedula = false;
        	LecturaCedula();
		    copyToClipboard("");
        }
    }	
	
	private void init(){
        maxZoom = 4f;
        minZoom = 0.25f;
        
        TEventoIni = 0;
        TEventoFin = 0;
        
        DistX=0;
        DistY=0;
        DistXT=0;
        DirHorizontal = 0;
        DirVertical = 0;
        CambioDireccion = false;
	
        height = ImagenFoto.getDrawable().getIntrinsicHeight();
        width = ImagenFoto.getDrawable().getIntrinsicWidth();
		viewRect =  new RectF(0, 0, width, height); 
    }
    
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE; 
    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    private float[] matrixValues = new float[9];
    private float height;
    private float width;
    private RectF viewRect;
    
	@Override
	public boolean onTouch(View Vista, MotionEvent Evento) {
		MotionEvent EventoTemp = Evento;
		ImageView ImgTemp = (ImageView) Vista;
		
		float PosX = Evento.getX();
		float PosY = Evento.getY();
		
		switch (EventoTemp.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(PosX, PosY);
				Log.d(TAG, "mode=DRAG");
				mode = DRAG;
				TEventoFin = (EventoTemp.getEventTime() - TEventoIni); 
				TEventoIni = EventoTemp.getEventTime();
				if (TEventoFin > 0 && TEventoFin < 200) {
					TEventoIni=0;
					matrix.postTranslate(180, 180);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(EventoTemp);
				Log.d(TAG, "oldDist=" + oldDist);
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, EventoTemp);
					mode = ZOOM;
					Log.d(TAG, "mode=ZOOM");
			    }
			    break;
			case MotionEvent.ACTION_UP:
				if (DirHorizontal == -1 && !CambioDireccion)
					DistXT = DistX;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				Log.d(TAG, "mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.getValues(matrixValues); 
					float currentY = matrixValues[Matrix.MTRANS_Y];
					float currentX = matrixValues[Matrix.MTRANS_X];
					float currentScale = matrixValues[Matrix.MSCALE_X]; 
					float currentHeight = height * currentScale; 
					float currentWidth = width * currentScale; 
					float dx = PosX - start.x;
					float dy = PosY - start.y;
					float newX = currentX + dx;
					float newY = currentY + dy; 

					RectF drawingRect = new RectF(newX, newY, newX + currentWidth,newY + currentHeight); 

					viewRect = drawingRect;
					float diffUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					float diffDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					float diffLeft = Math.min(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);
					float diffRight = Math.max(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right); 

					if (diffUp > 0) dy = dy + diffUp;
					if (diffDown < 0) dy = dy + diffDown;
					if (diffLeft > 0) dx = dx + diffLeft;
					if (diffRight < 0) dx = dx + diffRight;
					
					if (dx < 0) {
						if (DirHorizontal==1) CambioDireccion = true;
						else CambioDireccion = false;
						DirHorizontal = -1;
					}
					else {
						if (DirHorizontal == -1) CambioDireccion = true;
						else CambioDireccion = false;
						DirHorizontal = 1;
					}
					
					if (DirHorizontal == -1) {
						if (!CambioDireccion)
							DistX = DistXT-dx;
						else DistX = DistXT + dx;
					}
					
					if (DirHorizontal == 1) {
						if (!CambioDireccion)
							DistX = DistXT-dx;
						else DistX = DistXT + dx;
					}

					matrix.postTranslate(dx, dy);
				}
				else if (mode == ZOOM) {
					float newDist = spacing(EventoTemp);
					Log.d(TAG, "newDist=" + newDist);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						float scale = newDist / oldDist;
						matrix.getValues(matrixValues); 

						float currentScale = matrixValues[Matrix.MSCALE_X]; 

						if (scale * currentScale > maxZoom) 
						{
							scale = maxZoom / currentScale;
						} 
						else if (scale * currentScale < minZoom) 
						{
							scale = minZoom / currentScale;
						}
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
		}
		ImgTemp.setImageMatrix(matrix);
		return true;
	}

	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/** Llena el Spinner de asuntos y atiende la selección */
		public void llenaAsuntos() {
		       
		 // Application of the Array to the Spinner
		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		 						android.R.layout.simple_spinner_item, Asuntos);
		 adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		 Adapter = adapter;
		 SpnAsunto.setAdapter(adapter);
		 SpnAsunto.setOnItemSelectedListener(new OnItemSelectedListener() {
		   			public void onItemSelected(
		   			AdapterView<?> TipoAdapterView, View Vista, int Posicion, long IdItemSeleccionado) {
		     		// Asunto representa la palabra seleccionada
		   				TextView temp = (TextView) Vista;
		   				if (temp!=null) {
		     			    Asunto = temp.getText().toString();
		     			   if (Titulo.equals("Minuta")) {
		     		          	if (Asunto.equals("ListaChequeo") || Asunto.equals("PQR") || Asunto.equals("Convid19")) 
		         	   			   Formulario=Asunto+".pdf";
		     		          	Drawable ImagenIn;
		     		          	ImagenIn = getResources().getDrawable(R.drawable.tfoto);
		     		          	ImagenFoto.setImageDrawable(ImagenIn);
		         	   			if (Asunto.equals("")) Asunto="Sin asunto";
		         	   			if (Asunto.equals("Histórico llamadas")) {
		         			        Historico=true;
		                            BtnFirma.setEnabled(false);
		                    	    BtnCedula.setEnabled(false);
		                    	    BtnEnviaW.setEnabled(false);
		                            BtnGuardaEvento.setEnabled(false);
		         	   			}
		         	   			else {
		         	   				Historico=false;
		                            BtnFirma.setEnabled(true);
		                    	    BtnCedula.setEnabled(true);
		                    	    BtnEnviaW.setEnabled(true);
		                            BtnGuardaEvento.setEnabled(true);
		                            if (HistoricoLlamadas.isEmpty() && Frase.isEmpty())
		                            	EdtNota.setText("");
		                            
		                            if (Asunto.equals("Entrada vehículo residente")) 
		                            	EdtNota.setText("Placas: " + Placas);
		                            else
		                            	if (Asunto.equals("Salida vehículo residente")) 
		                            		EdtNota.setText("Placas:" + Placas);

		                            EdtNota.setEnabled(true);
		         	   				Frase = "";
		         	   			}
		     			   }
		     			  else
		     			   if (Titulo.equals("Domótica")) {
		     				   
		     				   Utilidades.IndiceD = Posicion;
		     				   
		     				   Utilidades.Zona = Utilidades.Zonas[Posicion];
		     				   Utilidades.NombreDispositivo = Utilidades.NombreDispositivosBT[Posicion];
		     				   Utilidades.DispositivoBT = Utilidades.Dispositivos[Posicion];
		     				   Utilidades.Tecnologia = Utilidades.Tecnologias[Posicion];
		     				   Utilidades.Distancia = Utilidades.Distancias[Posicion];
		     				   Utilidades.Rele = Utilidades.Reles[Posicion];
		     				   Utilidades.TipoEventoD = Utilidades.TiposEventoD[Posicion];
		     				   Utilidades.TimerD = Utilidades.TimersD[Posicion];
		     				   Utilidades.ContactoActual = "Portero";
		     				   Utilidades.EstadoD = Utilidades.EstadosD[Posicion];
		     				   if  (Utilidades.EstadoD==0)
		     					   BtnDomotica.setImageResource(R.drawable.prende);
		     				   else
		     					   BtnDomotica.setImageResource(R.drawable.apaga);
		     			   }		     		          	
		             }
		         }
		
		         @Override
		         public void onNothingSelected(AdapterView<?> parent) {
		         }
		     });
		 }

		    protected static void showToast(Activity Actividad, String Mensaje) {
		    	Toast.makeText(Actividad, Mensaje, Toast.LENGTH_LONG).show();
		    }
		    
		    
		    public void invocaCalendario(String Titulo, String Descripcion, String Lugar) {
		    	Intent intent = new Intent(Intent.ACTION_INSERT);
			    intent.setData(CalendarContract.Events.CONTENT_URI);
			    intent.setType("vnd.android.cursor.item/event");
				intent.putExtra(Events.TITLE, Titulo);
				intent.putExtra(Events.DESCRIPTION, Descripcion);
				intent.putExtra(Events.EVENT_LOCATION, Lugar);
			    startActivityForResult(intent,CALENDARIO_ID);
			   
			    
		    }
	        
	        public static long getNewEventId(ContentResolver cr) {
	        	   String[] projection = {"MAX(_id) as max_id"};  
	        	   Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, null, null, "_id");
	        	   cursor.moveToFirst();
	        	   long max_val = cursor.getLong( cursor.getColumnIndex("max_id"));
	        	   return max_val+1;
	        }
	        
	        public static long getLastEventId(ContentResolver cr) {
	        	   String[] projection = {"MAX(_id) as max_id"};  
	        	   Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, null, null, "_id");
	        	   cursor.moveToFirst();
	        	   long max_val = cursor.getLong( cursor.getColumnIndex("max_id"));
	        	   return max_val;
	        }

	        
	        public String getEventoEspecificoCalendario () {
	            String Resultado="";
	            String Fecha = getFechaHora("yyyy/mm/dd", "SoloFecha","");
	            String Anno = Fecha.substring(0,4);
	            String Mes = Fecha.substring(5,7);
	            String Dia = Fecha.substring(8,10);
	            int AnnoI = Integer.parseInt(Fecha.substring(0,4));
	            int AnnoF = 1+AnnoI;
	            int MesI = Integer.parseInt(Fecha.substring(5,7));
	            int MesF = MesI;
	            int DiaI = Integer.parseInt(Fecha.substring(8,10));
	            int DiaF = DiaI;
	            int HoraI = 0, MinutoI = 0, HoraF = 24, MinutoF = 0;

	    		long HoraIni;
	    		long HoraFin;
	    		Calendar beginTime = Calendar.getInstance();
				beginTime.set(AnnoI, MesI - 1, DiaI, HoraI, MinutoI);
				HoraIni = beginTime.getTimeInMillis();

				Calendar endTime = Calendar.getInstance();
				endTime.set(AnnoF, MesF - 1, DiaF, HoraF, MinutoF);
				HoraFin = endTime.getTimeInMillis();

				Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
				ContentUris.appendId(eventsUriBuilder, HoraIni);
				ContentUris.appendId(eventsUriBuilder, HoraFin);
				Uri eventsUri = eventsUriBuilder.build();
				Cursor cursor = null; 
		        String Nombre, Lugar, FechaIni, FechaFin, Descripcion, Organizador;
		        long IdEvento;
		        String[] EventoCalendario = new String[] {
						CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ORGANIZER, CalendarContract.Instances.EVENT_ID, CalendarContract.Events._ID};

		        cursor = getContentResolver().query(eventsUri, EventoCalendario, null, null, CalendarContract.Events.DTSTART + " DESC");
		        long Inicio, Fin;
		        int MaxEvento=0;
				int Contador = cursor.getCount();
				if (cursor.moveToFirst()) {
			        do {
			        	IdEvento = Integer.parseInt(cursor.getString(8));
			        	if (MaxEvento < IdEvento) MaxEvento = (int) IdEvento;
				    } while(cursor.moveToNext());
				}
				Contador=0;
				if (cursor.moveToFirst()) {
			        do {
			        	IdEvento = Integer.parseInt(cursor.getString(8));
				        if (IdEvento==MaxEvento) {
				        	Nombre = cursor.getString(0);
				        	Lugar = cursor.getString(1);
				        	Inicio = cursor.getLong(2);
				        	FechaIni = getDate(Inicio, "dd/MM/yyyy hh:mm:ss");
				        	Fin = cursor.getLong(3);
				        	FechaFin = getDate(Fin, "dd/MM/yyyy hh:mm:ss");
				    		cursor.getString(4);
				    		Descripcion = cursor.getString(5);
				    		Organizador = cursor.getString(6);
				    		IdEvento = Integer.parseInt(cursor.getString(8));
				        	if (Nombre == null) Nombre = "";
				        	if (Lugar == null) Lugar = "";
				        	if (Descripcion ==null) Descripcion="";
				        	if (Organizador ==null) Organizador="";
				        	Resultado =  Resultado + Nombre + "-" + Lugar + "-" + FechaIni + "-" + FechaFin + "-" + Descripcion + "-" + Organizador;
				        	EdtNota.setEnabled(true);
				        	EdtNota.setText(Resultado);
				        	EdtNota.setEnabled(false);
				        }
			        } while(cursor.moveToNext());
				}
				cursor.close();
				return Resultado;
	         }

		    
		    public void creaEventoCalendario() {
				String Titulo = "Evento Empresa Demo";
				String Descripcion = "Reunión de seguimiento";
				String Lugar = "Oficinas de Empresa Demo";
				long HoraIni;
	    		long HoraFin;
	    		Calendar beginTime = Calendar.getInstance();
				beginTime.set(2015, 4, 20, 13, 0);
				HoraIni = beginTime.getTimeInMillis();

				Calendar endTime = Calendar.getInstance();
				endTime.set(2015, 4, 20, 14, 0);
				HoraFin = endTime.getTimeInMillis();
				ContentValues event = new ContentValues();
				event.put(CalendarContract.Events.CALENDAR_ID, 1);
				event.put(CalendarContract.Events.TITLE, Titulo);
				event.put(CalendarContract.Events.DESCRIPTION, Descripcion);
				event.put(CalendarContract.Events.EVENT_LOCATION, Lugar);
				event.put(CalendarContract.Events.DTSTART, HoraIni);
				event.put(CalendarContract.Events.DTEND, HoraFin);
				event.put(CalendarContract.Events.ALL_DAY, 0);   // 0 for false, 1 for true
				event.put(CalendarContract.Events.HAS_ALARM, 1); // 0 for false, 1 for true 
				String timeZone = TimeZone.getDefault().getID();
				event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
				Uri baseUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				       baseUri = Uri.parse("content://com.android.calendar/events");
				   } else {
				       baseUri = Uri.parse("content://calendar/events");
				   }
				Uri NewEventoUri = getApplicationContext().getContentResolver().insert(baseUri, event);


	    }
		    
        	public static final String[] EVENT_PROJECTION = new String[] {
            	  CalendarContract.Calendars._ID,                           // 0
            	  CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            	  CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            	  CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
            	  };
		    
        	public void Calendario() {
        		ContentResolver cr = getContentResolver();
        		Uri uri = CalendarContract.Calendars.CONTENT_URI;   
        		String selection = "( (" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) " 
        				+ "AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) " 
        				+ "AND (" + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
        		String[] selectionArgs = new String[] {"usuario@correo.example", "com.google", 
        				"usuario@correo.example"}; 
        		// Submit the query and get a Cursor object back. 
        		Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        		// Use the cursor to step through the returned records
        		while (cur.moveToNext()) {
        		    long calID = 0;
        		    String displayName = null;
        		    String accountName = null;
        		    String ownerName = null;
        		    
        		    // Get the field values
        		    calID = cur.getLong(0);
        		    accountName = cur.getString(1);
        		    displayName = cur.getString(2);
        		    ownerName = cur.getString(3);
        		    
        		    
        		}

    	    }   
		    
		    public String getEventoCalendario(int Anno, int Mes, int Dia, int HoraI, int MinutoI, int HoraF, int MinutoF) {
	            String Resultado="";
	    		long HoraIni;
	    		long HoraFin;
	    		Calendar beginTime = Calendar.getInstance();
				beginTime.set(Anno, Mes - 1, Dia, HoraI, MinutoI);
				HoraIni = beginTime.getTimeInMillis();

				Calendar endTime = Calendar.getInstance();
				endTime.set(Anno, Mes - 1, Dia, HoraF, MinutoF);
				HoraFin = endTime.getTimeInMillis();

				Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
				ContentUris.appendId(eventsUriBuilder, HoraIni);
				ContentUris.appendId(eventsUriBuilder, HoraFin);
				Uri eventsUri = eventsUriBuilder.build();
				Cursor cursor = null; 
		        String Nombre, Lugar, FechaIni, FechaFin, Descripcion, Organizador;
		        
		        String[] EventoCalendario = new String[] {
						CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ORGANIZER, CalendarContract.Instances.EVENT_ID, CalendarContract.Events._ID};

		        cursor = getContentResolver().query(eventsUri, EventoCalendario, null, null, CalendarContract.Events.DTSTART + " DESC");
		        
		        long Inicio, Fin;
				if (cursor.moveToFirst()) {
			        do {
			        	Nombre = cursor.getString(0);
			        	Lugar = cursor.getString(1);
			        	Inicio = cursor.getLong(2);
			        	FechaIni = getDate(Inicio, "dd/MM/yyyy hh:mm:ss");
			        	Fin = cursor.getLong(3);
			        	FechaFin = getDate(Fin, "dd/MM/yyyy hh:mm:ss");
			    		cursor.getString(4);
			    		Descripcion = cursor.getString(5);
			    		Organizador = cursor.getString(6);
			    		cursor.getString(8);
			        	Resultado =  Resultado + Nombre + "-" + Lugar + "-" + FechaIni + "-" + FechaFin + "-" + Descripcion + "-" + Organizador + "#";
			        } while(cursor.moveToNext());
				}
				return Resultado;
	    }
		

	    public static String getDate(long milliSeconds, String dateFormat) {

	        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	 
	        // Create a calendar object that will convert the date and time value in milliseconds to date. 
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(milliSeconds);
	        return formatter.format(calendar.getTime());
	    }

	    
	    
	    public void ModificaEventoCalendario() {
	   	 		long eventID = 2;
	    		ContentResolver cr =  getContentResolver();
	    		ContentValues values = new ContentValues();

	    		// New title for the event with Id: eventID 
	    		String eventTitle = "Kickboxing";
	    		Uri updateUri = null;

	    		values.put(CalendarContract.Events.TITLE, eventTitle);

	    		updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
	    		int rows = getContentResolver().update(updateUri, values, null, null);
	    	    showToast(this, "Evento actualizado: " + rows);
    	}

   
	    
	    public void BorraEventoCalendario() {
	    	long eventID = 201;
	    	ContentResolver cr = getContentResolver();
	    	ContentValues values = new ContentValues();
	    	Uri deleteUri = null;
	    	deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
	    	int rows = getContentResolver().delete(deleteUri, null, null);
    	    showToast(this, "Evento borrado: " + rows);
	   }
	    
	    
	    public void AbrirEventoCalendario() {
	   		long eventID = 2;
	   		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
	   		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);	
	   		startActivity(intent);
	    }
	    
	    public void AbrirEventoFechaCalendario() {
			 long HoraIni;
	   		 Calendar beginTime = Calendar.getInstance();
	   		 beginTime.set(2011, 05, 15, 13, 00);
	   		 HoraIni = beginTime.getTimeInMillis();
	   		 
	   		 Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
	   		 builder.appendPath("time");
	   		 ContentUris.appendId(builder,HoraIni);
	   		 Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
	   		 startActivity(intent);	  
	    }
	    
		public static String getFechaHora (String Formato, String Campo, String Separador) {
			String FechaHoraActual="", FechaActual="", HoraActual="";
			Calendar CalendarioT = Calendar.getInstance();
			int Anno, Mes, Dia, Hora, Minuto, Segundo, MSegundo;
		    Anno = CalendarioT.get(Calendar.YEAR);
		    Mes = CalendarioT.get(Calendar.MONTH)+1;
		    Dia = CalendarioT.get(Calendar.DAY_OF_MONTH);
		    Hora = CalendarioT.get(Calendar.HOUR);
		    Minuto = CalendarioT.get(Calendar.MINUTE);
		    Segundo = CalendarioT.get(Calendar.SECOND);
		    MSegundo = CalendarioT.get(Calendar.MILLISECOND);
		    if (CalendarioT.get(Calendar.AM_PM) == 1 && Hora<12) Hora = Hora + 12;
		    if (Formato.equals("yyyy/mm/dd")) {
			    HoraActual = (Hora<10 ? "0":"") + Hora + ":" + 
								(Minuto<10 ? "0":"") + Minuto + ":" + 
								(Segundo<10 ? "0":"") + Segundo;
			    FechaActual = Anno + "-" + (Mes<10 ? "0":"") + Mes + "-" + (Dia<10 ? "0":"") + Dia;
			} else
		    if (Formato.equals("dd/mm/yyyy")) {
			    HoraActual = (Hora<10 ? "0":"") + Hora + ":" + 
								(Minuto<10 ? "0":"") + Minuto + ":" + 
								(Segundo<10 ? "0":"") + Segundo;
			    FechaActual = (Dia<10 ? "0":"") + Dia + "-" + (Mes<10 ? "0":"") + Mes + "-" + Anno;

			} else
			if (Formato.equals("d/m/yyy"))
				FechaHoraActual = Dia+"/"+Mes+"/"+Anno+" "+Hora+":"+Minuto+":"+Segundo;
			else
				if (Formato.equals("ddmmyyyy")) {
				    HoraActual = ((Hora<10 ? "0":"") + Hora) + 
				    		     ((Minuto<10 ? "0":"") + Minuto) + 
				    		     ((Segundo<10 ? "0":"") + Segundo);
				    FechaActual = ((Dia<10 ? "0":"") + Dia) + ((Mes<10 ? "0":"") + Mes) + Anno;
	
				}	
				else
				if (Formato.equals("ddmmyyyy|hhmmss")) {
				    HoraActual = (Hora<10 ? "0":"") + Hora + ":" + 
									(Minuto<10 ? "0":"") + Minuto + ":" + 
									(Segundo<10 ? "0":"") + Segundo;
				    FechaActual = Anno + "-" + (Mes<10 ? "0":"") + Mes + "-" + (Dia<10 ? "0":"") + Dia;
				}
				else
					 if (Formato.equals("ddmmyyyyhhmmss")) {
					    HoraActual = ((Hora<10 ? "0":"") + Hora) + 
					    		     ((Minuto<10 ? "0":"") + Minuto) + 
					    		     ((Segundo<10 ? "0":"") + Segundo) +
					    		     MSegundo;
					    FechaActual = ((Dia<10 ? "0":"") + Dia) + ((Mes<10 ? "0":"") + Mes) + Anno;
	
					}	
			if (Campo.equals("FechaYHora"))
				FechaHoraActual = FechaActual + Separador + HoraActual;
			else
				if (Campo.equals("SoloFecha"))
				FechaHoraActual = FechaActual;
				else 
					if (Campo.equals("SoloHora"))
						FechaHoraActual = HoraActual;
			return FechaHoraActual;
		}

		@Override
		public void onDestroy() {
			Utilidades.IniMunita=false;
			if (MiRadar != null)
				MiRadar.detieneRadar();
			super.onDestroy();
		}

		@Override
		protected void onRestart() {
			super.onRestart();
			FinExterno=true;
		}

		@Override
		protected void onResume() {
			super.onResume();
			Utilidades.IniMunita=true;
			if (!Utilidades.EnviandoWA) {
				Utilidades.IniWhatsApp = false;
				Utilidades.ActivoWhatsApp = false;
				Utilidades.LlamadaWhatsApp = 0;
			}
		}
		 
		@Override
		public void onStop(){
			Historico=false;
			Utilidades.IniMunita=false;
			super.onStop();
		}

		@Override
		protected void onPause()
		{
		    super.onPause();
		}
		
	    public static String reemplazaCaracteres(String Cadena) {
	        String Resultado = Cadena;
	        Resultado = Resultado.replace("á", "a");
	        Resultado = Resultado.replace("é", "e");
	        Resultado = Resultado.replace("í", "i");
	        Resultado = Resultado.replace("ó", "o");
	        Resultado = Resultado.replace("ú", "u");
	        Resultado = Resultado.replace("ñ", "n");
	        
	        Resultado = Resultado.replace("Á", "A");
	        Resultado = Resultado.replace("É", "E");
	        Resultado = Resultado.replace("Í", "I");
	        Resultado = Resultado.replace("Ó", "O");
	        Resultado = Resultado.replace("Ú", "U");
	        Resultado = Resultado.replace("Ñ", "N");

	        Resultado = Resultado.replace("Ñ", "a");
	        Resultado = Resultado.replace(" ", "");
	        Resultado = Resultado.replace("(", "");
	        Resultado = Resultado.replace(")", "");
	        Resultado = Resultado.replace("-", "");
	        Resultado = Resultado.replace(".", "");
	        return Resultado;
	    }

	    public void cargaFoto(String Foto) {
	   		Bitmap loadedImage = null;
	   		String FotoT = Foto;
	   		FotoActual=Foto;
	   		if (!Foto.equals("")) {
			  	int pos = FotoT.indexOf(",");
				if (pos>=0)
					FotoT = FotoT.substring(0,pos);
				loadedImage = BitmapFactory.decodeFile(Utilidades.PathWhatsAppVX + FotoT);
				if(loadedImage != null) {
					ImagenFoto.setImageBitmap(loadedImage);
					ImagenFoto.bringToFront();
				}
	   		}
	    }

	    /**
		 * We can scale and load the bitmap in the same time by this class
		 * 
		 * 
		 */
		static class BitmapLoader {
		    /**
			 * get scale
			 * 
			 * @param originalWidth
			 * @param originalHeight
			 * @param requiredWidth
			 * @param requiredHeight
			 * @return
			 */
			public static int getScale(int originalWidth, int originalHeight, int requiredWidth, int requiredHeight) {
			    int scale = 1;
			    if (originalWidth > requiredWidth || originalHeight > requiredHeight) {
			        if (originalWidth > requiredWidth)
			            scale = Math.round((float) originalWidth / (float) requiredWidth);
			        else
			            scale = Math.round((float) originalHeight / (float) requiredHeight);
			    }
			 
			    return scale;
			}

		    /**
		     * get the bitmap options
		     * 
		     * @param filePath
		     * @param requiredWidth
		     * @param requiredHeight
		     * @return
		     */
		    public static Options getOptions(String filePath, int requiredWidth, int requiredHeight) {
		        Options options = null;
		        try {
		            options = new Options();
		            options.inJustDecodeBounds = true;
		            BitmapFactory.decodeFile(filePath, options);

		            options.inSampleSize = getScale(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
		            options.inJustDecodeBounds = false;
		        } catch (Exception e) {
		            options = null;
		        }
		        return options;
		    }
		 
		    /**
		     * if requiredWidth and requiredHeight both bigger than zero, the
		     * returned Bitmap's width and height is equal or very close to them
		     * 
		     * @param filePath
		     * @param requiredWidth
		     * @param requiredHeight
		     * @return
		     */
		    public static Bitmap loadBitmap(String filePath, int requiredWidth, int requiredHeight) {
		        Options options = getOptions(filePath, requiredWidth, requiredHeight);
		        return BitmapFactory.decodeFile(filePath, options);
		    }
		}

		private void dismissProgressDialog() {
			if (ProgressD != null && ProgressD.isShowing())
				ProgressD.dismiss();
			
			MiTareaCE = null;
			MiTareaCB = null;
		}
		
		private class TareaAsincronaCE extends AsyncTask<Void, Integer, String> implements OnTouchListener {
	        @Override
	        protected String doInBackground(Void... params) {
	        	Mail Correo = new Mail(Email, ClaveEmail);
	        	return Correo.getCorreos();
	        }

	        @Override
	        protected void onProgressUpdate(Integer... values) {
	            int progreso = values[0].intValue();
	            ProgressD.setProgress(progreso);
	        }

	        @Override
	        protected void onPreExecute() {
	        	// Esto se ejecuta en el hilo de la interfaz de usuario
	        	ProgressD.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						TareaAsincronaCE.this.cancel(true);
					}
				});

	            ProgressD.setProgress(0);
	            ProgressD.show();
	        }

	        @Override
	        protected void onPostExecute(String Contenido) {
	        	// Este método se ejecuta en el Hilo de la UI
	            if (ProgressD != null && ProgressD.isShowing()) {
	            	ProgressD.dismiss();
	            }
	        	if (Contenido.equals("")) return;
	    		EdtNota.setText(Contenido);
	            
	            
	            showToast(BlockNotas.this, "Correos cargados");
	        }
	        @Override
	        protected void onCancelled() {
	            ProgressD.dismiss();
	         // Este método se ejecuta en el hilo de la UI
	            showToast(BlockNotas.this, "Proceso de traer correos cancelado!");

	        }

	        public void showToast(Activity Actividad, String Mensaje) {
	        	Toast.makeText(Actividad, Mensaje, Toast.LENGTH_LONG).show();
	        }

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				MiTareaCE.cancel(true);
				return false;
			}
	    }
		
		private class TareaAsincronaCB extends AsyncTask<Void, Integer, Boolean> implements OnTouchListener  {
	      String Cedula;
	      @Override
	      protected Boolean doInBackground(Void... params) {

	          copyToClipboard("");
	          Cedula = readFromClipboard();
	          FinExterno=false;
	          // Espera hasta que haya una cédula en el portapapeles
	          while (!FinExterno) {
	             Cedula = readFromClipboard();
	             if (Cedula != null && !Cedula.isEmpty()) {
	            	 Cedula = LeeCedula();
	            	 copyToClipboard("");
	            	 break;
	             }
	             if (isCancelled()) {
	                 break;
	             }
	          }
	          return true;
	      }

	      @Override
	      protected void onProgressUpdate(Integer... values) {
	          int progreso = values[0].intValue();

	          ProgressD.setProgress(progreso);
	      }

	      @Override
	      protected void onPreExecute() {
	          // Esto se ejecuta en el hilo de la interfaz de usuario
	          ProgressD.setOnCancelListener(new DialogInterface.OnCancelListener() {
	              @Override
	              public void onCancel(DialogInterface dialog) {
	                  TareaAsincronaCB.this.cancel(true);
	              }
	          });

	          ProgressD.setProgress(0);
	          ProgressD.show();
	      }

	      @Override
	      protected void onPostExecute(Boolean result) {
	          // Este método se ejecuta en el Hilo de la UI
	          if (result) {
	              if (ProgressD != null && ProgressD.isShowing()) {
	                  ProgressD.dismiss();
	              }
                  showToast(BlockNotas.this, Cedula);

                  String Fecha = Utilidades.getFechaHora("dd/mm/yyyy","SoloFecha","");
                  String Hora = Utilidades.getFechaHora("dd/mm/yyyy", "SoloHora","");

                  if (Cedula != null && !Cedula.isEmpty()) EdtNota.setText(EdtNota.getText() + "\n" + Fecha +" " + Hora + " " + Cedula);

                  if (FinExterno) return;

                  // Continua la lectura
                  if (ProgressD==null) {
                  	ProgressD = new ProgressDialog(BlockNotas.this);

                  	ProgressD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
              	    ProgressD.setMessage("Procesando...");
                  	ProgressD.setIndeterminate(false);
                  	ProgressD.setCancelable(true);
                  	ProgressD.setMax(100);
                  }
                  MiTareaCB = new TareaAsincronaCB();
                  MiTareaCB.execute();
	          }
	      }

	      @Override
	      protected void onCancelled() {
	          // Este método se ejecuta en el hilo de la UI
	          showToast(BlockNotas.this, "Tarea cancelada!");
	      }

	      public void showToast(Activity Actividad, String Mensaje) {
	          Toast.makeText(Actividad, Mensaje == null || Mensaje == "" ? "No se leyó una cédula" : Mensaje, Toast.LENGTH_LONG).show();
	      }

	      @Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
	          MiTareaCB.cancel(true);
			return false;
		}

	  }
		
		TareaAsincronaCE MiTareaCE;
		TareaAsincronaCB MiTareaCB;
		ProgressDialog ProgressD;
		
		public void muestraCorreosEntrantes(String Email, String ClaveEmail) {
			this.Email = Email;
			this.ClaveEmail = ClaveEmail;

	        // Mueestra el progreso mientras vaya la tarea en segundo plano
	        if (ProgressD == null) {
	            ProgressD = new ProgressDialog(this);

	            ProgressD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            ProgressD.setMessage("Trayendo correos...");
	            ProgressD.setIndeterminate(false);
	            ProgressD.setCancelable(true);
	            ProgressD.setMax(100);
	        }
	        MiTareaCE = new TareaAsincronaCE();
	        MiTareaCE.execute();
		}
		
      
	    /**
	     * Lee códigos de barra con com.manateeworks.barcodescanners o, si no está, con com.google.zxing.client.android
	     */
	      
	    public void LeeCodBarras() {
	    	terminaApkCodBarras();
	    	if (!lanzaApp("com.manateeworks.barcodescanners"))
	    		leeSerialCodigoBarras(0);
	    }
	    
	    public void leeSerialCodigoBarras(int OrigenT) {
	    	OrigenCB=OrigenT;
	          try { 
	                     Intent intent = new Intent("com.google.zxing.client.android.SCAN"); 
	                     intent.setPackage("com.google.zxing.client.android"); 
	                     startActivityForResult(intent,LECTOR_CODIGO_BARRAS); 
	          } catch (Exception e) {
	        	  Toast.makeText(getApplicationContext(), "Si quiere leer cédulas instale Cognex", Toast.LENGTH_LONG).show();
	          } 

	    }
	
	    public String readFromClipboard() {
	    	String Result="";
	    	ClipboardManager clipboard = Contexto.getApplicationContext().getSystemService(ClipboardManager.class);
	    	if (clipboard.hasPrimaryClip()) {
	    		ClipDescription description = clipboard.getPrimaryClipDescription();
	    		ClipData data = clipboard.getPrimaryClip();

	    		if (data != null && description != null && description.hasMimeType(MIME_TEXT_PLAIN))
	    			Result = String.valueOf(data.getItemAt(0).getText());

	    	}
	    	return Result;
	    }
	    

	    public void copyToClipboard(String Texto) {
	    	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    	ClipData clip = ClipData.newPlainText("label", Texto);
	    	clipboard.setPrimaryClip(clip);
	    }


	    public void pasteFromClipboard() {
	    	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    	Intent intent = clipboard.getPrimaryClip().getItemAt(0).getIntent();
	    }
	    
	    public void terminaApkCodBarras() {
		    copyToClipboard("");
	    	activityManager.killBackgroundProcesses("com.manateeworks.barcodescanners");
	    	
	    }
	    
	    public boolean lanzaApp(String NombrePaquete) {
	    boolean Resultado=false;
	    Intent i;
	    PackageManager manager = getPackageManager();

	    try {
			i = manager.getLaunchIntentForPackage(NombrePaquete);
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivityForResult(i, LECTOR_CODIGO_BARRAS);
				Resultado=true;
		    }
	    }
	    catch (ActivityNotFoundException e) {
			e.printStackTrace();
	    }
		return Resultado;
	    }
	    
	    /**
	    * Extrae la identificación y los nombres de la cédula leída en el portapapeles
	    */

	    public String LeeCedula() {
	        String Identificacion="";
	        String ResultCodBar;
	        String NombreApellido="";
	        boolean YaCedula=false; 
	        int NumNombres=0;
	        
	        ResultCodBar = readFromClipboard();
	        if (!ResultCodBar.isEmpty()) {
	        	// Elimina cabeza
	        	if (ResultCodBar.indexOf("PubDSK_1")>=0)
            		ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1")+8);
            	else
              		if (ResultCodBar.indexOf(" ")>=0)
            			ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
              		
            		char[] Contenido = ResultCodBar.toCharArray();
            		char[] Cedula = new char[10];
            		char[] Nombre;
                    
            		int Tamano = ResultCodBar.length();
            		if (Tamano>50) {
            		for (int i=0;i<Tamano;i++) {
              			// Procesa la cedula
              			if (!YaCedula) {
              				if (Contenido[i]>='A' && Contenido[i]<='Z') {
              					for (int j=0;j<10;j++) {
              						Cedula[j]=i-(10-j)>=0 ? Contenido[i-(10-j)] : '0';
              					}
              					Identificacion = String.valueOf(Cedula);
              					while(Identificacion.startsWith("0")){
              						Identificacion = Identificacion.substring(1);
              				    }
              					YaCedula=true;
              				}
              			}
              			// Procesa el nombre
              			if (Contenido[i]>='A' && Contenido[i]<='Z') {
              				int j=0;
              				Nombre = new char[80];
              				for (;i<Tamano && Contenido[i]>='A' && Contenido[i]<='Z';i++,j++) {
              					Nombre[j]=Contenido[i];
              				}
              				Nombre[j]='\0';
              				char[] NombreS=new char[j];
              				
              				for (int k=0;k<j;k++)
              					NombreS[k]=Nombre[k];
              				String NombreTemp = String.valueOf(NombreS);
              				if (NombreTemp.length()>=3) {
              					NombreApellido = NombreApellido + String.valueOf(NombreS)+" ";
              					NumNombres++;
              					if (NumNombres < 4) continue;
              				}
              				break;
              			}
            		}
            		if (YaCedula) 
              			ResultCodBar = Identificacion + " " + NombreApellido;
            		}
            		else
            			ResultCodBar="";
	        }
	        return ResultCodBar;
        	}

	       public String getLogLlamadas(String IdContacto) {
	    	   String Pregunta, Resultado = "", Registro="", Mensaje="", Duracion="";
				String s = IdContacto.replace("+57","");
				Pregunta = "IdContacto like'%" + s + "%' AND TipoMensaje='G'";

				String Campos[] = {"IdContacto","Mensaje"};
				Resultado = "";
				String[] Resultados = Utilidades.consultaTablaCCOrdenados("historico_chat", Campos, Pregunta, "Fecha desc,Hora desc");

				if (!Resultados[0].equals(""))
					for (int i=0;i<Resultados.length;i++) {
						Registro = Resultados[i];
						if (Registro.length()>8) {
							Registro = Registro.substring(Registro.indexOf("-")+1);
							s = Registro.substring(0,Registro.indexOf("\n"));
							Registro = Registro.substring(Registro.indexOf("\n")+1);
							Mensaje = Registro.substring(0,Registro.indexOf("\n"));
							Duracion = Registro.substring(Registro.indexOf("\n")+1);
							Duracion = Duracion.replace("\n|", "");
							Resultado = Resultado + Mensaje + "\n" + Duracion + "\n";
						}
					}
				
				EdtNota.setText(Resultado);
				return Resultado;
	       }
	       
		    public void enviaFoto(String FotoT) {
		    }


			public void enviaDataWhatsApp(String Celular, String MensajeT) {
				String smsNumber = Celular;
				// Validar accesibilidad
				if (Utilidades.Accesibilidad < 2) {
					EjecuteAccesibilidad();
		        }
				else
				{
		        	if (Celular.indexOf("-") >= 0) {
		         	   Celular = Celular.substring(0,Celular.indexOf("-"));
		         	   smsNumber = Celular;
		        	}
					if (Celular.indexOf("+") >= 0)
						smsNumber = Celular.substring(1);
					String Separador = Celular.substring(1,2);
		            String Inicial = "57";
		            if (Separador!=Inicial && Celular.length()==10)
						smsNumber = "57" + Celular;
					try {
						ApplicationInfo appInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);
						if (appInfo==null) {
							Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
						}
						else {
				            String EMensaje = MensajeT;
				            if (EMensaje.equals(""))
				            	EMensaje = "\u0000";
		   
				            Intent IntentWhatsApp = new Intent("android.intent.action.MAIN");
		                    IntentWhatsApp.setAction(Intent.ACTION_SEND); 
							IntentWhatsApp.setType("text/plain");  
							IntentWhatsApp.putExtra(Intent.EXTRA_TEXT, EMensaje);
							IntentWhatsApp.putExtra("jid", smsNumber + "@s.whatsapp.net");
							IntentWhatsApp.setPackage("com.whatsapp"); 
							Utilidades.IniWhatsApp=true;
							Utilidades.TimeEventoI=0;
							startActivityForResult(IntentWhatsApp,SOLICITA_WHATSAPP);
						}
					}
					catch (PackageManager.NameNotFoundException e) {
						Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
					}
					catch (Exception e) {}
				}
			}
			
			private void enviaDocWhatsApp(String Celular, String Archivo, String MensajeT) {
		// Validar accesibilidad
				if (Utilidades.Accesibilidad < 2) {
					EjecuteAccesibilidad();
		        }
				else
				{
			      
			        if (Celular.indexOf("-") >= 0)
			     	   Celular = Celular.substring(0,Celular.indexOf("-"));
			        Celular = Celular.replace("+","");
			 		String Separador = Celular.substring(1,2);
			        String Inicial = "57";
			        if (Separador!=Inicial && Celular.length()==10)
			    		Celular = "57" + Celular;
			      
			        
						try {
							ApplicationInfo appInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);
							
							if (appInfo==null) {
								Toast.makeText(Contexto, "Debe instalar WhatsApp", Toast.LENGTH_LONG).show();
							}
							else {
									File PDFFile = new File(Utilidades.PathWhatsAppVX + "/" + Archivo);
									Uri WhatsApp = Uri.fromFile(PDFFile);
		                  
									IntentWhatsApp = new Intent("android.intent.action.MAIN");
									IntentWhatsApp.setAction(Intent.ACTION_SEND); 
									IntentWhatsApp.setType("application/pdf");  
									IntentWhatsApp.putExtra(Intent.EXTRA_TEXT, MensajeT.toString());
									IntentWhatsApp.putExtra(Intent.EXTRA_STREAM, WhatsApp);
									IntentWhatsApp.putExtra("jid", Celular + "@s.whatsapp.net");
									IntentWhatsApp.setPackage("com.whatsapp"); 
									Utilidades.IniWhatsApp=true;
									Utilidades.EviandoDocumento=true;
									Utilidades.TimeEventoI=0;
									startActivityForResult(IntentWhatsApp, SOLICITA_WHATSAPP);
							}
						}
						catch (PackageManager.NameNotFoundException e) {
							Toast.makeText(Contexto, "Debe instalar WhatsApp", Toast.LENGTH_LONG).show();
						}
						catch (Exception e) {}
				}
			}
			
			public void EjecuteAccesibilidad() {
		        Intent IntentAccesibilidad = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		        startActivity(IntentAccesibilidad);
			}
			
			private boolean VerificaContacto(String Celular) {
				  try {
			            if (Celular != null) {  
			                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(Celular));  
			                String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };  
			                Cursor cur = getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);  
			                try {  
			                    if (cur.moveToFirst()) {  
			                        return true;  
			                    }  
			                } finally {  
			                    if (cur != null)  
			                        cur.close();  
			                }  
							return false;  
			            } 
				  }
				  catch (Exception e) {} 
		            return false;
			}

			public void LecturaCedula() {
		        String  Identificacion="";
		        String NombreApellido="";
		        String ResultCodBar;
		        boolean YaCedula=false; 
		        int NumNombres=0;

	        	// Lee string con datos cédula
	        	ResultCodBar = readFromClipboard();	    	
	        	if (!ResultCodBar.isEmpty()) {

            	// Elimina cabeza
            	if (ResultCodBar.indexOf("PubDSK_1")>=0)
            		ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1")+8);
            	else
              		if (ResultCodBar.indexOf(" ")>=0)
            			ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
              		
              		char[] Contenido = ResultCodBar.toCharArray();
              		char[] Cedula = new char[10];
              		char[] Nombre;
                    
              		int Tamano = ResultCodBar.length();
              		for (int i=0;i<ResultCodBar.length();i++) {
                			// Procesa la cedula
                			if (!YaCedula) {
                				if (Contenido[i]>='A' && Contenido[i]<='Z') {
                					for (int j=0;j<10;j++) {
                						Cedula[j]=i-(10-j)>=0 ? Contenido[i-(10-j)] : '0';
                					}
                					Identificacion = String.valueOf(Cedula);
                					while(Identificacion.startsWith("0")){
                						Identificacion = Identificacion.substring(1);
                				    }
                					YaCedula=true;
                				}
                			}
                			// Procesa el nombre
                			if (Contenido[i]>='A' && Contenido[i]<='Z') {
                				int j=0;
                				Nombre = new char[80];
                				for (;i<Tamano && Contenido[i]>='A' && Contenido[i]<='Z';i++,j++) {
                					Nombre[j]=Contenido[i];
                				}
                				Nombre[j]='\0';
                				char[] NombreS=new char[j];
                				
                				for (int k=0;k<j;k++)
                					NombreS[k]=Nombre[k];
                				String NombreTemp = String.valueOf(NombreS);
                				if (NombreTemp.length()>=3) {
                					NombreApellido = NombreApellido + String.valueOf(NombreS)+" ";
                					NumNombres++;
                					if (NumNombres < 4) continue;
                				}
                				break;
                			}
              		}
              		if (YaCedula) 
                			ResultCodBar = Identificacion + " " + NombreApellido;
                    
              		EdtNota.setText(ResultCodBar);
	        	}
		}
	
			public void activaRecVoz() {
				VozActiva = !VozActiva;

		        // Check to see if a recognition activity is present
		        PackageManager pm = getPackageManager();
		        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		        if (activities.size() != 0) {
		        	if (VozActiva) {
		        		ImgMicrofonoBN.setImageDrawable(ImgMicrofonoIni);
		        		startVoiceRecognitionActivity();
		        	}
		        	else ImgMicrofonoBN.setImageDrawable(ImgMicrofonoOn);
		        }
		        else ImgMicrofonoBN.setImageDrawable(ImgMicrofonoOn);
			}
			
			/**
		     * Fire an intent to start the speech recognition activity.
		     */
		    private void startVoiceRecognitionActivity() {
		        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.reconoce_voz));
		        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		    }

	    
			public void PreparaListaDomotica() {
			    /*
			    * The parent ArrayList contains another ArrayList for each group.
			    * These are naturally the children.
			    */

			   AdapterD = new ExpandableListAdapter(this, new ArrayList<String>(), new ArrayList<ArrayList<Contacto>>());
			   AdapterDB = new ExpandableListAdapter(this, new ArrayList<String>(), new ArrayList<ArrayList<Contacto>>());
			   LVListaDomotica.setAdapter(AdapterD);
			}
			
			public void CargaDomotica(int Origen) {
				int[] dimsGrupos;
				int[] dimsEdo;
				int[] dimsTipo;

				if (Origen == 0 ) { 
					adapteractual=0;
					AdapterD.borraHijos();
					AdapterD.borraGrupos();
					LVListaDomotica.setAdapter(AdapterD);
					Crear=true;
				}
				else if (Origen == 1) {
					adapteractual=1;
					LVListaDomotica.setAdapter(AdapterD);
					LVListaDomotica.refreshDrawableState();
				}
				else if (Origen == 2) {
					adapteractual=2;
					AdapterDB.borraHijos();
					AdapterDB.borraGrupos();
					LVListaDomotica.setAdapter(AdapterDB);
					Crear = true;
				}
				
				if (Crear) {
					
					int NHijos = ListaGrupos.length;
					if (NHijos<1 || Utilidades.NumObjetosBT<=0) return;
					
					if (Origen==0) {
						 dimsGrupos = new int[] {Utilidades.NumObjetosBT, NHijos};
					     GruposHijos = (String[][])Array.newInstance(String.class, dimsGrupos);
						 dimsEdo = new int[] {Utilidades.NumObjetosBT, NHijos};
						EdoGruposHijos = (String[][])Array.newInstance(String.class, dimsEdo);
						 dimsTipo = new int[] {Utilidades.NumObjetosBT, NHijos};
						TipoMgsGruposHijos = (String[][])Array.newInstance(String.class, dimsTipo);

					}
					else {
						 dimsGrupos = new int[] {Utilidades.NumObjetosBT, NHijos};
					     GruposHijosB = (String[][])Array.newInstance(String.class, dimsGrupos);
						 dimsEdo = new int[] {Utilidades.NumObjetosBT, NHijos};
						EdoGruposHijosB = (String[][])Array.newInstance(String.class, dimsEdo);
						 dimsTipo = new int[] {Utilidades.NumObjetosBT, NHijos};
						TipoMgsGruposHijosB = (String[][])Array.newInstance(String.class, dimsTipo);
					}
					
					for (int i=0;i<Utilidades.NumObjetosBT;i++) {
						String Zona = Utilidades.Zonas[i];
						String NombrePto = Utilidades.NombreDispositivosBT[i];
						String Tecnologia = Utilidades.Tecnologias[i];
						String MacBT = Utilidades.Dispositivos[i];
						int Distancia = Utilidades.Distancias[i];
						if (Origen==0) AdapterD.addGrupo(NombrePto);
						else if (Origen==2) AdapterDB.addGrupo(NombrePto);
						
						for (int j=0;j<NHijos;j++) {
							String Grupo = ListaGrupos[j];
			    			 if (Origen==0) {
								 GruposHijos[i][j] = MacBT + "|" + NombrePto;
								EdoGruposHijos[i][j] = "0";
								TipoMgsGruposHijos[i][j] = "X";
			    			 }
			    			 else {
								 GruposHijosB[i][j] = MacBT + "|" + NombrePto;
								EdoGruposHijosB[i][j] = "0";
								TipoMgsGruposHijosB[i][j] = "X";
			    			 }
							
							String Detalle=""; 
							if (Grupo=="Datos")
								Detalle = "       Zona: " + Zona +"\n       NombrePunto: " + NombrePto+ "\n       Tecnologia: " + Tecnologia + "\n       Mac: " + MacBT + "\n       Distancia: " + Distancia;
				                 else
				                	 if (Grupo=="Histórico Eventos")
					                	Detalle = "       Muestra el histórico de eventos";
							Contacto MiContacto = new Contacto(MacBT,Grupo,Detalle);
							MiContacto.setGroup(NombrePto);
							if (Origen==0) AdapterD.addHijo(NombrePto, MiContacto);
							else if (Origen==2) AdapterDB.addHijo(NombrePto, MiContacto);
						}
					}
				}
			}
			
			 public class ExpandableListAdapter extends BaseExpandableListAdapter {
			        private Context context;
			        private ArrayList<String> groups;
			        private ArrayList<ArrayList<Contacto>> children;
			        ImageView ImgFuncionDomotica;
			        ImageView ImgPrendeDomotica;
			        
			        
			        /** standard constructor */
			        public ExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Contacto>> children) {
			            this.context = context;
			            this.groups = groups;
			            this.children = children;
			        }
			        
			        /** borra el Arraylist de grupos */
			        public void borraGrupos() {
			        	groups.clear();
			        }

			        /** borra el ArrayList de hijos */
			        public void borraHijos() {
			            children.clear();
			        }

					/** Devuelve los detalles de un item hijo */ 
			        public Object getDetalles(int PosGrupo, int PosHijo) {
			            return children.get(PosGrupo).get(PosHijo);
			        }

			        
			        /** Agrega un grupo al ArrayList, si ya existe un grupo con el mismo nombre no lo agrega */
			   	    public void addGrupo(String Grupo) {
			            if (!groups.contains(Grupo)) {
			                groups.add(Grupo);
			            }
			        }
			   	    
			   	 /** Agrega un item Contacto en una sección de la lista */ 
				        public void addHijo(String Grupo, Contacto MiContacto) {
				            int index = groups.indexOf(Grupo);
				                if (children.size() < index + 1) {
				                    children.add(new ArrayList<Contacto>());
				                }
				                children.get(index).add((Contacto) MiContacto);
				        }
				        
			        public Object getChild(int groupPosition, int childPosition) {
			            return children.get(groupPosition).get(childPosition);
			        }

							public long getChildId(int groupPosition, int childPosition) {
			            return childPosition;
			        }
			        @Override
			        public boolean areAllItemsEnabled() {
			        	return true;
			        }
			        
			        @Override
			        public boolean isChildSelectable(int groupPosition, int childPosition) {
			            return true;
			        }

							public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			            Contacto MiContacto = (Contacto) getChild(groupPosition, childPosition);
			            Utilidades.IndiceD = groupPosition;
			            
			            if (convertView == null) {
			                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                convertView = infalInflater.inflate(R.layout.child_layout, null);
			            }

			            TextView tvTitulo = (TextView) convertView.findViewById(R.id.tvTitulo);
			            tvTitulo.setText("  "+MiContacto.getName());

		                TextView tvDetalle = (TextView) convertView.findViewById(R.id.tvDetalle);
		                tvDetalle.setText(MiContacto.getDetalle());
		                
		                tvTitulo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			            return convertView;
			        }

							public int getChildrenCount(int groupPosition) {
			            return children.get(groupPosition).size();
			        }

							public Object getGroup(int groupPosition) {
			            return groups.get(groupPosition);
			        }

							public int getGroupCount() {
			            return groups.size();
			        }

							public long getGroupId(int groupPosition) {
			            return groupPosition;
			        }

							public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			            String group = (String) getGroup(groupPosition);
			            
			            if (convertView == null) {
			                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			                convertView = infalInflater.inflate(R.layout.grupo_domotica, null);
			            }

			            TextView tv = (TextView) convertView.findViewById(R.id.tvGrupoDomotica);
			            tv.setText(group);
			            ImgPrendeDomotica = (ImageView) convertView.findViewById(R.id.ImgPrendeDomotica);
			            ImgPrendeDomotica.setLabelFor(groupPosition);
			            
			            if  (Utilidades.EstadosD[groupPosition]==0)
			            	ImgPrendeDomotica.setImageResource(R.drawable.prende);
			            else
			            	ImgPrendeDomotica.setImageResource(R.drawable.apaga);

			            ImgPrendeDomotica.setOnLongClickListener(new OnLongClickListener() {		
						     @Override
						     public boolean onLongClick(View Vista) {
						    	 final int PosGrupo = Vista.getLabelFor();
									if (adapteractual == 0 || adapteractual == 1)  {
										Utilidades.IndiceD = PosGrupo;
									    Utilidades.Zona = Utilidades.Zonas[PosGrupo];
					 				    Utilidades.NombreDispositivo = Utilidades.NombreDispositivosBT[PosGrupo];
									    Utilidades.DispositivoBT = Utilidades.Dispositivos[PosGrupo];
									    Utilidades.Tecnologia = Utilidades.Tecnologias[PosGrupo];
									    Utilidades.Distancia = Utilidades.Distancias[PosGrupo];
									    Utilidades.Rele = Utilidades.Reles[PosGrupo];
									    Utilidades.TipoEventoD = Utilidades.TiposEventoD[PosGrupo];
									    Utilidades.TimerD = Utilidades.TimersD[PosGrupo];
									    Utilidades.ContactoActual = "Portero";
									    Utilidades.EstadoD = Utilidades.EstadosD[PosGrupo];
									    if (Utilidades.EstadosD[Utilidades.IndiceD]==0) {
									    	if (Utilidades.TimerD>0)
					            				ImgPrendeDomotica.setImageResource(R.drawable.apaga);
									    	BtnDomotica.setImageResource(R.drawable.apaga);
									    }
									    else {
									    	ImgPrendeDomotica.setImageResource(R.drawable.prende);
									    	BtnDomotica.setImageResource(R.drawable.prende);
									    }
									 
									   conectaBTAutomatico(false);
									}
									return true;
				        }
			        });
			return convertView;
		}
				        
		/** Indica si los id del grupo y del hijo son estables */
		public boolean hasStableIds() {
		      return true;
		}
				        
		public void CambiaEstado(boolean Estado) {
		        	ImgPrendeDomotica.setImageResource(R.drawable.apaga);
		}
	    }
	    
	/**
	 * AbreCierraPuerta: abre la puerta y la cierra tras el temporizador, o cambia su estado si no hay temporizador
	 */
	
		public void AbreCierraPuerta() {
		
			int ByteUno=0, ByteDos=0, ByteTresA=0, ByteTresC=0, ByteCuatroA=0, ByteCuatroC=0;
	        byte[] OrdenAbrir={0,0,0,0}, OrdenCerrar={0,0,0,0};
			
	        try {
		        ByteUno = 0xA0;
		        ByteDos = Utilidades.Rele;
		        ByteTresA = 1;
		        ByteTresC = 0;
		        ByteCuatroA = 161+Utilidades.Rele;
		        ByteCuatroC = ByteCuatroA-1;
		        
		        OrdenAbrir[0] = (byte) ByteUno;
		        OrdenAbrir[1] = (byte) ByteDos;
		        OrdenAbrir[2] = (byte) ByteTresA;
		        OrdenAbrir[3] = (byte) ByteCuatroA;

		        OrdenCerrar[0] = (byte) ByteUno;
		        OrdenCerrar[1] = (byte) ByteDos;
		        OrdenCerrar[2] = (byte) ByteTresC;
		        OrdenCerrar[3] = (byte) ByteCuatroC;

		        Thread.sleep(500);
		        
			        if (Utilidades.TimerD>0) {
				        enviaDataBT(OrdenAbrir);
				        Utilidades.EstadosD[Utilidades.IndiceD]=1;
				        CambiaEstadoD=true;
				        BtnDomotica.setImageResource(R.drawable.apaga);
				        CargaDomotica(0);
				        MensajeDomotica = "Domótica\n" + Utilidades.NombreDispositivo + " ABIERTA";
	        			tVVarios.setText(MensajeDomotica);
					
				        // Cierra al cumplirse el temporizador sin detener la pantalla mientras tanto
				        HandlerBlueTooth.postDelayed(new Runnable() {
				          public void run() {
				        enviaDataBT(OrdenCerrar);
				        desconectaBTAutomatico();
					        Utilidades.EstadosD[Utilidades.IndiceD]=0;
					        BtnDomotica.setImageResource(R.drawable.prende);
					        CargaDomotica(0);
					        MensajeDomotica = "Domótica\n" + Utilidades.NombreDispositivo + ": se abrió y se cerró a los " + String.valueOf(Utilidades.TimerD/1000)+ " Segundos";
					        tVVarios.setText(MensajeDomotica);
					        
					        Utilidades.EventoMinuta = "PORTERO|" + Utilidades.NombreDispositivo + ": se abrió y se cerró a los " + String.valueOf(Utilidades.TimerD/1000)+ " Segundos";
					        Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora", new String[] {Utilidades.CelularActual, Utilidades.EventoMinuta, "","M", Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", ""), Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "")});
				          }
				        }, Utilidades.TimerD);
				       }
				       else {
				    	  if (Utilidades.TimerD==0) {
						    	  if (Utilidades.EstadosD[Utilidades.IndiceD]==0) {
						        	 enviaDataBT(OrdenAbrir);
						        	 desconectaBTAutomatico();
							        Utilidades.EstadosD[Utilidades.IndiceD]=1;
							        BtnDomotica.setImageResource(R.drawable.apaga);
							        CargaDomotica(0);
							        Utilidades.EventoMinuta = "PORTERO|" + Utilidades.NombreDispositivo + "- se abrió ";
							        Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora", new String[] {Utilidades.CelularActual, Utilidades.EventoMinuta, "","M", Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", ""), Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "")});
							        tVVarios.setText("Domótica\n" + Utilidades.NombreDispositivo + " ABIERTA");
				    	  		}
						      	  else if (Utilidades.EstadosD[Utilidades.IndiceD]==1) {
						      		 enviaDataBT(OrdenCerrar);
						      		 desconectaBTAutomatico();
								        Utilidades.EstadosD[Utilidades.IndiceD]=0;
								        BtnDomotica.setImageResource(R.drawable.prende);
								        CargaDomotica(0);
								        Utilidades.EventoMinuta = "PORTERO|" + Utilidades.NombreDispositivo + "- se cerró ";
								        Utilidades.insertaRegistro("historico_chat", "IdContacto,Mensaje,MensajeOculto,TipoMensaje,Fecha,Hora", new String[] {Utilidades.CelularActual, Utilidades.EventoMinuta, "","M", Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", ""), Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "")});
								        tVVarios.setText("Domótica\n" + Utilidades.NombreDispositivo + " CERRADA");
				    	  		}
				    	  }
				       }

	        } catch (InterruptedException e) {
	        } 
	        catch (Exception e)
	        {
	        	
	        }
	}
		
	    private void conectaBTAutomatico(boolean ScanDistancia) {
	        try {
	        	if (isBluetoothEnabled()) {
	        	
			        if (mBTService != null) {
				        if (!Utilidades.DispositivoBT.equals("") && Utilidades.BTActual>=0) 
				        {
				            // Get the BLuetoothDevice object
					        String address = Utilidades.DispositivoBT;
					        if (EstadoBT==0 || EstadoBT==2) {
					            BluetoothDevice device = Utilidades.mBtAdapter.getRemoteDevice(address);
					            // Attempt to connect to the device
					            mBTService.connect(device);
					        }
					        else {
				        		if (Utilidades.EntroBT == 0 || EstadoBT == 1) {
						            BluetoothDevice device = Utilidades.mBtAdapter.getRemoteDevice(address);
						            // Attempt to connect to the device
						            mBTService.connect(device);
			            		}
					        }
				            Utilidades.EntroBT = mBTService.getState();
				            LeaDataBT=true;
					    }
					}
					else {
						activaBluetooth();
						conectaBTAutomatico(false);
					}
	        	}
	        }
	        catch (Exception e) {
	        	Toast.makeText(Contexto, "Debe prender el BlueTooth", Toast.LENGTH_SHORT).show();
	        	finish();
	        }
	}

	private void desconectaBTAutomatico() {
		if (mBTService != null) {
        	mBTService.stop();
        	mBTService=null;
    	}
	}
	
	
    public static void enviaDataBT(String Trama) {
    	// Check that we're actually connected before trying anything
		if (mBTService != null) {
			if (mBTService.getState() != 3) {
		        tVVarios.setText("Domótica\n" + "Dispositivo no conectado");
		        return;
	        }
		   	// Check that there's actually something to send
	        if (Trama.length() > 0) {
        	    try {
	    			Thread.sleep(2000);
					byte[] send = Trama.getBytes("US-ASCII");
					mBTService.write(send);
				} catch (UnsupportedEncodingException e) {
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	
	            // Reset out string buffer to zero
	            mOutStringBuffer.setLength(0);
	            
	        }   
        }
    }
    
    private void enviaDataBT(byte[] Data) {
    	// Check that we're actually connected before trying anything
			if (mBTService != null) {
				if (mBTService.getState() != 3) {
			        tVVarios.setText("Domótica\n" + "Dispositivo no conectado");
			        return;
		        }
				mBTService.write(Data);
		            // Reset out string buffer to zero
		        mOutStringBuffer.setLength(0);
			}   
	
    }
    
    public void activaBluetooth() {
		 try {
				if (mBTService == null) {
		            // Initialize ServicioBluetooth to perform bluetooth connections
					mBTService = new ServicioBluetooth(this, HandlerBlueTooth);
		            // Initialize the buffer for outgoing messages
		            mOutStringBuffer = new StringBuffer("");
				}		
	        }
	        catch (Exception e) {
	    	  String Mensaje = e.getMessage();
	    	  tVVarios.setText("Domótica\n" + "Error Bluetooth: "+Mensaje);
	        }
    }
    
   	/**
	 * activaRadar
	 */
	
	public void activaRadar(boolean Scanner) {
		 try {
			 Context Contexto=getApplicationContext();
			 activaBluetooth();
			 if (mBTService != null) {
				 if (MiRadar==null) {
					Utilidades.ActivaBT=true;
					MiRadar = new Radar(Contexto,HandlerRadar, Scanner);  
				 }
	        }
	    }
	    catch (Exception e) {

	    }
	}
	    
	    // The Handler that gets information back from ServicioBluetooth
	    private final Handler HandlerBlueTooth = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case BT_MESSAGE_STATE_CHANGE:
	                    switch (msg.arg1) {
	                        case 0:
	        	                try {
								Thread.sleep(2000);
	        	                } catch (InterruptedException e) {
								}
	        	                break;
	                        case 1:
	        	                tVVarios.setText("Domótica\n" + "Escuchando Domótica");
	        	                break;
	                        case 2:
	        	                tVVarios.setText("Domótica\n" + "Conectándo domótica edificio");
	        	                EstadoBT=0;
	        	                Utilidades.EntroBT=0;
	                            break;
	                        case 3:
	                            tVVarios.setText("Domótica\n" + "Domótica activa");
	                            EstadoBT=2;
	                            Utilidades.EntroBT=1;
	                            AbreCierraPuerta();
	                            break;
	                        case 4:
	        	                EstadoBT=0;
	        	                Utilidades.EntroBT=0;
	        	                mBTService.stop();
	        	                break;
	        	            }
	        	            break;
	                case BT_MESSAGE_READ:
		            	byte[] BufferIn = (byte[]) msg.obj;
		                String Mensaje;
		                       Mensaje = Utilidades.readMessage;
		                       LeaDataBT = false;
	                    break;
	                case BT_MESSAGE_WRITE:
	                    byte[] writeBuf = (byte[]) msg.obj;
	                    // construct a string from the buffer
	                    String writeMessage = new String(writeBuf);
	                    break;
	                case BT_MESSAGE_DEVICE_NAME:
	                    // save the connected device's name
	                    mConnectedDeviceName = msg.getData().getString(BT_DEVICE_NAME);
	            	    break;
	                case BT_MESSAGE_TOAST:
	                	
	                	String MensajeBT = msg.getData().getString(BT_TOAST);
	        	        tVVarios.setText("Domótica\n" + MensajeBT);
	        	        Utilidades.EstadosD[Utilidades.IndiceD]=0;
				        BtnDomotica.setImageResource(R.drawable.prende);
				        CargaDomotica(0);
	                    break;
	            }
	        }
	    };
	    
	    public boolean isBluetoothEnabled() {
	        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        boolean Result;
	        
	        if (mBluetoothAdapter == null)
	            // Device does not support Bluetooth
	        	Result = false;
	        else if (!mBluetoothAdapter.isEnabled()) 
	        	// Device does not have Bluetooth Adapter enabled
	            Result = false;
	            else 
	            	Result = true;
	        
	        return Result;
	    } 
	    
		// The Handler that gets information back from the Radar
	    private final Handler HandlerRadar = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case RADAR_MESSAGE_WRITE:
	                	byte[] writeBuf = (byte[]) msg.obj;
	                    // construct a string from the buffer
	                    String writeMessage = new String(writeBuf);
	                    break;
	                case RADAR_MESSAGE_READ:
	                	String Mensaje = (String) msg.obj;
	                    break;
	            }
	        }
	    };
	    

	
	    class CheckRunningActivity extends Thread {
		    final Handler handler = new Handler(); 
		    Timer t = new Timer();
		    Context context = null;
		    TimerTask mTimerTask;
		    String NombreT,Paquete,Clase,CelularT;
	
		 public CheckRunningActivity(Context con) {
		        context = con;        
		        mTimerTask = new TimerTask() {
		            @Override
		            public void run() {
		                handler.post(new Runnable() {
		                         public void run() {
		                             VigilaEventosExternos();
		                          }});}};
		
		        t.schedule(mTimerTask, TIniCRA, TIniCRA); // inicia a los TIniCRA mseg y vigila cada TIniCRA mseg
		        
		    }
		 	public void VigilaEventosExternos() {
		 		int Version = Build.VERSION.SDK_INT;
		    }
	 }

}
