/*
 * Publishes a new build of an Android app to a web server over SFTP and adds a download link for
 * it to the server's index page. It uploads the APK under a name that carries the version, then
 * reads index.html, turns the current top entry of the versions table from h1 into h3, prepends a
 * row whose h1 link points to the new file, and writes the page back. The upload runs before the
 * page edit, so a failed upload leaves the page unchanged.
 */
package almacen.miguel;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PublicarAPK {

    /**
     * Host and port can be overridden with the ip and puerto system properties; the host also
     * becomes the base URI for parsing the page.
     */
    private static final String IP = System.getProperty("ip", "203.0.113.10");
    private static final int PUERTO = Integer.getInteger("puerto", 22);
    private static final String USUARIO = "root";
    private static final String PASS = "<PASSWORD>";

    public static void main(String[] args) throws Exception {

        // Expects the version and the local APK path as the first two arguments; with fewer, this
        // throws ArrayIndexOutOfBoundsException.
        String version = args[0];
        String rutaApk = args[1];

        System.out.println("***** Despliegue en curso *****");
        System.out.println("Version: " + version);
        System.out.println("APK: " + rutaApk);

        // Crear cliente SFTP
        JSch cliente = new JSch();
        // Host keys are checked against the user's known_hosts file, so connecting fails unless
        // the server's key is already there.
        cliente.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
        Session sesion = cliente.getSession(USUARIO,IP,PUERTO);
        sesion.setPassword(PASS);
        sesion.connect();
        try {
            ChannelSftp transmisorFicheros = (ChannelSftp) sesion.openChannel("sftp");
            transmisorFicheros.connect();
            // Transmitir APK
            File apk = new File(rutaApk);
            // Every "barcode" in the name is replaced, e.g. "barcode.apk" with version 1.2 becomes
            // "barcode_1.2.apk"; a name without it is uploaded unchanged.
            String apkName = apk.getName().replace("barcode", "barcode_"+version);
            transmisorFicheros.put(rutaApk,"/var/www/html/spica/apks/"+apkName);
            // Descargar index
            InputStream entrada = transmisorFicheros.get("/var/www/html/spica/index.html");
            // Parsear
            Document htmlDoc = Jsoup.parse(entrada,Charset.forName("UTF-8").name(),"http://"+IP);
            Element tablaVersiones = htmlDoc.getElementById("tabla-versiones");
            // The first h1 is the previous newest entry; renaming it to h3 leaves the new link as
            // the only h1. A missing table or h1 throws NullPointerException.
            Element ultimaVersion =  tablaVersiones.selectFirst("h1");
            ultimaVersion.tagName("h3");
            // Crear boton nueva versión
            Element tr = htmlDoc.createElement("tr");
            Element td = htmlDoc.createElement("td");
            td.attr("align","center");
            tr.appendChild(td);
            Element enlace = htmlDoc.createElement("a");
            enlace.attr("text-align","center");
            enlace.attr("download","Barcode Manager");
            enlace.attr("href","/spica/apks/"+apkName);
            enlace.html("v_" + version);
            Element encabezado = htmlDoc.createElement("h1");
            encabezado.appendChild(enlace);
            td.appendChild(encabezado);
            // Añadir boton a la tabla
            tablaVersiones.selectFirst("tbody").prependChild(tr);
            // Sobreescribir index
            String htmlModificado = htmlDoc.outerHtml();
            transmisorFicheros.put(new ByteArrayInputStream(htmlModificado.getBytes(Charset.forName("UTF-8"))),"/var/www/html/spica/index.html");
            // Salir
            entrada.close();
            transmisorFicheros.exit();
            System.out.println("APK subida con exito");
        } finally {
            // Runs on failure too, so the SSH session is closed either way.
            sesion.disconnect();
        }

    }

}
