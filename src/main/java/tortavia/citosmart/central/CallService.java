/*
 * Handles the phone's calls as an InCallService. onCallAdded records outgoing calls and screens
 * ringing ones, and onCallRemoved resets the shared call state and logs the outcome. All state
 * lives in static fields of Utilidades, Contactos and CitoSmart, so this service and the screens
 * read and write the same flags. A ringing call is checked against the apartment phone list in
 * Utilidades.TelAptos and then let through on speaker, hung up, or hung up and dialled back,
 * depending on Utilidades.TipoUsuario. A second call that rings while one is active is rejected at
 * once and only marked as missed.
 */
package tortavia.citosmart.central;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public class CallService extends InCallService {
    /**
     * Set in onCreate so that code such as ActivaDesactivaSpeaker can reach the running service
     * through getInstance; it stays null until the system creates the service.
     */
    private static CallService sInstance = null;
    Context Contexto;

    TelecomManager telecomManager;
    public static final String CHANNEL_ID ="TelefonoCitoMovil" ;

    /**
     * Static and overwritten by each onCreate; ActivaDesactivaSpeaker uses it for speaker control
     * on API 28 and below.
     */
    private static AudioManager audioManager;

    String NombreApto;
    /**
     * Call.Callback that disconnects any call moving into the ringing state; onCallRemoved
     * unregisters it from each removed call.
     */
    AnalisisLlamada CallBack;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Contexto = getApplicationContext();
        sInstance= this;
        telecomManager = (TelecomManager)Contexto.getSystemService( Context.TELECOM_SERVICE );
        CallBack = new AnalisisLlamada();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent mIntent) {
        return super.onBind(mIntent);
    }

    @Override
    public boolean onUnbind(Intent mIntent) {
        return super.onUnbind(mIntent);
    }

    /**
     * Returning START_NOT_STICKY means the system does not restart the service on its own if it is
     * killed after being started with startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // Outgoing calls, whether dialing or connecting, become the current call with no
        // screening; only the UI is refreshed.
        if (call.getState() == Call.STATE_DIALING){
            Utilidades.CallActual= call;
            Contactos.EventosLlamadaEntrante();
        }else if (call.getState() == Call.STATE_CONNECTING){
            Utilidades.CallActual= call;
            Contactos.EventosLlamadaEntrante();
        }else if (call.getState() == Call.STATE_RINGING){
            // For a tel: handle the scheme-specific part is the bare number, e.g. tel:5551234
            // gives 5551234. A call with no handle gets an empty number, which
            // AnalisisLlamadaEntrante hangs up.
            Uri Numero = call.getDetails().getHandle();
            Utilidades.TelefonoEntrante = Numero == null ? "" : Numero.getSchemeSpecificPart();
            // Only one call is handled at a time. With no current call this one is screened;
            // otherwise it is flagged as a second call and disconnected, so onCallRemoved takes
            // its short branch and leaves the first call's state intact.
            if (Utilidades.CallActual==null){
                Utilidades.SegundaLlamada=false;
                Utilidades.CallActual= call;
                ActivaDesactivaSpeaker(true);
                AnalisisLlamadaEntrante();
            }else {
                Utilidades.SegundaLlamada=true;
                call.disconnect();
            }
        }
    }
    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Full reset only when the first call ends. The order matters because the log and
        // missed-call checks below read LlamadaSalienteCallBack, LlamadaEstablecida and the
        // authorization flags before they are cleared at the end.
        if (!Utilidades.SegundaLlamada) {
            Utilidades.Timbrando = false;
            Utilidades.Cuelgue = false;
            Utilidades.CallBack = 0;
            CitoSmart.IdAptoIn = -1;
            Utilidades.PantallaProtegida = false;
            call.unregisterCallback(CallBack);
            Utilidades.CallActual = null;
            Utilidades.TelefonoActual = "";
            Utilidades.Marcando = false;
            Utilidades.TelefonoCallBack = "";
            Contactos.EventosLlamadaEntrante();

            // A call hung up to start a callback is not logged or checked for missed calls here.
            // For an authorized call that was never established, the apartment entry is marked as
            // a missed call before the final time is recorded.
            if (!Utilidades.LlamadaSalienteCallBack) {
                if (Utilidades.AutorizadoContestar & Utilidades.LogAutorizado) {
                    if (!Utilidades.LlamadaEstablecida) {
                        Utilidades.DetalleApto[Utilidades.IndexAptoActual] = "Llamada perdida";
                    }
                    Utilidades.CalculaFechaHoraInicial("", "Final");
                }
                if (!Utilidades.NuevaEPS) {
                    VerificaLlamadasPerdidas();
                }
            }
            Utilidades.LlamadaEstablecida = false;
            Utilidades.LlamadaSaliente = false;
            Utilidades.LlamadaSalienteCallBack = false;
            Utilidades.CallBackEnProceso = false;
            Utilidades.SegundaLlamada = false;
            Utilidades.AutorizadoContestar = false;
            Utilidades.LogAutorizado = false;
        }else{
            // VerificaUsuarioRegistrado overwrites IndexAptoActual with the second caller's
            // apartment, so the first call's index is saved and put back afterwards.
            int IndexPrimeraLlamada = Utilidades.IndexAptoActual;
            if (VerificaUsuarioRegistrado()){
                Utilidades.DetalleApto[Utilidades.IndexAptoActual] ="Llamada perdida";
            }
            Utilidades.IndexAptoActual = IndexPrimeraLlamada;
            Utilidades.SegundaLlamada=false;
        }
    }
    /**
     * Dials Utilidades.TelefonoCallBack on speakerphone after a 500 ms pause on the calling
     * thread. An empty number does nothing, and an interrupted pause drops the call attempt
     * without notice.
     */
    public void Llamar() {
        try {
            if (!Utilidades.TelefonoCallBack.isEmpty()) {
                Thread.sleep(500);
                Uri uri = Uri.fromParts("tel",Utilidades.TelefonoCallBack, null);
                Bundle extras = new Bundle();
                extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
                telecomManager.placeCall(uri, extras);
            }
        }catch (InterruptedException e) {
        }
    }
    @Override
    public void onConnectionEvent(Call call, String event, Bundle extras) {
    }
    /**
     * Screens the ringing call by Utilidades.TipoUsuario. An empty number or type "4" hangs up;
     * type "1" lets only listed numbers through; type "9" lets every number through but labels
     * unlisted ones; type "8" hangs up listed numbers and calls them back, and hangs up unlisted
     * ones. Any other type leaves the call untouched.
     */
    public void AnalisisLlamadaEntrante (){
        if (Utilidades.TelefonoEntrante.isEmpty()){
            Colgar();
        }
        else if (Utilidades.TipoUsuario.equals("4")) {
            Colgar();
        }else {
            if (Utilidades.TipoUsuario.equals("1")) {
                // VerificaUsuarioAutorizado also fills ContactoActual, which is shown in the
                // status bar, and logging starts with the "Entrante" kind.
                if (VerificaUsuarioAutorizado()) {
                    Utilidades.LogAutorizado = true;
                    Utilidades.AutorizadoContestar=true;
                    Utilidades.CalculaFechaHoraInicial("Entrante", "Inicial");
                    Contactos.EventosLlamadaEntrante();
                    Contactos.StatusBar.setText(Utilidades.ContactoActual);
                    Utilidades.playAudio("sonidoppt.mp3", "Interno");
                } else {
                    Colgar();
                    }
                }else{
                    if (Utilidades.TipoUsuario.equals("9")) {
                        if (VerificaUsuarioAutorizado()) {
                            Utilidades.LogAutorizado = true;
                            Utilidades.AutorizadoContestar = true;
                            Utilidades.CalculaFechaHoraInicial("Entrante", "Inicial");
                            Contactos.EventosLlamadaEntrante();
                            Contactos.StatusBar.setText(Utilidades.ContactoActual);
                            Utilidades.playAudio("sonidoppt.mp3", "Interno");
                        } else {
                            // Unlisted number: the call is allowed through but not logged, since
                            // LogAutorizado stays false and onCallRemoved only logs when both
                            // flags are true.
                            Utilidades.LogAutorizado = false;
                            Utilidades.AutorizadoContestar=true;
                            Contactos.EventosLlamadaEntrante();
                            Contactos.StatusBar.setText("Número NO registrado");
                            Utilidades.playAudio("sonidoppt.mp3", "Interno");
                        }
                    }else {
                        if (Utilidades.TipoUsuario.equals("8")){
                            if (VerificaUsuarioAutorizado()) {
                                Utilidades.LogAutorizado = true;
                                Utilidades.AutorizadoContestar = false;
                                // No callback while a call is already established. The caller's
                                // number is copied into TelefonoCallBack before Colgar, and the
                                // callback flags are raised before Llamar, so the removal of the
                                // hung-up call is treated as a callback and is not logged as
                                // missed.
                                if (!Utilidades.LlamadaEstablecida) {
                                    Contactos.StatusBar.setText(Utilidades.ContactoActual);
                                    Contactos.EventosLlamadaEntrante();
                                    Utilidades.TelefonoCallBack = Utilidades.TelefonoActual;
                                    Colgar();
                                    Utilidades.playAudio("sonidoppt.mp3", "Interno");
                                    Utilidades.CallBackEnProceso = true;
                                    Utilidades.LlamadaSalienteCallBack = true;
                                    Utilidades.Marcando = true;
                                    Llamar();
                                    Utilidades.CalculaFechaHoraInicial("Callback", "Inicial");
                                    Contactos.EventosLlamadaSalienteCallBack();
                                }
                            } else {
                                Colgar();
                            }
                        }
                    }
                }
            }
    }
    /**
     * Looks for the incoming number as a substring of each TelAptos entry, so an entry holding
     * several numbers matches any of them. On a hit it builds ContactoActual from the first two
     * "|"-separated fields of Apartamentos[i], e.g. "Ana|301|x" gives "Ana 301"; the entry needs
     * at least two "|" or substring throws. Returns Utilidades.TelInAceptado, which is true only
     * on a match.
     */
    public boolean VerificaUsuarioAutorizado() {
        int i = 0;
        Utilidades.TelInAceptado=false;
        // The search stops at the apartment index already held in CitoSmart.IdAptoIn
        while (i<Utilidades.TelAptos.length && CitoSmart.IdAptoIn != i) {
            if (Utilidades.TelAptos[i].indexOf(Utilidades.TelefonoEntrante) >= 0) {
                CitoSmart.IdAptoIn = i;
                CitoSmart.IdApto = i;
                NombreApto = Utilidades.Apartamentos[i];
                String AptoIn=NombreApto;
                Utilidades.ContactoActual = AptoIn.substring(0,AptoIn.indexOf("|"));
                AptoIn = AptoIn.substring(AptoIn.indexOf("|") + 1);
                AptoIn = AptoIn.substring(0,AptoIn.indexOf("|"));
                Utilidades.ContactoActual = Utilidades.ContactoActual + " " + AptoIn;
                Utilidades.AptoActual = Utilidades.TelAptos[i] +"-"+NombreApto;
                Utilidades.TelInAceptado=true;
                CitoSmart.IdAptoIn = -1;
                // With no established call and no callback running, the caller becomes the current
                // one and TelefonoEntrante is emptied; otherwise the matched apartment is only
                // marked as having a missed call.
                if (!Utilidades.LlamadaEstablecida & !Utilidades.CallBackEnProceso) {
                    Utilidades.TelefonoActual = Utilidades.TelefonoEntrante;
                    Utilidades.TelefonoEntrante = "";
                    Utilidades.IndexAptoActual = i;
                }else{
                    Utilidades.DetalleApto[i ] ="Llamada perdida";
                }
                break;
            }
            ++i;
        }
        return Utilidades.TelInAceptado;
    }
    /**
     * Same substring match as VerificaUsuarioAutorizado, but without the IdAptoIn stop; its only
     * side effect is setting IndexAptoActual to the first matching entry.
     */
    public boolean VerificaUsuarioRegistrado() {
        boolean Resultado = false;
        for (int i=0;i<Utilidades.TelAptos.length;i++) {
            if (Utilidades.TelAptos[i].indexOf(Utilidades.TelefonoEntrante) >= 0) {
                Utilidades.IndexAptoActual = i;
                Resultado = true;
                break;
            }
        }
        return Resultado;
    }
    public static void Colgar(){
        if (Utilidades.CallActual!=null){
            // Sound is stopped before the disconnect; the method does nothing when there is no
            // current call.
            Utilidades.ApagaSonido();
            Utilidades.CallActual.disconnect();
        }
    }

    /**
     * Shows a single status message if any of the first TelAptos.length entries of DetalleApto is
     * marked as a missed call; DetalleApto must be at least that long.
     */
    public  void VerificaLlamadasPerdidas() {
        for (int i = 0; i < Utilidades.TelAptos.length; i++) {
            if (Utilidades.DetalleApto[i].equals("Llamada perdida")) {
                Contactos.StatusBar.setText("Tiene llamadas perdidas");
                break;
            }
        }
    }
    public static CallService getInstance()
    {
        return sInstance;
    }
    /**
     * Above API 28 the route goes through InCallService.setAudioRoute on the running instance,
     * with in-call mode set when turning the speaker on. On API 28 and below
     * AudioManager.setSpeakerphoneOn is used directly.
     */
    public void ActivaDesactivaSpeaker(boolean Estado) {
        audioManager.isSpeakerphoneOn();
        int Activar = CallAudioState.ROUTE_SPEAKER;
        int Desactivar = CallAudioState.ROUTE_WIRED_OR_EARPIECE;

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            if(Estado){
                getInstance().setAudioRoute(Activar);
                getInstance().audioManager.setMode(AudioManager.MODE_IN_CALL);
            }else{
                getInstance().setAudioRoute(Desactivar);
            }
        }else{
            audioManager.setSpeakerphoneOn(Estado);
        }
    }

    /**
     * Maps the SIM state to a Spanish message; states not listed here give an empty string.
     */
    public String EstadoSimCard(){
        String MensajeT="";
        TelephonyManager telMgr = (TelephonyManager)Contexto.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                MensajeT = "No hay SimCard";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                MensajeT = "Sim bloqueada";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                MensajeT = "Sim requiere PIN";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                MensajeT = "Sim requiere PUK";
                break;
            case TelephonyManager.SIM_STATE_READY:
                MensajeT = "Sim activa";
                break;

            case TelephonyManager.SIM_STATE_UNKNOWN:
                MensajeT = "Estado de la Sim desconocida";
                break;
        }
        return MensajeT;
    }

    /**
     * Disconnects a call the moment its state changes to ringing.
     */
    private class AnalisisLlamada extends Call.Callback {
        @Override
        public void onStateChanged(final Call call, int state) {
            if (Call.STATE_RINGING == state) {
                call.disconnect();
            }
        }
    }
}
