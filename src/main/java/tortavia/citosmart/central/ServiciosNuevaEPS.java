/*
 * Activity for a service-request form: the user types or scans an identity number and name, picks
 * up to three services in spinners, photographs supporting documents, draws a signature, and
 * submits. Text watchers keep the string fields in step with the edit boxes, spinner listeners
 * fill the static Solicitud1..3, and onActivityResult routes camera, signature, barcode and
 * messaging results by request code using fields set just before each launch. On submit
 * GuardaDatosDNEPS validates, writes a text file into Utilidades.PathMultimedia, and EnviaArchivos
 * uploads every file in that folder over FTP, deleting each one sent. The four image views share
 * one Matrix for drag, pinch-zoom and double-tap shift, and further helpers place phone calls,
 * open a messaging app, parse identity barcodes from the clipboard and format dates.
 */
package tortavia.citosmart.central;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ServiciosNuevaEPS extends Activity implements OnTouchListener {
    private WindowManager mWindowManager;

    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them to decide
     * which fields the returned data updates.
     */
    private static final int CAMERA_IMAGE_CAPTURE = 1;
    private static final int PIZARRA_ID           = 2;
    private static final int LECTOR_CODIGO_BARRAS = 3;
    public  static final int FORMULARIO           = 50;
    public  static final int SOLICITA_WHATSAPP    = 8;

    static CheckRunningActivity VigilaMensajes;

    /**
     * Output URI of the most recent camera request; tomaFoto sets it to a file inside
     * PathMultimedia.
     */
    Uri FotoT;
    Context Contexto;
    File DirectorioFotos,sdcard;
    /**
     * Last generated file name: tomaFoto and muestraPizarra set it, and a successful camera result
     * then overwrites it with the slot name such as "Documento1".
     */
    String NombreArchivo = "",Apto="",NombreApto;

    EditText CedulaNEPS,NombreNEPS,TelefonoNEPS,CorreoNEPS,ObservacionesNEPS;
    TextView TextVMensajesNEPS;
    ImageView                      ImgAyuda,ImgLlamada;
    ImageView                      ImgDocumento1,ImgDocumento2,ImgDocumento3;
    ImageView                      ImgFirma,LogoNEPS, ImgVCancelarS, ImgVEnviarS;
    ImageButton                    ImgBtnCedula, ImgBtnDocumento1, ImgBtnDocumento2, ImgBtnDocumento3,ImgBtnFirma;
    Spinner                        SpnServicio1, SpnServicio2, SpnServicio3;
    RadioGroup                      RadioGD1, RadioGD2;
    LinearLayout                   LLServicioDos, LLOtroSDos, LLServicioTres, LLOtroSTres;
    FrameLayout                    FLServicioDosI, FLServicioTresI;

    /**
     * Each flag turns true only when that slot's photo returns RESULT_OK; GuardaDatosDNEPS checks
     * them and BorraCampos resets them.
     */
    boolean Doc1Activo   = false, Doc2Activo  = false, Doc3Activo       = false;
    boolean FinExterno   = false,Historico = false;

    /**
     * FotoActual names the slot waiting for a camera result ("Documento1" to "Documento3");
     * Foto1..Foto3 keep the file name generated for each slot and are written into the request
     * message.
     */
    String  FotoActual   = "", Foto1          = "", Foto2               = "",   Foto3          = "";
    /**
     * String copies of the form fields, kept current by the text watchers; Ayuda selects which
     * help clip ImgAyuda plays and is changed by touches and button clicks.
     */
    String  Cedula       = "", Nombre         = "", Telefono            = "",   Correo         = "",
            Observaciones= "", CelUsuario     = "", Formulario          = "",   Ayuda = "Cedula";


    Intent Llamada = null;
    public Vibrator Vibrador;

    // These matrices will be used to move and zoom image
    Matrix matrix           = new Matrix();
    /**
     * matrix is one instance shared by all four touch-enabled views, so a pan or zoom made on one
     * carries over when another is touched; savedMatrix is the snapshot taken when a gesture
     * starts.
     */
    Matrix savedMatrix      = new Matrix();
    // The 3 states (events) which the user is trying to perform
    static final int NONE   = 0;
    static final int DRAG   = 1;
    static final int ZOOM   = 2;
    /**
     * Starts as NONE; ACTION_DOWN sets DRAG, a second finger far enough away sets ZOOM, and
     * lifting that finger returns to NONE.
     */
    int mode                = NONE;
    // these PointF objects are used to record the point(s) the user is touching
    PointF start            = new PointF();
    PointF mid              = new PointF();
    /**
     * Finger spacing measured at the second-finger down; each zoom move divides the new spacing by
     * this value to get the scale factor.
     */
    float oldDist           = 1f;

    private static final String TAG = "Touch";
    private float maxZoom,minZoom;

    /**
     * Intrinsic size of ImgDocumento1's drawable, read in init and used as the image size while
     * dragging any of the views.
     */
    private float width, height;
    private float[] matrixValues  = new float[9];

    private RectF viewRect;

    boolean CambioDireccion;
    /**
     * DistX and DistXT track horizontal drag distance across gestures; onTouch updates them but
     * they do not feed the image matrix.
     */
    float   DistX,DistXT=0,DistY;

    /**
     * Event time of the previous ACTION_DOWN and the gap to the current one, both in milliseconds,
     * used to spot a double tap.
     */
    long TEventoIni =0,TEventoFin;
    int  DirHorizontal,DirVertical;
    /**
     * Static, so the chosen services stay set across instances of this activity until BorraCampos
     * clears them.
     */
    static String Solicitud1="",Solicitud2="",Solicitud3="";
    int OrigenCB = 0;
    /**
     * Delay and period in milliseconds of CheckRunningActivity's timer.
     */
    int TIniCRA = 100;

    Intent                         IntentWhatsApp;

    static ActivityManager activityManager = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent Evento){
        // Back does not reach super here and the method returns false, so the base class's
        // key-down handling for back is skipped; only FinExterno records the press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	FinExterno        = true;
            return false;
        } else return super.onKeyDown(keyCode, Evento);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be looked up before llenaListaSolicitudes and subeControles, which attach
        // adapters and listeners to them.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setContentView(R.layout.servicio_nuevaeps);
       
        Contexto           = getApplicationContext();
        // MiFtp is static, so each new instance replaces the client that enviaArchivo uses.
        MiFtp              = new FtpN();
        Vibrador           = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        TextVMensajesNEPS  = (TextView)findViewById(R.id.TextVMensajesNEPS);
        CedulaNEPS         = (EditText)findViewById(R.id.EdtCedulaNEPS);
        NombreNEPS         = (EditText)findViewById(R.id.EdtTexNombreNEPS);
        TelefonoNEPS       = (EditText)findViewById(R.id.EdtTextTelefonoNEPS);
        CorreoNEPS         = (EditText)findViewById(R.id.EdtTextCorreoNEPS);
        ObservacionesNEPS  = (EditText)findViewById(R.id.EdtTextObservacionesNEPS);

        ImgAyuda           = (ImageView)findViewById(R.id.imgVAyudaNEPS);
        ImgLlamada         = (ImageView)findViewById(R.id.imgVLlamadaNEPS);
        
        SpnServicio1       = (Spinner)findViewById(R.id.SpnServicio1);
        SpnServicio2       = (Spinner)findViewById(R.id.SpnServicio2);
        SpnServicio3       = (Spinner)findViewById(R.id.SpnServicio3);
        
        LogoNEPS           = (ImageView)findViewById(R.id.imgVLogoNEPS);
        ImgBtnCedula       = (ImageButton)findViewById(R.id.imgBtnCedulaNEPS);

        ImgBtnDocumento1   = (ImageButton)findViewById(R.id.ImgBtnDoc1);
        ImgBtnDocumento2   = (ImageButton)findViewById(R.id.ImgBtnDoc2);
        ImgBtnDocumento3   = (ImageButton)findViewById(R.id.ImgBtnDoc3);
        ImgBtnFirma        = (ImageButton)findViewById(R.id.ImgBtnFirmaNEPS);

        // The photo buttons stay hidden until a spinner picks "Autorizaciones"; BorraCampos hides
        // them again.
        ImgBtnDocumento1.setVisibility(View.GONE);
        ImgBtnDocumento2.setVisibility(View.GONE);
        ImgBtnDocumento3.setVisibility(View.GONE);

        ImgDocumento1      = (ImageView)findViewById(R.id.ImgVDocumento1);
        ImgDocumento1.setOnTouchListener(this);
        ImgDocumento2      = (ImageView)findViewById(R.id.ImgVDocumento2);
        ImgDocumento2.setOnTouchListener(this);
        ImgDocumento3      = (ImageView)findViewById(R.id.ImgVDocumento3);
        ImgDocumento3.setOnTouchListener(this);

        ImgFirma           = (ImageView)findViewById(R.id.ImgVFirmaNEPS);
        ImgFirma.setOnTouchListener(this);
        
        ImgVCancelarS      = (ImageView)findViewById(R.id.ImgVCancelaSNEPS);
        ImgVEnviarS        = (ImageView)findViewById(R.id.ImgVEnviaSNEPS);
        RadioGD1           = (RadioGroup)findViewById(R.id.RadioGD1);
        RadioGD2           = (RadioGroup)findViewById(R.id.RadioGD2);

        LLOtroSDos         = (LinearLayout)findViewById(R.id.LLOtroSDos);
        LLServicioDos      = (LinearLayout)findViewById(R.id.LLServicioDos);
        FLServicioDosI     = (FrameLayout)findViewById(R.id.FLServicioDosI);

        LLOtroSTres        = (LinearLayout)findViewById(R.id.LLOtroSTres);
        LLServicioTres     = (LinearLayout)findViewById(R.id.LLServicioTres);
        FLServicioTresI    = (FrameLayout)findViewById(R.id.FLServicioTresI);

        // The rows for services two and three start hidden; the RadioGD1 and RadioGD2 listeners
        // reveal them.
        LLServicioDos.setVisibility(View.GONE);
        FLServicioDosI.setVisibility(View.GONE);
        LLOtroSTres.setVisibility(View.GONE);
        LLServicioTres.setVisibility(View.GONE);
        FLServicioTresI.setVisibility(View.GONE);

        // Shared flags in Utilidades are reset on every create; onDestroy and onStop clear
        // IniMunita again.
        Utilidades.IniMunita     = true;
        Utilidades.EnLlamadaWP   = false;
        Utilidades.TipoLlamada   = "";
        Utilidades.LlamadaEntrante = false;
        llenaListaSolicitudes();

        activityManager          = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Fills Utilidades.TelAptos and Utilidades.Apartamentos, the parallel arrays that the logo
        // and call buttons search for a destination number.
        CargaUsuarios();
        subeControles();
        
    }

    private void subeControles() {

        // The message line shows Utilidades.IMEI while idle; GuardaDatosDNEPS replaces it with a
        // progress text and puts it back after a successful send.
        TextVMensajesNEPS.setText(Utilidades.IMEI);

        CedulaNEPS.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each field's touch listener only records which help clip belongs to the field, and
        // returns false so the edit box still handles the touch itself.
        CedulaNEPS.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View Vista, MotionEvent Evento) {
                Ayuda = "Cedula";
                return false;
            }
        });
        
        CedulaNEPS.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Caps the cédula at 15 characters: setText re-enters this watcher, so pasting 18
            // characters trims one per pass, 18 to 17 to 16 to 15, and every pass copies the box
            // into Cedula.
            String Valor  = CedulaNEPS.getText().toString();
            int TamTexto  = Valor.length();
            
            if (TamTexto > 15) CedulaNEPS.setText(CedulaNEPS.getText().toString().substring(0,TamTexto-1)); 
            Cedula = CedulaNEPS.getText().toString();
             
            }
        });

        NombreNEPS.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View Vista, MotionEvent Evento) {
                Ayuda = "Nombre";
                return false;
            }
        });
        
        NombreNEPS.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Same trimming scheme as the cédula, with a cap of 40 characters for the name.
            String Valor  = NombreNEPS.getText().toString();
            int TamTexto  = Valor.length();
            
            if (TamTexto > 40) NombreNEPS.setText(NombreNEPS.getText().toString().substring(0,TamTexto-1)); 
            Nombre = NombreNEPS.getText().toString();
             
            }
        });

        TelefonoNEPS.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View Vista, MotionEvent Evento) {
                Ayuda = "Telefono";
                return false;
            }
        });

        TelefonoNEPS.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Typing in the phone box also selects the phone help clip, not only touching it.
                Ayuda = "Telefono";
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same trimming scheme with a cap of 13 characters for the phone number.
                String Valor    = TelefonoNEPS.getText().toString();
                int TamTexto    = Valor.length();
                
                if (TamTexto > 13) TelefonoNEPS.setText(TelefonoNEPS.getText().toString().substring(0,TamTexto-1)); 
                Telefono = TelefonoNEPS.getText().toString();
            }
        });

        CorreoNEPS.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View Vista, MotionEvent Evento) {
                Ayuda = "Correo";
                return false;
            }
        });

        CorreoNEPS.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Cap of 40 characters; this watcher is also how the "SinCorreo" placeholder that
            // GuardaDatosDNEPS writes into the box reaches Correo.
            String Valor  = CorreoNEPS.getText().toString();
            int TamTexto  = Valor.length();
            
            if (TamTexto > 40)CorreoNEPS.setText(CorreoNEPS.getText().toString().substring(0, TamTexto - 1)); 
            Correo        = CorreoNEPS.getText().toString();
             
            }
        });

        // The observations box chooses its help key on click rather than on touch, and ImgAyuda
        // has no clip for that key.
        ObservacionesNEPS.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                Ayuda = "Observaciones";
            }
        });

        ObservacionesNEPS.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Cap of 40 characters; this watcher also carries the "SinObservaciones" placeholder
            // into Observaciones.
            String Valor  = ObservacionesNEPS.getText().toString();
            int TamTexto  = Valor.length();
            
            if (TamTexto > 40) ObservacionesNEPS.setText(ObservacionesNEPS.getText().toString().substring(0,TamTexto-1)); 
            Observaciones = ObservacionesNEPS.getText().toString();
             
            }
        });
        
        // Plays the signature clip, then opens the drawing activity; the drawn file comes back
        // under PIZARRA_ID.
        ImgBtnFirma.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View Vista) {
                Ayuda = "Firma";
                Utilidades.playAudio("firma.mpeg", "Interno");
                muestraPizarra();
            }
            
        });
        
        RadioGD1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup radioGroup, int IdBoton) {
                
                // indexOfChild gives the button's position among the group's children, so which
                // choice opens the second row depends on the order in the layout.
                View radioButton = radioGroup.findViewById(IdBoton);
                int Index        = radioGroup.indexOfChild(radioButton);
                Ayuda            = "RadioG1";
                
                // A cleared group gives index -1 and hides like any other non-first choice. The
                // first option also reveals LLOtroSTres, the row offering a third service.
                if (Index == 0) {
                    LLServicioDos.setVisibility(View.VISIBLE);
                    FLServicioDosI.setVisibility(View.VISIBLE);
                    LLOtroSTres.setVisibility(View.VISIBLE);
                } else {
                    LLServicioDos.setVisibility(View.GONE);
                    FLServicioDosI.setVisibility(View.GONE);
                    LLOtroSTres.setVisibility(View.GONE);
                }
            }   
        });
        
        RadioGD2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup radioGroup, int IdBoton) {
                // Same index test as RadioGD1, here controlling the third service row.
                View radioButton = radioGroup.findViewById(IdBoton);
                int Index        = radioGroup.indexOfChild(radioButton);
                Ayuda            = "RadioG2";
                
                // Other choices hide service 3's section but leave LLOtroSTres as RadioGD1 set it.
                if (Index == 0) {
                    LLOtroSTres.setVisibility(View.VISIBLE);
                    FLServicioTresI.setVisibility(View.VISIBLE);
                    LLServicioTres.setVisibility(View.VISIBLE);
                } else {
                    LLServicioTres.setVisibility(View.GONE);
                    FLServicioTresI.setVisibility(View.GONE);
                }
            }   
        });

        // Scanning runs through an external app; LeeCodBarras starts it and the text is read back
        // from the clipboard.
        ImgBtnCedula.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                Ayuda = "LeeCedula";
                Utilidades.playAudio("lee_cedula.mpeg", "Interno");
                LeeCodBarras();
            }
        });

        // Each photo button needs a cédula in the box first; tomaFoto does nothing when it is
        // empty.
        ImgBtnDocumento1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                String NombreDoc = "Documento1"; 

                Ayuda = "Documento1";
                tomaFoto(NombreDoc);
            }
        });
    
        ImgBtnDocumento2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                String NombreDoc = "Documento2"; 

                Ayuda = "Documento2";
                tomaFoto(NombreDoc);
            }
        });
    
        ImgBtnDocumento3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                String NombreDoc = "Documento3"; 
                
                Ayuda = "Documento3";
                tomaFoto(NombreDoc);
            }
        });
    
        // Cancel wipes the form but still uploads, and on success deletes, any files already
        // waiting in PathMultimedia.
        ImgVCancelarS.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View Vista) {

                BorraCampos();
                EnviaArchivos();
                showToast("No se envió Solicitud");
            }
        });
    
        ImgVEnviarS.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                GuardaDatosDNEPS();
            }
        });

        // Only the five field keys have clips; other values of Ayuda, such as "Firma", "RadioG1"
        // or "Documento1", produce no sound.
        ImgAyuda.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {
                
                if (Ayuda.equals("Cedula")){
                    Utilidades.playAudio("cedula.mpeg", "Interno");
                } else if (Ayuda.equals("LeeCedula")){
                    Utilidades.playAudio("lee_cedula.mpeg", "Interno");
                } else if (Ayuda.equals("Nombre")){
                    Utilidades.playAudio("nombre.mpeg", "Interno");
                } else if (Ayuda.equals("Telefono")){
                    Utilidades.playAudio("telefono.mpeg", "Interno");
                } else if (Ayuda.equals("Correo")){
                    Utilidades.playAudio("correo.mpeg", "Interno");
                }
            }
        });

            // The logo and the call icon pick a destination the same way: the first index whose
            // Apartamentos entry has the fixed tower code, with the number taken from the same
            // index of TelAptos.
            LogoNEPS.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View Vista) {

                    Vibrador.vibrate(85);
                    String CelDestino = "";
                    boolean Autorizado = false;
                    String Torre;
                    String Apartamento;
                    String Todo = "";

                    for (int i = 0; i < Utilidades.TelAptos.length; i++) {
                        CelDestino = Utilidades.TelAptos[i];
                        Todo = Utilidades.Apartamentos[i];
                            // Entries are split on "|": the first field is skipped, the second is
                            // the apartment and the third the tower, so an entry needs three
                            // separators for the tower to be read.
                            Todo = Todo.substring(Todo.indexOf("|") + 1);
                            Apartamento = Todo.substring(0, Todo.indexOf("|"));
                            Todo = Todo.substring(Todo.indexOf("|") + 1);
                            Torre = Todo.substring(0, Todo.indexOf("|"));
                            if (Torre.equals("AAA111")) {
                                Autorizado = true;
                                break;
                            }
                    }

                    // With no matching entry Autorizado stays false and nothing is dialed.
                    if (Autorizado) {
                        // The logo starts a video call through the messaging app, while the call
                        // icon below places an ordinary phone call.
                        CitoSmart.LlamadaSaliente = true;
                        MarcaVideoLlamada(CelDestino);
                    }
                }
            });

        ImgLlamada.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View Vista) {

                Vibrador.vibrate(85);
                String CelDestino = "";
                boolean Autorizado = false;
                String Torre;
                String Apartamento;
                String Todo = "";

                for (int i = 0; i < Utilidades.TelAptos.length; i++) {
                    CelDestino = Utilidades.TelAptos[i];
                    Todo = Utilidades.Apartamentos[i];
                    Todo = Todo.substring(Todo.indexOf("|") + 1);
                    Apartamento = Todo.substring(0, Todo.indexOf("|"));
                    Todo = Todo.substring(Todo.indexOf("|") + 1);
                    Torre = Todo.substring(0, Todo.indexOf("|"));
                    if (Torre.equals("AAA111")) {
                        Autorizado = true;
                        break;
                    }
                }

                if (Autorizado) {
                    // Marcar labels this call with "Asesor" in place of an apartment.
                    Marcar(CelDestino, "Asesor");
                }
            }
        });
    }
    
    /**
     * Validates the form, writes a request file and uploads the folder, returning the text
     * written, or an empty string when validation fails so nothing was saved.
     */
    public String GuardaDatosDNEPS() {
        String NombreArchivoT = "";

        String Mensaje = "";
        boolean Autorizado = true;
        
        TextVMensajesNEPS.setText("Enviando solicitud...");
        showToast("Enviando solicitud...");
        // The values are read again from the boxes rather than taken from the watcher copies.
        Cedula        = CedulaNEPS.getText().toString();
        Nombre        = NombreNEPS.getText().toString();
        Telefono      = TelefonoNEPS.getText().toString();
        Correo        = CorreoNEPS.getText().toString();
        Observaciones = ObservacionesNEPS.getText().toString();
        
        // Setting the placeholder fires the Correo watcher, which copies "SinCorreo" into Correo
        // before the message below is built.
        if (Correo.isEmpty()) {
            CorreoNEPS.setText("SinCorreo");
        }
        
        if (Observaciones.isEmpty()) {
            ObservacionesNEPS.setText("SinObservaciones");
        }
        
        // Solicitud1..3 hold the last non-placeholder text picked in each spinner. Choosing
        // position 0 again does not clear them; BorraCampos does.
        if (!Cedula.isEmpty() && !Nombre.isEmpty() && !Telefono.isEmpty() && !Solicitud1.isEmpty()) {
            // Blocks any request that includes "Autorizaciones" when the first photo is missing or
            // a third photo exists without a second, since the test reduces to !Doc1Activo ||
            // (Doc3Activo && !Doc2Activo); for example photos 1 and 3 without photo 2 are refused.
            if ((Solicitud1.equals("Autorizaciones") || Solicitud2.equals("Autorizaciones") || Solicitud3.equals("Autorizaciones")) && 
                (!Doc1Activo || (Doc2Activo && !Doc1Activo) || (Doc3Activo && (!Doc1Activo || !Doc2Activo)))){
                Autorizado = false;
                showToast("Debe tomar foto al documento");
            }
            
            // A photo taken in a row requires a service chosen for that row.
            if (Doc1Activo && Solicitud1.isEmpty()){
                Autorizado = false;
                showToast("Debe elegir solicitud");
            }

            if (Doc2Activo && Solicitud2.isEmpty()){
                Autorizado = false;
                showToast("Debe elegir solicitud");
            }

            if (Doc3Activo && Solicitud3.isEmpty()){
                Autorizado = false;
                showToast("Debe elegir solicitud");
            }
            
        } else {
            Autorizado = false;
            showToast("Debe llenar mínimo los campos: Cédula, Nombre, Teléfono y elegir Solicitud");
        }

        // Several toasts can stack: each failed check shows its own, and the final else adds one
        // more.
        if (Autorizado) {
            String Fecha = Utilidades.getFechaHora("yyyy/mm/dd", "SoloFecha", "");
            String Hora  = Utilidades.getFechaHora("yyyy/mm/dd", "SoloHora", "");
            
            // The separator argument is empty, so the ddmmyyyy date runs straight into the hhmmss
            // time; a send at 3:07:09 PM ends the name with the date digits then 150709.
            NombreArchivoT = "Servicio_" + Utilidades.IMEI + "_" + Cedula + "_" + getFechaHora("ddmmyyyy", "FechaYHora","") + ".txt";

            Mensaje        = "Asesor: " + Utilidades.IMEI + "\n";
            Mensaje        = Mensaje + "Fecha: "    + Fecha + "\n";
            Mensaje        = Mensaje + "Hora: "     + Hora + "\n";
            Mensaje        = Mensaje + "Cedula: " + Cedula + "\n";
            Mensaje        = Mensaje + "Nombre: "   + Nombre + "\n";
            Mensaje        = Mensaje + "Telefono: " + Telefono + "\n";
            Mensaje        = Mensaje + "Correo: "   + Correo + "\n";
            // A Solicitud line is written for each spinner not on its placeholder, using the
            // static value that spinner last stored.
            if (!SpnServicio1.getSelectedItem().equals("Elija Servicio")) Mensaje = Mensaje + "Solicitud: " + Solicitud1 + "\n";
            if (Doc1Activo)                              Mensaje = Mensaje + "Documento1: " + Foto1 + "\n";
            if (!SpnServicio2.getSelectedItem().equals("Elija Servicio")) Mensaje = Mensaje + "Solicitud: " + Solicitud2 + "\n";
            if (Doc2Activo)                              Mensaje = Mensaje + "Documento2: " + Foto2 + "\n";
            if (!SpnServicio3.getSelectedItem().equals("Elija Servicio")) Mensaje = Mensaje + "Solicitud: " + Solicitud3 + "\n";
            if (Doc3Activo)                              Mensaje = Mensaje + "Documento3: " + Foto3 + "\n";
            Mensaje        = Mensaje + "Observaciones: " + Observaciones;

            // Saved inside PathMultimedia so EnviaArchivos uploads it together with any photos
            // stored there.
            GuardaArchivo(NombreArchivoT, Mensaje, true);
            showToast("Solicitud guardada");

            // Runs on the UI thread from the send button and uploads every file in the folder, not
            // only the one just written.
            EnviaArchivos();

            // Cleared only after the upload; a failed upload leaves the file in the folder, where
            // a later send or cancel tries it again.
            BorraCampos();
            showToast("Solicitud enviada");
            TextVMensajesNEPS.setText(Utilidades.IMEI);
            
        } else showToast("Debe llenar los campos: Cédula, Nombre y Teléfono");

            return Mensaje;
    }
    
    /**
     * Overwrites ArchivoUsuario inside Utilidades.PathMultimedia with Mensaje; an IOException is
     * only printed, so the caller gets no sign of failure.
     */
    public void GuardaArchivo(String ArchivoUsuario, String Mensaje, boolean BorraFile) {

        FileWriter      FileUsuario;
        File            FileDesafio;

        FileDesafio   = new File(Utilidades.PathMultimedia,ArchivoUsuario);
        try {
            FileUsuario   = new FileWriter(FileDesafio);
            FileUsuario.write(Mensaje);
            FileUsuario.flush();
            FileUsuario.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hands every entry of PathMultimedia to enviaArchivo with deletion on; a file that fails
     * stays on disk and is tried again on the next call.
     */
    public void EnviaArchivos() {
        String Archivo  = "";
        
        File DirectorioD = new File(Utilidades.PathMultimedia);
        File[] filesD    = DirectorioD.listFiles();

        for (int i = 0; i < filesD.length; i++) {

            Archivo     = filesD[i].getName();
            enviaArchivo(Archivo, true);
        }
    }
    
    /**
     * Sends one file through MiFtp.connect on port 21 and counts a true return as success;
     * deletion happens only when both the send worked and BorraFile is true.
     */
    public void enviaArchivo(String ArchivoTransaccion, boolean BorraFile) {

        String PathFotosTemp;
        boolean EnvioSatisfactorio = false;

        try {
            if( MiFtp.connect(Utilidades.ServidorFTP, Utilidades.UsuarioFTPN, Utilidades.ClaveFTPN, 21, 
                ArchivoTransaccion,"","","",1) ) {
               EnvioSatisfactorio = true;
            } else {
                EnvioSatisfactorio = false;
                TextVMensajesNEPS.setText("No hay conexión, revise datos");
            }

            if (EnvioSatisfactorio && BorraFile) {
                // The path is joined by plain concatenation, so it names the uploaded file only
                // when PathMultimedia ends with a separator.
                PathFotosTemp = Utilidades.PathMultimedia + ArchivoTransaccion;
                File file = new File(PathFotosTemp);
                file.delete();
            }
        } catch (RuntimeException e1) {
            // Only RuntimeExceptions are caught; the message line then tells the user to check the
            // signal.
            TextVMensajesNEPS.setText("No hay comunicación, revise señal o datos");
        }
    }
    
    /**
     * Solicitud1..3 must be cleared here, because setSelection(0) lands on the placeholder branch
     * of the spinner listeners, which hides the photo buttons but leaves Solicitud untouched.
     */
    public void BorraCampos() {
        
        Cedula         = "";
        Nombre         = "";
        Telefono       = "";
        Correo         = "";
        Observaciones  = "";
        Solicitud1     = Solicitud2 = Solicitud3 = "";
        // Each setText fires that box's watcher, which sets the matching string field to empty
        // again.
        CedulaNEPS.setText(""); 
        NombreNEPS.setText(""); 
        TelefonoNEPS.setText("");
        CorreoNEPS.setText(""); 
        ObservacionesNEPS.setText("");
        Doc1Activo     = false;
        Doc2Activo     = false;
        Doc3Activo     = false;
        ImgDocumento1.setImageBitmap(null);
        ImgDocumento2.setImageBitmap(null);
        ImgDocumento3.setImageBitmap(null);
        ImgFirma.setImageBitmap(null);
        // Resetting the spinners greys their placeholders through the listeners; the radio groups
        // keep their checked buttons even though their rows are hidden below.
        SpnServicio1.setSelection(0);
        SpnServicio2.setSelection(0);
        SpnServicio3.setSelection(0);
        
        ImgBtnDocumento1.setVisibility(View.GONE);
        ImgBtnDocumento2.setVisibility(View.GONE);
        ImgBtnDocumento3.setVisibility(View.GONE);

        LLServicioDos.setVisibility(View.GONE);
        FLServicioDosI.setVisibility(View.GONE);
        LLOtroSTres.setVisibility(View.GONE);
        LLServicioTres.setVisibility(View.GONE);
        FLServicioTresI.setVisibility(View.GONE);
    }

    public void muestraPizarra() {
        
        Intent MiEditor = new Intent(this, Pizarra.class);
        String CedulaT = CedulaNEPS.getText().toString();
        // When the cédula is empty, NombreArchivo keeps its previous value and that is what goes
        // out under the "APARTAMENTO" extra.
        if (!CedulaT.isEmpty()) NombreArchivo = "Firma" + "_" + CedulaT + "_" + Utilidades.IMEI;
        
        MiEditor.putExtra("APARTAMENTO",NombreArchivo);
        startActivityForResult(MiEditor, PIZARRA_ID);
    
    }

    public void tomaFoto(String NombreDoc) {
        Intent    intent;
        
        String CedulaT = CedulaNEPS.getText().toString();
        if (!CedulaT.isEmpty()) {
            // Builds a name such as Documento1_<cédula>_<IMEI>_<date><time>.jpg and stores it in
            // the slot's Foto field, so the message and onActivityResult use the same name.
            NombreArchivo  = NombreDoc + "_" + CedulaT + "_" + Utilidades.IMEI + "_" + getFechaHora("ddmmyyyy", "FechaYHora","") + ".jpg";
            FotoActual = NombreDoc;
            
            if (NombreDoc.equals("Documento1")) Foto1 = NombreArchivo;
            else if (NombreDoc.equals("Documento2")) Foto2 = NombreArchivo;
            else if (NombreDoc.equals("Documento3")) Foto3 = NombreArchivo;
            
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is told to write straight into PathMultimedia by concatenated path;
            // onActivityResult decodes the file from that same path.
            FotoT = Uri.fromFile(new File(Utilidades.PathMultimedia + NombreArchivo));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FotoT);
            startActivityForResult(intent, CAMERA_IMAGE_CAPTURE);
        }
    }
    
    public void LlenaFormulario(String FormularioT) {

        String ArchivoPDF = FormularioT;
        try {
            // Opens a PDF from PathImagenes in whatever app handles application/pdf; when no app
            // does, ActivityNotFoundException becomes a toast.
            File PDFFile = new File(Utilidades.PathImagenes + "/" + ArchivoPDF);
            Uri uri      = Uri.fromFile(PDFFile);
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

        String NombreFoto = "";
        Bitmap resized, loadedImage;

        // Each branch depends on fields set just before its launch: FotoActual and Foto1..3 for
        // the camera, NombreArchivo for the signature, the clipboard for the scanner.
        switch (requestCode) { 
        case PIZARRA_ID:
            if (resultCode == Activity.RESULT_OK) {
                FotoActual = "";

                // The returned data string is treated by cargaFoto as a name relative to
                // PathMultimedia, with anything after a comma dropped.
                NombreFoto = Data.getData().toString();
                if (!NombreFoto.equals("")) {
                    cargaFoto(NombreFoto,"Firma");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showToast(this,"Firma no insertada");
            }         
            break;
        case CAMERA_IMAGE_CAPTURE:
            if (resultCode == RESULT_OK) {
                NombreFoto = "";

                // FotoActual, set by tomaFoto, decides which slot the photo belongs to; an empty
                // value leaves NombreFoto empty and nothing is loaded.
                if (FotoActual.equals("Documento1")){
                    Doc1Activo = true;
                    NombreFoto = Foto1;
                }

                if (FotoActual.equals("Documento2")){
                    Doc2Activo = true;
                    NombreFoto = Foto2;
                }
                
                if (FotoActual.equals("Documento3")){
                    Doc3Activo = true;
                    NombreFoto = Foto3;
                }

                if (!NombreFoto.equals("")) {
                    // From here NombreArchivo holds the slot name, not the file name.
                    NombreArchivo = FotoActual;

                    loadedImage = BitmapFactory.decodeFile(Utilidades.PathMultimedia + NombreFoto);          
                    
                    if (loadedImage != null) {
                        try{
                            int AnchoImg = loadedImage.getWidth();
                            int AltoImg  = loadedImage.getHeight();

                            // On a screen at least 1848 high and exactly 1200 wide the photo is
                            // turned 90 degrees before it is saved and shown, and the size is read
                            // again afterwards.
                            if (Utilidades.AltoTelefono >= 1848 && Utilidades.AnchoTelefono == 1200) {
                                loadedImage = createRotatedBitmap(loadedImage,90);
                                AnchoImg = loadedImage.getWidth();
                                AltoImg  = loadedImage.getHeight();
                            }

                            // Scaling to the bitmap's own width and height gives a copy of the
                            // same size.
                            resized = Bitmap.createScaledBitmap(loadedImage, AnchoImg, AltoImg, false);
                            // Overwrites the camera's file with a quality-70 JPEG of the possibly
                            // rotated bitmap, so the upload sends this version.
                            comprimeArchivo(resized,NombreFoto);
                            
                            if (FotoActual.equals("Documento1")) {
                                ImgDocumento1.setImageBitmap(resized);
                                ImgDocumento1.bringToFront();
                            }

                            if (FotoActual.equals("Documento2")) {
                                ImgDocumento2.setImageBitmap(resized);
                                ImgDocumento2.bringToFront();
                            }
                            
                            if (FotoActual.equals("Documento3")) {
                                ImgDocumento3.setImageBitmap(resized);
                                ImgDocumento3.bringToFront();
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Cleared so a later camera result without a new tomaFoto call cannot reuse the
                // slot.
                FotoActual = "";
            } else {
                FotoActual = "";
                Toast.makeText(getApplicationContext(),"Foto cancelada",Toast.LENGTH_LONG).show();
            }
            break;
        case LECTOR_CODIGO_BARRAS:

            // On cancel the text comes from the clipboard; lanzaApp starts the scanner with
            // FLAG_ACTIVITY_NEW_TASK, and for such launches the platform reports RESULT_CANCELED
            // as soon as the activity starts.
            if (resultCode == RESULT_CANCELED) {

                String Identificacion  = "", NombreApellido  = "";

                boolean YaCedula = false;
                int i,j,k;
                int NumNombres=0;
                char Contenido[];
                char Nombre[] = new char[80];
                char Cedula[] = new char[10];
                char NombreS[];
                int  Tamano = 0;

                String ResultCodBar = readFromClipboard();
                
                if (!ResultCodBar.isEmpty()) {
                    
                    // Text after the 8-character "PubDSK_1" marker is kept; without it everything
                    // before the first space is dropped and the rest trimmed.
                    if (ResultCodBar.indexOf("PubDSK_1") >= 0) {
                        ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
                    } else if (ResultCodBar.indexOf(" ") >= 0) {
                        ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
                    }
                
                    Contenido = ResultCodBar.toCharArray();
                    Tamano    = ResultCodBar.length();

                    // The first uppercase A–Z letter marks the start of the name; the ten
                    // characters before it, padded on the left with '0' when fewer exist, form the
                    // number with leading zeros removed, so "0001234567PEREZ GOMEZ JUAN" gives
                    // "1234567".
                    for (i = 0; i < Tamano; i++) {
                        if (YaCedula == false) {
                            if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                                for (j = 0; j < 10; j++) {    
                                    Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';
                                }
                            
                                Identificacion  = String.valueOf(Cedula); 
                                while(Identificacion.startsWith("0")) {
                                    Identificacion = Identificacion.substring(1);
                                }
                                YaCedula = true;
                            }
                        }

                        // Each run of uppercase letters is one name part: runs of three or more
                        // are appended with a trailing space, up to four parts, and a shorter run
                        // ends the scan, so the example gives "PEREZ GOMEZ JUAN ".
                        if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                            j = 0;
                        
                            // The inner loop leaves i on the character that ended the run, and the
                            // for loop's increment then steps past it, so one separator is skipped
                            // between parts.
                            while (i < Tamano && (Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                                Nombre[j] = Contenido[i];
                                i++;
                                j++;
                            } 
                        
                            Nombre[j] = '\0';
                            NombreS   = new char[j];

                            for (k = 0;k < j; k++) {
                                NombreS[k] = Nombre[k];
                            }

                            if (String.valueOf(NombreS).length() >= 3) { 
                                NombreApellido = NombreApellido + String.valueOf(NombreS) + " ";
                                NumNombres++;
                                if (NumNombres < 4) continue;
                            }
                            break;
                        }
                    }
                
                    // The boxes are filled only when an uppercase letter was found; their watchers
                    // then update Cedula and Nombre.
                    if (YaCedula == true) {
                        CedulaNEPS.setText(Identificacion);
                        NombreNEPS.setText(NombreApellido);
                    }
                }
                // Clearing Ayuda leaves the help button silent until a field is touched again.
                Ayuda = "";

            } else if (resultCode == Activity.RESULT_OK) {

                // Same parse as the cancel branch, but the text comes from the SCAN_RESULT extra
                // and is first copied to the clipboard.
                String Identificacion  = "", NombreApellido  = "";
                String ResultCodBar = ""; 
                boolean YaCedula = false;
                int i,j,k;
                int NumNombres=0;
                char Contenido[];
                char Nombre[] = new char[80];
                char Cedula[] = new char[10];
                char NombreS[];
                int  Tamano = 0;
                
                ResultCodBar = Data.getStringExtra("SCAN_RESULT");
                if (!ResultCodBar.isEmpty()) {
                    copyToClipboard(ResultCodBar);
                    if (ResultCodBar.indexOf("PubDSK_1") >= 0) {
                        ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
                    } else if (ResultCodBar.indexOf(" ") >= 0) {
                        ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
                    }

                    Contenido = ResultCodBar.toCharArray();
                    Tamano    = ResultCodBar.length();
                    for (i = 0; i < Tamano; i++) {
                        if (YaCedula == false) {
                            if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                                for (j = 0; j < 10; j++) {    
                                    Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';
                                }
                        
                                Identificacion  = String.valueOf(Cedula); 
                                while(Identificacion.startsWith("0")) {
                                    Identificacion = Identificacion.substring(1);
                                }
                                YaCedula = true;
                            }
                        }

                        if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                            j = 0;

                            while (i < Tamano && (Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                                Nombre[j] = Contenido[i];
                                i++;
                                j++;
                            } 

                            Nombre[j] = '\0';
                            NombreS   = new char[j];

                            for (k = 0;k < j; k++) {
                                NombreS[k] = Nombre[k];
                            }

                            if (String.valueOf(NombreS).length() >= 3) { 
                                NombreApellido = NombreApellido + String.valueOf(NombreS) + " ";
                                NumNombres++;
                                if (NumNombres < 4) continue;
                            }
                            break;
                        }
                    }
            
                    if (YaCedula == true) {
                        CedulaNEPS.setText(Identificacion);
                        NombreNEPS.setText(NombreApellido);
                    }
                }
                Ayuda = "";
            }
            break;
        case SOLICITA_WHATSAPP:
            // Both outcomes reset the shared messaging-call flags and pass the sent-documents path
            // and ".txt" to Utilidades.BorraArchivosWhatsApp.
            if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)) {
                Utilidades.EviandoDocumento = false;
                Utilidades.EnviandoWA = false;
                Utilidades.IniWhatsApp = false;
                Utilidades.CierreWA = false;
                Utilidades.Colgar = false;
                Utilidades.LlamadaWhatsAppEstablecida = false;
                Utilidades.UsuarioContesto = false;
                Utilidades.EventoMinuta = "";
                Utilidades.BorraArchivosWhatsApp("Android/media/com.whatsapp/WhatsApp/Media","WhatsApp Documents/Sent/", ".txt", 0L);

            }
            break;
        }
    }
    
    /**
     * Writes the bitmap as a quality-70 JPEG to the named file in PathMultimedia, replacing what
     * was there; the identity-matrix copy keeps the size, and errors are only printed.
     */
    public void comprimeArchivo(Bitmap loadedImage, String ArchivoJpg) {
        File Archivo = new File(Utilidades.PathMultimedia, ArchivoJpg);
        OutputStream os;

        try {
            Matrix matrix = new Matrix();
            Bitmap ImagenComprimida;

            int AnchoImg = loadedImage.getWidth();
            int AltoImg  = loadedImage.getHeight();

            ImagenComprimida = Bitmap.createBitmap(loadedImage, 0, 0, AnchoImg, AltoImg, matrix, true);
            os               = new FileOutputStream(Archivo);
            ImagenComprimida.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rotates about the origin through createBitmap, which fits the new bounds, so 90 degrees
     * turns a 4000 by 3000 bitmap into 3000 by 4000; a zero angle returns null instead of bm.
     */
    public Bitmap createRotatedBitmap(Bitmap bm, float degree) {

        Bitmap bitmap = null;
        
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(degree);

            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        
        return bitmap;
    }

    public void boxMessage(String Mensaje, String ParteNo) {

        // The dialog cannot be dismissed by back or an outside touch; "Si" finishes the activity
        // and "No" only closes the dialog, with ParteNo appended to the message text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Mensaje + ParteNo);
        builder.setCancelable(false);

        builder.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        regresaActividadAnterior();
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Every focus gain resets the gesture state; separately, a set Utilidades.LeyoCedula
        // triggers one clipboard parse into the form, after which the clipboard is emptied so the
        // same text is not parsed twice.
        if (hasFocus) init();
        if (Utilidades.LeyoCedula) {
            Utilidades.LeyoCedula = false;
            LecturaCedula();
            copyToClipboard("");
        }
    }

    private void init() {

        // Zoom is held between a quarter and four times the base scale.
        maxZoom  = 4;
        minZoom  = 1f / 4;
        
        TEventoIni = 0;
        TEventoFin = 0;
        DistX      = 0;
        DistY      = 0;
        DistXT     = 0;
        DirHorizontal = 0;
        DirVertical   = 0;
        CambioDireccion = false;

        // The size is read from ImgDocumento1 even when another view is dragged later.
        height     = ImgDocumento1.getDrawable().getIntrinsicHeight();
        width      = ImgDocumento1.getDrawable().getIntrinsicWidth();

        viewRect   = new RectF(0, 0, width, height);

    }   
    
    /**
     * Always returns true, so the touched views never pass events to other handlers; after every
     * event the shared matrix is applied to the view that received it.
     */
    @Override
    public boolean onTouch(View Vista, MotionEvent Evento) {
        
        float currentX, currentY, currentWidth, currentHeight;
        float currentScale, dx, dy, newX, newY, diffUp, diffDown, diffLeft, diffRight;
        float newDist;
        
        MotionEvent EventoTemp = Evento;
        ImageView ImgTemp = (ImageView) Vista;
        float CoordX = Evento.getX(), CoordY = Evento.getY();

        // Masking drops the pointer index bits so that second-finger events compare equal to
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (EventoTemp.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            start.set(CoordX, CoordY);
            Log.d(TAG, "mode=DRAG");
            mode = DRAG;
            
            // TEventoFin is the gap since the previous down; when TEventoIni is 0 the gap is the
            // whole event time, so that tap never counts as a double tap.
            TEventoFin = EventoTemp.getEventTime() - TEventoIni;
            TEventoIni = EventoTemp.getEventTime();
            
            // Double tap: shift the image
            if(TEventoFin > 0 && TEventoFin < 200) {
                 // Resetting TEventoIni stops a third quick tap from counting as another double
                 // tap.
                 TEventoIni = 0;
                 // Each double tap moves the image another 180 pixels right and down.
                 matrix.postTranslate(180f,180f);
            }
            break;
        case MotionEvent.ACTION_UP:
            // DistXT keeps the leftward distance for the next gesture only when the drag ended
            // still moving left without turning.
            if (DirHorizontal == -1 && CambioDireccion == false ) DistXT = DistX; 
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(EventoTemp);
            Log.d(TAG, "oldDist=" + oldDist);
            // Fingers closer than 10 pixels are ignored, which keeps a very small divisor out of
            // the zoom ratio.
            if (oldDist > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, EventoTemp);
                mode = ZOOM;
                Log.d(TAG, "mode=ZOOM");
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // Lifting either finger ends zoom; dragging resumes only after a new ACTION_DOWN.
            mode = NONE;
            Log.d(TAG, "mode=NONE");
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {

                // Restoring the snapshot on every move makes dx and dy the total offset since the
                // finger went down, not the step since the previous event.
                matrix.set(savedMatrix);
                matrix.getValues(matrixValues);
                
                currentY      = matrixValues[Matrix.MTRANS_Y];
                currentX      = matrixValues[Matrix.MTRANS_X];
                // Only MSCALE_X is read because zoom always scales both axes equally.
                currentScale  = matrixValues[Matrix.MSCALE_X];
                currentHeight = height * currentScale;
                currentWidth  = width * currentScale; 
                
                dx   = CoordX - start.x; 
                dy   = CoordY - start.y;

                newX = currentX + dx;
                newY = currentY + dy;
                RectF drawingRect  = new RectF(newX, newY, newX + currentWidth, newY + currentHeight);

                viewRect = drawingRect;
                
                diffUp    = Math.min(viewRect.bottom - drawingRect.bottom,viewRect.top   - drawingRect.top);
                diffDown  = Math.max(viewRect.bottom - drawingRect.bottom,viewRect.top   - drawingRect.top); 
                diffLeft  = Math.min(viewRect.left   - drawingRect.left,  viewRect.right - drawingRect.right);
                diffRight = Math.max(viewRect.left   - drawingRect.left,  viewRect.right - drawingRect.right);
                
                if (diffUp > 0) dy += diffUp;
                if (diffDown < 0) dy += diffDown;
                if (diffLeft > 0) dx += diffLeft;
                if (diffRight < 0) dx += diffRight;

                // DirHorizontal keeps the sign of the total horizontal offset, -1 for left and 1
                // for right or none, and CambioDireccion whether that sign flipped since the
                // previous move.
                if (dx < 0) {
                    if (DirHorizontal == 1){
                        CambioDireccion  = true;
                    } else CambioDireccion = false;
                    DirHorizontal = -1;
                } else {
                    if (DirHorizontal == -1) {
                        CambioDireccion  = true;
                    } else CambioDireccion = false;
                    DirHorizontal = 1;
                }
                
                // DistX combines the stored DistXT with the current offset; ACTION_UP copies it
                // back into DistXT.
                if (DirHorizontal == -1) {
                    if (CambioDireccion == false) {
                        DistX = DistXT - dx;
                    } else DistX = DistXT + dx;
                } 
                
                if (DirHorizontal == 1) {
                    if (CambioDireccion == false) {
                        DistX = DistXT - dx;
                    } else DistX = DistXT + dx;
                }
                matrix.postTranslate(dx, dy);
                
            } else if (mode == ZOOM) {
                newDist = spacing(EventoTemp);
                Log.d(TAG, "newDist=" + newDist);
                if (newDist > 10f) {
                    matrix.set(savedMatrix);

                    // Fingers that start 100 apart and spread to 300 give 3; at a current scale of
                    // 2 that would reach 6, above maxZoom 4, so scale becomes 2 and the result is
                    // exactly 4.
                    float scale = newDist / oldDist;
    
                    matrix.getValues(matrixValues);
                    currentScale = matrixValues[Matrix.MSCALE_X];
    
                    // Limit zoom
                    if (scale * currentScale > maxZoom)
                        scale = maxZoom / currentScale;
                    else if (scale * currentScale < minZoom) 
                        scale = minZoom / currentScale;
    
                    // Scaling about the midpoint saved at the second-finger down keeps that point
                    // fixed under the fingers.
                    matrix.postScale(scale, scale, mid.x, mid.y);

                }
            }
            break;
        }
        
        ImgTemp.setImageMatrix(matrix);
        return true; // indicate event was handled
    }
    
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Needs two pointers; it is only called on ACTION_POINTER_DOWN and during ZOOM, and
        // offsets of 30 and 40 give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
   
    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        // Also needs two pointers; the average of both positions is written into the given point.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void llenaListaSolicitudes() {

        // Position 0 is the placeholder that GuardaDatosDNEPS compares against by text; all three
        // spinners share this one adapter.
        String Asuntos[]             = { "Elija Servicio","Autorizaciones", "Trámites", "PQR" };
        ArrayAdapter<String> ad;

        ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Asuntos);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_item);
        SpnServicio1.setAdapter(ad);
        
        SpnServicio1.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> TipoAdapterView, View Vista,
                int Posicion, long IdItemSeleccionado) {

                // The placeholder position greys the text and hides the first photo button; any
                // other position stores its text in Solicitud1 and shows that button only for
                // "Autorizaciones".
                TextView temp = (TextView)Vista;

                if (Posicion == 0) {
                    ((TextView)Vista).setTextColor(getResources().getColor(R.color.GRISFONDO));
                    ImgBtnDocumento1.setVisibility(View.GONE);
                } else {
                    if (temp != null) {
                        Solicitud1 = temp.getText().toString();
                        if (Solicitud1.equals("Autorizaciones")) ImgBtnDocumento1.setVisibility(View.VISIBLE);
                        else ImgBtnDocumento1.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> Padre) {
            }       
        });
        
        SpnServicio2.setAdapter(ad);
        
        SpnServicio2.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> TipoAdapterView, View Vista,
                int Posicion, long IdItemSeleccionado) {

                // Same handling as the first spinner, for Solicitud2 and the second photo button.
                TextView temp = (TextView)Vista;

                if (Posicion == 0) {
                    ((TextView)Vista).setTextColor(getResources().getColor(R.color.GRISFONDO));
                    ImgBtnDocumento2.setVisibility(View.GONE);
                } else {
                    if (temp != null) {
                        Solicitud2 = temp.getText().toString();
                        if (Solicitud2.equals("Autorizaciones")) ImgBtnDocumento2.setVisibility(View.VISIBLE);
                        else ImgBtnDocumento2.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> Padre) {
            }       
        });
        
        SpnServicio3.setAdapter(ad);
                
        SpnServicio3.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> TipoAdapterView, View Vista,
                int Posicion, long IdItemSeleccionado) {

                // Same handling as the first spinner, for Solicitud3 and the third photo button.
                TextView temp = (TextView)Vista;

                if (Posicion == 0) {
                    ((TextView)Vista).setTextColor(getResources().getColor(R.color.GRISFONDO));
                    ImgBtnDocumento3.setVisibility(View.GONE);
                } else {
                    if (temp != null) {
                        Solicitud3 = temp.getText().toString();
                        if (Solicitud3.equals("Autorizaciones")) ImgBtnDocumento3.setVisibility(View.VISIBLE);
                        else ImgBtnDocumento3.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> Padre) {
            }       
        });
    }
    
    /**
     * Long toast tied to the given activity, usable from the static dialog helper below.
     */
    protected static void showToast(Activity Actividad, String Mensaje) {
        Toast.makeText(Actividad, Mensaje, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Builds date and time text from the current local calendar; Formato picks the layout and
     * Campo picks date, time or both joined by Separador.
     */
    public static String getFechaHora(String Formato, String Campo, String Separador) {

        String        FechaHoraActual = "", HoraActual = "", FechaActual = "";
        int           Hora, Minuto, Segundo, Dia, Mes, Anno, MSegundo;
        Calendar      CalendarioT;

        CalendarioT = Calendar.getInstance();

        Anno     = CalendarioT.get(Calendar.YEAR);
        Mes      = CalendarioT.get(Calendar.MONTH) + 1;
        Dia      = CalendarioT.get(Calendar.DAY_OF_MONTH);
        Hora     = CalendarioT.get(Calendar.HOUR);
        Minuto   = CalendarioT.get(Calendar.MINUTE);
        Segundo  = CalendarioT.get(Calendar.SECOND);
        MSegundo = CalendarioT.get(Calendar.MILLISECOND);

        // HOUR runs 0 to 11, so 12 is added in the afternoon: 3 PM gives 15, noon gives 12 and
        // midnight stays 0.
        if ((CalendarioT.get(Calendar.AM_PM) == 1) && (Hora < 12)) Hora += 12;

        if (Formato.equals("yyyy/mm/dd")) {

            // The "yyyy/mm/dd" format gives a yyyy-mm-dd date and an hh:mm:ss time, each part
            // padded to two digits.
            HoraActual = ((Hora < 10)    ? "0" : "") + Hora    + ":" + ((Minuto < 10)  ? "0" : "") + Minuto + ":" + 
                         ((Segundo < 10) ? "0" : "") + Segundo;
            FechaActual = Anno + "-" + ((Mes < 10) ? "0" : "") + Mes + "-" + ((Dia < 10) ? "0" : "") + Dia;

        } else if (Formato.equals("dd/mm/yyyy")) {

            HoraActual  = ((Hora < 10)    ? "0" : "") + Hora    + ":" + ((Minuto < 10)  ? "0" : "") + Minuto + ":" + 
                          ((Segundo < 10) ? "0" : "") + Segundo;
            // The date is day first, dd-mm-yyyy, with the same padded time as above.
            FechaActual = ((Dia < 10)     ? "0" : "") + Dia + "-" + ((Mes < 10) ? "0" : "") + Mes   + "-" + Anno;

        } else if (Formato.equals("d/m/yyy")) {
            // This format fills the result directly, unpadded, and is returned as built only when
            // Campo matches none of the three names below.
            FechaHoraActual = Dia + "/" + Mes + "/" + Anno + " " + Hora + ":" + Minuto + ":" + Segundo;

        } else if (Formato.equals("ddmmyyyy")) {
            // Compact form with no separators, so 9:05:03 AM gives 090503 and day 5 of month 3
            // gives 0503 followed by the year.
            HoraActual = ((Hora < 10)    ? "0" : "") + Hora    + ((Minuto < 10)   ? "0" : "") + Minuto + 
                         ((Segundo < 10) ? "0" : "") + Segundo;

            FechaActual = (((Dia < 10) ? "0" : "") + Dia) + (((Mes < 10) ? "0" : "") + Mes) + Anno;

        } else if (Formato.equals("ddmmyyyy|hhmmss")) {
            HoraActual = ((Hora < 10)    ? "0" : "") + Hora    + ":" + ((Minuto < 10)  ? "0" : "") + Minuto + ":" + 
                         ((Segundo < 10) ? "0" : "") + Segundo;

            FechaActual = Anno + "-" + ((Mes < 10) ? "0" : "") + Mes + "-" + ((Dia < 10) ? "0" : "") + Dia;

        } else if (Formato.equals("ddmmyyyyhhmmss")) {

            // The milliseconds are appended after the seconds without padding.
            HoraActual = ((Hora < 10)    ? "0" : "") + Hora   + ((Minuto < 10) ? "0" : "") + Minuto + 
                         ((Segundo < 10) ? "0" : "") + Segundo + MSegundo;

            FechaActual = (((Dia < 10) ? "0" : "") + Dia) + (((Mes < 10) ? "0" : "") + Mes) + Anno;

        }

        // With an unknown Formato both parts stay empty, so "FechaYHora" returns only Separador
        // and the other two return an empty string.
        if (Campo.equals("FechaYHora")){
            FechaHoraActual = FechaActual + Separador + HoraActual;
        } else if (Campo.equals("SoloFecha")) {

            FechaHoraActual = FechaActual;

        } else if (Campo.equals("SoloHora")) {

            FechaHoraActual = HoraActual;
        }

        return FechaHoraActual;
    }

    
    @Override
    public void onDestroy() {
        // IniMunita is set in onCreate and cleared here and in onStop.
        Utilidades.IniMunita = false;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart means the user came back from elsewhere, and FinExterno records that as it
        // does for back.
        FinExterno = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume clears PuedeSalir, and onPause clears it again after checking it.
        Utilidades.PuedeSalir = false;
    }

    @Override
    public void onStop() {
        Historico = false;
        Utilidades.IniMunita = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the recorded top activity name contains "launcher" and leaving was not allowed, the
        // task Utilidades.IdTareaCM is brought back to the front.
        if (Utilidades.ActividadTop.indexOf("launcher") >= 0 && !Utilidades.PuedeSalir) activityManager.moveTaskToFront(Utilidades.IdTareaCM, 1);
        Utilidades.PuedeSalir = false;
    }
    
    /**
     * Shared by all instances; onCreate replaces it each time.
     */
    static FtpN MiFtp;
    /**
     * Static yes/no dialog on any activity; each button only shows its toast, and the dialog
     * closes on its own.
     */
    public static void decisiones(final Activity Actividad, String Mensaje, String Si, String No) {
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface BtnDialogo, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    showToast(Actividad, "Administración pagada");
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    showToast(Actividad, "Administración NO pagada");
                    break;
                }
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(Actividad);
        builder.setMessage(Mensaje).setPositiveButton(Si, dialogClickListener)
            .setNegativeButton(No, dialogClickListener).show();
    }
    
    public static String reemplazaCaracteres(String Cadena) {

        // Replaces accented vowels and ñ with plain letters and removes spaces, parentheses,
        // hyphens and periods, so "Peña (Norte)" becomes "PenaNorte".
        String Resultado = Cadena;
        
        return  Resultado.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ñ", "n")
             .replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U").replace("Ñ", "N")
             .replace("Ñ", "a").replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace(".", "");
    }

    public void cargaFoto(String Foto, String Destino) {
        Bitmap loadedImage;
        // Keeps only the part of Foto before the first comma, while FotoActual receives the full
        // string.
        String FotoT = Foto;
        
        FotoActual = Foto;
        if (!Foto.equals("")) {
            
            if (FotoT.indexOf(",") >= 0) {
                FotoT = FotoT.substring(0,FotoT.indexOf(","));
            }

            // A file that cannot be decoded, or a Destino other than the four names, leaves every
            // view as it was.
            loadedImage = BitmapFactory.decodeFile(Utilidades.PathMultimedia + FotoT);            

            if (loadedImage != null){ 
                if (Destino.equals("Documento1")){
                    ImgDocumento1.setImageBitmap(loadedImage);
                    ImgDocumento1.bringToFront();
                } else if (Destino.equals("Documento2")){
                    ImgDocumento2.setImageBitmap(loadedImage);
                    ImgDocumento2.bringToFront();
                } else if (Destino.equals("Documento3")){
                    ImgDocumento3.setImageBitmap(loadedImage);
                    ImgDocumento3.bringToFront();
                } else if (Destino.equals("Firma")){
                    ImgFirma.setImageBitmap(loadedImage);
                    ImgFirma.bringToFront();
                }
            }
        }
    }
    
    public void LeeCodBarras() {
        // The clipboard is emptied and the scanner's background process stopped first, so text
        // from an earlier scan cannot be parsed as a new one.
        terminaApkCodBarras();
        if (!lanzaApp("com.manateeworks.barcodescanners")) showToast("Instale módulo lector");
    }

    public void leeSerialCodigoBarras(int OrigenT) {

        // Stores the caller's origin code and starts the scan intent restricted to its package;
        // results come back under LECTOR_CODIGO_BARRAS with the text in SCAN_RESULT, and a launch
        // failure only shows a toast.
        OrigenCB  = OrigenT;
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            startActivityForResult(intent, LECTOR_CODIGO_BARRAS);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Si quiere leer cédulas instale Cognex", Toast.LENGTH_LONG).show();
        }
    }

    public String readFromClipboard() {

        String Result  = "";
        // The class-based getSystemService needs API level 23.
        ClipboardManager clipboard = Contexto.getApplicationContext().getSystemService(ClipboardManager.class);

        if (clipboard.hasPrimaryClip()) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            ClipData data = clipboard.getPrimaryClip();

            // Only a plain-text primary clip is read, and only its first item; anything else
            // returns an empty string.
            if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                Result = String.valueOf(data.getItemAt(0).getText());
            }
        }
        
        return Result;
    }

    public void copyToClipboard(String Texto) {
        ClipboardManager clipboard = (ClipboardManager)
        getSystemService(CLIPBOARD_SERVICE);
        // Replaces the primary clip with plain text; passing an empty string is how the rest of
        // this class clears it.
        ClipData clip = ClipData.newPlainText("label",Texto);
        clipboard.setPrimaryClip(clip);
    } 

    public void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager)
        getSystemService(CLIPBOARD_SERVICE);
        clipboard.getPrimaryClip().getItemAt(0).getIntent();
    } 

    public void terminaApkCodBarras() {
        
        copyToClipboard("");
        // killBackgroundProcesses affects only processes already in the background.
        activityManager.killBackgroundProcesses("com.manateeworks.barcodescanners");
        
    }
    
    
    public boolean lanzaApp(String NombrePaquete) {

        PackageManager pm = getPackageManager();
        Intent intent;
        boolean Estado = false;
        
        try {
            // A package without a launcher entry gives a null intent, and the method returns false
            // without starting anything.
            intent = pm.getLaunchIntentForPackage(NombrePaquete);
            if (intent != null){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // Started for a result so the scanner's return arrives under LECTOR_CODIGO_BARRAS.
                startActivityForResult(intent, LECTOR_CODIGO_BARRAS);
                Estado = true;
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        
        return Estado;
    }

    /**
     * Same clipboard parse as LecturaCedula but it leaves the form alone; a match returns the
     * number, a space and the name parts.
     */
    public String LeeCedula() {

        String Identificacion  = "", NombreApellido  = "";
        String ResultCodBar = ""; 
        boolean YaCedula = false;
        int i,j,k,Tamano;
        int NumNombres      = 0;
        char Contenido[];
        char Nombre[] = new char[80];
        char Cedula[] = new char[10];
        char NombreS[];

        ResultCodBar = readFromClipboard();
        
        if (!ResultCodBar.isEmpty()) {
                    
            if (ResultCodBar.indexOf("PubDSK_1") >= 0) {
                ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
            } else if (ResultCodBar.indexOf(" ") >= 0) {
                ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
            }
                
            Contenido = ResultCodBar.toCharArray();
            Tamano    = ResultCodBar.length();
            // Text of 50 characters or fewer after trimming returns an empty string, while longer
            // text with no uppercase letter comes back trimmed.
            if (Tamano > 50){
                for (i = 0; i < Tamano; i++) {
                    if (YaCedula == false) {
                        if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                            for (j = 0; j < 10; j++) {    Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';  }
                            
                            Identificacion  = String.valueOf(Cedula); 
                            while(Identificacion.startsWith("0")) {
                                Identificacion = Identificacion.substring(1);
                            }
                            YaCedula = true;
                        }
                    }

                    if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                        j = 0;
                        
                        while (i < Tamano && (Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                            Nombre[j] = Contenido[i];   i++;  j++;
                        } 
                        
                        Nombre[j] = '\0';
                        NombreS   = new char[j];

                        for (k = 0;k < j; k++) NombreS[k] = Nombre[k];

                        if (String.valueOf(NombreS).length() >= 3) { 
                            NombreApellido = NombreApellido + String.valueOf(NombreS) + " ";
                            NumNombres++;
                            if (NumNombres < 4) continue;
                        }
                        break;
                    }
                }
                
                if (YaCedula == true) {
                    ResultCodBar = Identificacion + " " + NombreApellido;
                }
            } else ResultCodBar = "";
            
        }

        return ResultCodBar;
    }
    
    public String getLogLlamadas(String IdContacto) {

        String Mensajes = "";
        String[] Resultado;
        // The "+57" prefix is removed so the LIKE match also finds numbers stored without it.
        String Cel = IdContacto.replace("+57", "");
        
        // Single quotes are doubled before they go into the LIKE pattern, so a quote in the number
        // stays inside the SQL string literal.
        Resultado = Utilidades.consultaTablaCCOrdenados("historico_chat", new String[] { "IdContacto", "Mensaje" },
            "IdContacto like'%" + Cel.replace("'", "''") +"%' AND TipoMensaje='G'", "Fecha desc,Hora desc");

        // A first element of "" is treated as no rows, and the empty string is returned.
        if (!Resultado[0].equals("")) {
            
            for (int i = 0; i < Resultado.length; i++) {

                String Registro = Resultado[i];
                String Duracion, Mensaje, Clase;
                
                // Records of 8 characters or fewer are skipped.
                if (Registro.length() > 8) {

                    // Each record is cut after its first "-", then its first line is the class,
                    // the second the message, and the rest the duration with "\n|" removed.
                    Registro = Registro.substring(Registro.indexOf("-")  + 1);
                    Clase    = Registro.substring(0, Registro.indexOf("\n"));
                    Registro = Registro.substring(Registro.indexOf("\n") + 1);
                    Mensaje  = Registro.substring(0, Registro.indexOf("\n"));
                        
                    Duracion = Registro.substring(Registro.indexOf("\n") + 1);
                    Duracion = Duracion.replace("\n|","");

                    // The result lists each message followed by its duration, one per line, in the
                    // query's newest-first order.
                    Mensajes = Mensajes + Mensaje + "\n" + Duracion + "\n";;

                }
            }
            return Mensajes;
        } else return Mensajes;    
        
    }
    
    public void enviaFoto(String FotoT) {
    }
    

    public void enviaDataWhatsApp(String Celular, String MensajeT) {

        String smsNumber      = Celular;

        // When Utilidades.Accesibilidad is below 2 the accessibility settings open instead, and
        // nothing is sent.
        if (Utilidades.Accesibilidad < 2) {
            EjecuteAccesibilidad();
        } else {

            // Everything from the first "-" on is dropped, so "123-4" becomes "123"; when a "+" is
            // present the first character is dropped from smsNumber only.
            if (Celular.indexOf("-") >= 0) smsNumber = Celular = Celular.substring(0,Celular.indexOf("-"));
            if (Celular.indexOf("+") >= 0) smsNumber      = Celular.substring(1);

            //Verifica si el numero está en fomato Internacional
            if (Celular.substring(1,2) != "57" && Celular.length() == 10) smsNumber= "57" + Celular;

            try {
                ApplicationInfo applicationInfo;
                applicationInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);

                if (applicationInfo == null) {
                    Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
                } else {

                    // An empty message becomes a single backspace character before it is put in
                    // EXTRA_TEXT.
                    if (MensajeT.equals("")) MensajeT = "\b";
                    Intent IntentWhatsApp = new Intent(Intent.ACTION_MAIN);

                    IntentWhatsApp.setAction(Intent.ACTION_SEND);
                    IntentWhatsApp.setType("text/plain");
                    IntentWhatsApp.putExtra(Intent.EXTRA_TEXT, MensajeT);
                    IntentWhatsApp.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    IntentWhatsApp.setPackage("com.whatsapp");
                    // IniWhatsApp and TimeEventoI are set before launch; the SOLICITA_WHATSAPP
                    // result clears IniWhatsApp and the related flags.
                    Utilidades.IniWhatsApp  = true;
                    Utilidades.TimeEventoI  = 0;
                    startActivityForResult(IntentWhatsApp,SOLICITA_WHATSAPP);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Sends a PDF from Utilidades.PathWhatsAppVX with a caption; unlike the text variant it
     * removes every "+" from the number and sets EviandoDocumento before launch.
     */
    private void enviaDocWhatsApp(String Celular, String Archivo, String MensajeT) {

        ApplicationInfo applicationInfo;

        if (Utilidades.Accesibilidad < 2) {
            EjecuteAccesibilidad();
        } else {
            if (Celular.indexOf("-") >= 0) Celular = Celular.substring(0,Celular.indexOf("-"));
            Celular = Celular.replace("+", "");
            //Verifica si el numero está en fomato Internacional
            if (Celular.substring(1,2) != "57" && Celular.length() == 10) Celular= "57" + Celular;

            try {
                applicationInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);

                if (applicationInfo == null) {
                    showToast("Debe instalar WhatsApp");
                } else {
                    File PDFFile = new File(Utilidades.PathWhatsAppVX + "/" + Archivo);
                    Uri uri      = Uri.fromFile(PDFFile);

                    IntentWhatsApp = new Intent(Intent.ACTION_MAIN);
                    IntentWhatsApp.setAction(Intent.ACTION_SEND);
                    IntentWhatsApp.setType("application/pdf");
                    IntentWhatsApp.putExtra(Intent.EXTRA_TEXT,MensajeT.toString());
                    IntentWhatsApp.putExtra(Intent.EXTRA_STREAM,   uri);
                    IntentWhatsApp.putExtra("jid", Celular + "@s.whatsapp.net"); //phone number without "+" prefix
                    IntentWhatsApp.setPackage("com.whatsapp");

                    Utilidades.IniWhatsApp      = true;
                    Utilidades.EviandoDocumento = true;
                    Utilidades.TimeEventoI      = 0;
                    startActivityForResult(IntentWhatsApp, SOLICITA_WHATSAPP);

                }
            } catch (PackageManager.NameNotFoundException e) {
                showToast("Debe instalar WhatsApp");
            } catch (Exception e) {
            }
        }
    }
    
    public void EjecuteAccesibilidad() {
        
        // Opens the system accessibility settings screen; both messaging helpers fall back to it
        // when Accesibilidad is below 2.
        Intent IntentAccesibilidad = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(IntentAccesibilidad);
        
    }
    
    /**
     * True when a phone lookup for the number returns at least one contact row; a null number, a
     * null cursor or any exception gives false.
     */
    private boolean VerificaContacto(String Celular) {

        boolean Existe  = false;

        try {
            if (Celular != null) {

                Uri lookupUri        = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,  Uri.encode(Celular));
                String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME };

                Cursor cur = getContentResolver().query(lookupUri, mPhoneNumberProjection, null,
                    null, null);

                try {
                    if (cur.moveToFirst()) Existe = true;
                    else Existe = false;
                } finally {
                    if (cur != null) cur.close();
                }

            }
        } catch (Exception e) {
        }
        
        return Existe;
    }

    /**
     * Parses the clipboard like the scanner branch of onActivityResult with no length minimum,
     * fills the cédula and name boxes on a match, then empties the clipboard; empty clipboard text
     * does nothing.
     */
    public void LecturaCedula() {

        String Identificacion  = "", NombreApellido  = "";
        String ResultCodBar = ""; 
        boolean YaCedula = false;
        int i,j,k,Tamano;
        int NumNombres      = 0;
        char Contenido[];
        char Nombre[] = new char[80];
        char Cedula[] = new char[10];
        char NombreS[];

        ResultCodBar = readFromClipboard();
        
        if (!ResultCodBar.isEmpty()) {
                    
            if (ResultCodBar.indexOf("PubDSK_1") >= 0) {
                ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf("PubDSK_1") + 8);
            } else if (ResultCodBar.indexOf(" ") >= 0) {
                ResultCodBar = ResultCodBar.substring(ResultCodBar.indexOf(" ")).trim();
            }
                
            Contenido = ResultCodBar.toCharArray();
            Tamano    = ResultCodBar.length();
            
            for (i = 0; i < Tamano; i++) {
                if (YaCedula == false) {
                    if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                        for (j = 0; j < 10; j++) {
                            Cedula[j] = i - (10 - j) >= 0 ? Contenido[i - (10 - j)] : '0';
                        }
                        
                        Identificacion  = String.valueOf(Cedula); 
                        while(Identificacion.startsWith("0")) {
                            Identificacion = Identificacion.substring(1);
                        }
                        YaCedula = true;
                    }
                }

                if ((Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                    j = 0;
                    
                    while (i < Tamano && (Contenido[i] >= 65) && (Contenido[i] <= 90)) {
                        Nombre[j] = Contenido[i];   i++;  j++;
                    } 
                    
                    Nombre[j] = '\0';
                    NombreS   = new char[j];

                    for (k = 0;k < j; k++) NombreS[k] = Nombre[k];

                    if (String.valueOf(NombreS).length() >= 3) { 
                        NombreApellido = NombreApellido + String.valueOf(NombreS) + " ";
                        NumNombres++;
                        if (NumNombres < 4) continue;
                    }
                    break;
                }
            }
                
            if (YaCedula == true) {
                ResultCodBar = Identificacion + " " + NombreApellido;

                CedulaNEPS.setText(Identificacion);
                NombreNEPS.setText(NombreApellido);

            }            

            copyToClipboard("");

        }
        
    }    
  
    public void showToast(String Mensaje)
    {
        // Uses the application context, so it works from listeners that have no activity
        // reference.
        Toast.makeText(Contexto, Mensaje, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Helper for decoding images at reduced size through BitmapFactory sampling.
     */
    static class BitmapLoader {
        public static int getScale(int originalWidth, int originalHeight,
            int requiredWidth, int requiredHeight) {
            // Only the width ratio is used when the width is too large, otherwise the height
            // ratio: 4000 by 3000 with a 1000 by 1000 target gives round(4.0) = 4.
            int scale = 1;
            if (originalWidth > requiredWidth || originalHeight > requiredHeight) {
                if (originalWidth > requiredWidth) {
                    scale = Math.round((float) originalWidth / (float) requiredWidth);
                } else {
                    scale = Math.round((float) originalHeight / (float) requiredHeight);
                }
            }
            return scale;
        }

        public static BitmapFactory.Options getOptions(String filePath,
            int requiredWidth, int requiredHeight) {
            BitmapFactory.Options options = null;
            try {
                options = new BitmapFactory.Options();
                // The first decode reads only the bounds, filling outWidth and outHeight without
                // allocating pixels; the flag is then turned off for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                options.inSampleSize = getScale(options.outWidth,
                    options.outHeight, requiredWidth, requiredHeight);
                options.inJustDecodeBounds = false;

            } catch (Exception e) {
                options = null;
            }
            return options;
        }

        public static Bitmap loadBitmap(String filePath, int requiredWidth,
            int requiredHeight) {
            // If getOptions failed and returned null, decodeFile decodes the image at full size.
            BitmapFactory.Options options = getOptions(filePath, requiredWidth, requiredHeight);
            return BitmapFactory.decodeFile(filePath, options);
        }

    }
    
    
    public void Marcar(String Telefono, String AptoT) {
        
        String Extension;
        // Extension and TelefonoActual are updated before anything can fail, so they reflect this
        // call even when dialing throws.
        Utilidades.Extension = "";
        Utilidades.TelefonoActual = Telefono;
        
        try {
            
            Utilidades.PantallaProtegida = true;
            Utilidades.SegundosAnteriores = Utilidades.CalculaSegundosActual();
        
            // A number like "123-A-45" dials "123", sets Utilidades.Extension to "45", and drops
            // the middle part.
            if (Telefono.indexOf("-") >=0) {
                Extension = Telefono.substring(Telefono.indexOf("-") +1);
                if (Extension.indexOf("-") >=0) Utilidades.Extension = Extension.substring(Extension.indexOf("-") +1);
                Telefono = Telefono.substring(0,Telefono.indexOf("-"));
            }

            CitoSmart.CallBackPendiente = false;
            Utilidades.Marcando         = true;
            Utilidades.AptoActual       = Telefono + "-" + AptoT;
            Llamada                     = new Intent(Intent.ACTION_CALL); 
            Llamada.setData(Uri.parse("tel:" + Telefono));
            // The call starts through ACTION_CALL with CLEAR_TOP and NO_USER_ACTION flags.
            Llamada.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(Llamada);
            // Blocks the calling thread, here the UI thread, for 500 ms before the outgoing-call
            // flags are set.
            Thread.sleep(500);
            Utilidades.LlamadaSaliente = true;
            Utilidades.CalculaFechaHoraInicial("Saliente","Inicial");

        } catch (Exception E) {
            // Any exception, such as a missing call permission, only records this status text; the
            // timing fields below are still filled.
            Utilidades.ContactoActual = "Red movil no disponible";
        }
        Utilidades.CallBackEnProceso = true;
	    Utilidades.Fecha       = Utilidades.getFechaHora("dd/mm/yyyy", "SoloFecha","");
	    Utilidades.Hora        = Utilidades.getFechaHora("dd/mm/yyyy", "SoloHora","");

        // The offsets expect a dd-mm-yyyy date and an hh:mm:ss time, the layout this class's own
        // getFechaHora gives for "dd/mm/yyyy".
        Utilidades.DiaF        = Integer.parseInt(Utilidades.Fecha.substring(0,2));
        Utilidades.MesF        = Integer.parseInt(Utilidades.Fecha.substring(3,5));
        Utilidades.AnnoF       = Integer.parseInt(Utilidades.Fecha.substring(6,10));

        Utilidades.HoraF       = Integer.parseInt(Utilidades.Hora.substring(0,2));
        Utilidades.MinutosF    = Integer.parseInt(Utilidades.Hora.substring(3,5));
        Utilidades.SegundosF   = Integer.parseInt(Utilidades.Hora.substring(6,8));
        
	    Utilidades.DuracionLlamadaI = Utilidades.CalculaSegundosActual();
        Utilidades.LogLlamada = "\nLlamada Saliente FechaIni:" + Utilidades.Fecha + " HoraIni: " + Utilidades.Hora ;
    	
    }
    
    /**
     * Hides the keyboard, marks the shared state as a video call through the messaging app, and
     * opens that app's chat with an empty message.
     */
    public void MarcaVideoLlamada(String Telefono) {
     
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(CedulaNEPS.getWindowToken(), 0);
        
        Utilidades.LlamadaWhatsAppEstablecida = false;
        Utilidades.ChatWhatsAppActivo         = false;
        Utilidades.VideoLlamada               = true;
        Utilidades.RetomandoVideoLlamada      = false;
        Utilidades.TipoLlamada                = "VideoLlamadaWP";
        enviaDataWhatsApp(Telefono,"",false);
    }

    /**
     * Same as the two-argument form except a null number is checked, an empty message becomes a
     * NUL character, and Verifica is stored in EviandoDocumento.
     */
    public void enviaDataWhatsApp(String Celular, String MensajeT, boolean Verifica) {

        String smsNumber      = Celular;

        if (Utilidades.Accesibilidad < 2) {
            EjecuteAccesibilidad();
        } else {

            if (Celular != null && Celular != "") {

                if (Celular.indexOf("-") >= 0) smsNumber = Celular = Celular.substring(0,Celular.indexOf("-"));
                if (Celular.indexOf("+") >= 0) smsNumber      = Celular.substring(1);

                //Verifica si el numero está en fomato Internacional
                if (Celular.substring(1,2) != "57" && Celular.length() == 10) smsNumber= "57" + Celular;

                try {
                    ApplicationInfo applicationInfo;
                    applicationInfo = getPackageManager().getApplicationInfo("com.whatsapp", 0);

                    if (applicationInfo == null) {
                        Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
                    } else {

                        if (MensajeT.equals("")) MensajeT = "\0";
                        Intent IntentWhatsApp = new Intent(Intent.ACTION_MAIN);

                        IntentWhatsApp.setAction(Intent.ACTION_SEND);
                        IntentWhatsApp.setType("text/plain");
                        IntentWhatsApp.putExtra(Intent.EXTRA_TEXT, MensajeT);
                        IntentWhatsApp.putExtra("jid", smsNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                        IntentWhatsApp.setPackage("com.whatsapp");
                        Utilidades.IniWhatsApp  = true;
                        Utilidades.EviandoDocumento = Verifica;    
                        Utilidades.TimeEventoI  = 0;
                        startActivityForResult(IntentWhatsApp,SOLICITA_WHATSAPP);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(this, "Debe instalar WhatsApp, oprima por 3 segundos el botón de WhatsApp", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Loads authorized users into the parallel arrays Utilidades.TelAptos and
     * Utilidades.Apartamentos; returns false, and leaves the arrays unchanged, when the first
     * result is "".
     */
    public boolean CargaUsuarios() {
        
        String[] UsuariosAutorizados;
        boolean Resultado = true;
        int i,j;

        UsuariosAutorizados = Utilidades.Consulta("maestro_consultas", new String[] {"Datos"},"Datos != ''","|");
       if (!UsuariosAutorizados[0].equals("")) {
            
           j = UsuariosAutorizados.length;
           String[] ListadoTelefonos = new String[j];
           String[] ListadoAptos = new String[j];
           for ( i = 0; i < j; i++) {
               
               String Registro = UsuariosAutorizados[i];
               String NTel  = "",Apto = "";
               // Each record is split at its first space and the next "-": "111 Torre2-X" gives
               // phone "111" and apartment "Torre2".
               NTel         = Registro.substring(0,Registro.indexOf(" "));
               Registro     = Registro.substring(Registro.indexOf(" ") +1);
               Apto         = Registro.substring(0,Registro.indexOf("-"));
               Registro     = Registro.substring(Registro.indexOf("-") +1);
               
               ListadoTelefonos[i] = NTel;
               ListadoAptos[i] = Apto;
           }
           // Both arrays are replaced together, so their indexes stay aligned for the button
           // searches.
           Utilidades.TelAptos = ListadoTelefonos;
           Utilidades.Apartamentos = ListadoAptos;
        } else Resultado = false;
        
        return Resultado;
    }

    /**
     * Polls shared state on a timer; although it extends Thread, its work runs through the Timer
     * and Handler set up in the constructor.
     */
    class CheckRunningActivity extends Thread {

        /**
         * The Handler binds to the looper of the thread that builds this object, so
         * VigilaEventosExternos runs on that thread.
         */
        final Handler handler = new Handler();
        Timer t = new Timer();          //Declare the timer
        TimerTask mTimerTask;
        Context context = null;
        String NombreT, Clase, Paquete, CelularT;

        public CheckRunningActivity(Context con) {

            context     = con;
            mTimerTask  = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            VigilaEventosExternos();
                        }
                    });
                }
            };

            // The timer starts in the constructor, first after TIniCRA milliseconds and then every
            // TIniCRA milliseconds, with no need to call start.
            t.schedule(mTimerTask, TIniCRA, TIniCRA);
        }

        public void VigilaEventosExternos() {
            
                // On API 21 and above, a set LeyoCedula is cleared before LecturaCedula runs, so
                // each scan is parsed once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Utilidades.LeyoCedula){
                    Utilidades.LeyoCedula = false;
                    LecturaCedula();
                }
        }
    }

}
