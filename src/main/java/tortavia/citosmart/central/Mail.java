/*
 * Reads every INBOX message over IMAP using the static server settings and renders each one as a
 * text block: sender, date, subject and the first non-empty plain-text body. getCorreos opens the
 * store and folder read-only, and getTexto walks MIME parts recursively. Any exception discards
 * the text built so far.
 */
package tortavia.citosmart.central;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

/**
 * Lee los correos del buzón INBOX por IMAP. El servidor es un ajuste: Servidor, Puerto y Protocolo.
 */
public class Mail {
	/**
	 * These are static, so changing them affects every Mail instance that connects afterwards.
	 */
	static String Servidor = "imap.gmail.com", Protocolo = "imaps";
	static int Puerto = 993;

	private final String Email, ClaveEmail;

	public Mail(String Email, String ClaveEmail) {
		this.Email = Email;
		this.ClaveEmail = ClaveEmail;
	}

	/** Un bloque por correo, el más reciente primero; "" cuando no puede conectarse o entrar. */
	public String getCorreos() {
		StringBuilder Correos = new StringBuilder();
		try {
			Store Buzon = Session.getInstance(new Properties()).getStore(Protocolo);
			Buzon.connect(Servidor, Puerto, Email, ClaveEmail);
			Folder Entrada = Buzon.getFolder("INBOX");
			Entrada.open(Folder.READ_ONLY);
			Message[] Mensajes = Entrada.getMessages();
			// Walking from the highest index down reverses the folder's message-number order.
			for (int i = Mensajes.length - 1; i >= 0; i--) {
				Correos.append("De: ").append(InternetAddress.toString(Mensajes[i].getFrom()))
						.append("\nFecha: ").append(Mensajes[i].getSentDate())
						.append("\nAsunto: ").append(Mensajes[i].getSubject())
						.append("\n").append(getTexto(Mensajes[i])).append("\n\n");
			}
			// Closing with false leaves the folder unchanged, with no expunge.
			Entrada.close(false);
			Buzon.close();
		} catch (Exception e) {
			return "";
		}
		return Correos.toString();
	}

	private String getTexto(Part Parte) throws Exception {
		// Only text/plain parts count, so an HTML-only message gives "". For multipart, the first
		// child that yields non-empty text wins, searched depth-first.
		if (Parte.isMimeType("text/plain"))
			return String.valueOf(Parte.getContent()).trim();
		if (Parte.isMimeType("multipart/*")) {
			Multipart Partes = (Multipart) Parte.getContent();
			for (int i = 0; i < Partes.getCount(); i++) {
				String Texto = getTexto(Partes.getBodyPart(i));
				if (!Texto.isEmpty())
					return Texto;
			}
		}
		return "";
	}
}
