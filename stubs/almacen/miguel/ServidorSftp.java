/*
 * Stand-in for the site's SFTP server, for tests and local runs only: listens on 127.0.0.1 at the
 * given port, serves a local folder as "/", accepts only the given password and keeps its host key
 * in a file.
 */
package almacen.miguel;

import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class ServidorSftp {

    // Argumentos: puerto, carpeta raiz, password, fichero de la clave del host
    public static void main(String[] args) throws Exception {
        arrancar(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        Thread.currentThread().join();
    }

    public static SshServer arrancar(int puerto, String raiz, String pass, String clave) throws Exception {
        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setHost("127.0.0.1");
        servidor.setPort(puerto);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(clave)));
        servidor.setPasswordAuthenticator((usuario, password, sesion) -> pass.equals(password));
        servidor.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(raiz).toAbsolutePath()));
        servidor.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        servidor.start();
        return servidor;
    }

}
