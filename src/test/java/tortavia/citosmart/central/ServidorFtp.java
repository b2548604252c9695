/*
 * Starts an embedded Apache FtpServer on the loopback address for tests, with a fresh temporary
 * directory as the shared home of the two accounts whose names and passwords come from Utilidades,
 * then points Utilidades.ServidorFTP at localhost so the code under test connects to it. The
 * constructor starts the server at once and close stops it, so it fits try-with-resources.
 */
package tortavia.citosmart.central;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Un servidor FTP real (Apache FtpServer) en el puerto 21 de esta máquina, con los usuarios de Utilidades. */
class ServidorFtp implements AutoCloseable {
	/**
	 * Both users get this directory as home, so a file uploaded by either lands here and a test
	 * can inspect it directly.
	 */
	final File Raiz;
	private final FtpServer Servidor;

	ServidorFtp() throws Exception {
		Raiz = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory Fabrica = new FtpServerFactory();
		ListenerFactory Escucha = new ListenerFactory();
		Escucha.setServerAddress("127.0.0.1");
		// A fixed port means a second instance cannot bind while another is still open, so each
		// one must be closed before the next is built.
		Escucha.setPort(21);
		Fabrica.addListener("default", Escucha.createListener());
		PropertiesUserManagerFactory Usuarios = new PropertiesUserManagerFactory();
		// Clear-text storage lets the saved password be compared as is with what the client sends.
		Usuarios.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager Gestor = Usuarios.createUserManager();
		Gestor.save(usuario(Utilidades.UsuarioFTPN, Utilidades.ClaveFTPN));
		Gestor.save(usuario(Utilidades.UsuarioFTP, Utilidades.ClaveFTP));
		Fabrica.setUserManager(Gestor);
		Servidor = Fabrica.createServer();
		Servidor.start();
		Utilidades.ServidorFTP = "localhost";
	}

	private BaseUser usuario(String Nombre, String Clave) {
		BaseUser Usuario = new BaseUser();
		Usuario.setName(Nombre);
		Usuario.setPassword(Clave);
		Usuario.setHomeDirectory(Raiz.getPath());
		// Without WritePermission the accounts could only read, and uploads from the code under
		// test would be refused.
		Usuario.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		return Usuario;
	}

	@Override
	public void close() {
		Servidor.stop();
	}
}
