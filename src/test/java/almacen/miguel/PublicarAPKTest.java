/*
 * Runs the APK publisher against a local SFTP server serving a temporary folder that holds a
 * starting index page with version 1.0. The publisher is pointed at the server through system
 * properties, and a known_hosts entry is placed under a temporary home. It is then run twice, and
 * the test checks the uploaded bytes and the rewritten version table.
 */
package almacen.miguel;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;

public class PublicarAPKTest {

    @Test
    public void publicaDosVersionesSobreElServidor() throws Exception {
        Path raiz = Files.createTempDirectory("sitio");
        // getParent climbs from apks to var/www/html/spica, so web holds both index.html and the
        // apks folder.
        Path web = Files.createDirectories(raiz.resolve("var/www/html/spica/apks")).getParent();
        Files.writeString(web.resolve("index.html"), "<p>Versión actual</p><table id=\"tabla-versiones\"><tbody>"
                + "<tr><td><h1><a href=\"/spica/apks/barcode_1.0.apk\">v_1.0</a></h1></td></tr></tbody></table>");
        Path home = Files.createTempDirectory("home");
        // Port 0 lets the server pick a free port, which is read back later with getPort.
        SshServer servidor = ServidorSftp.arrancar(0, raiz.toString(), "<PASSWORD>", home.resolve("clave").toString());
        String clave = PublicKeyEntry.toString(servidor.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        // The bracketed host:port form matches a non-default port, so the server's own generated
        // key is already known.
        Files.writeString(Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts"),
                "[127.0.0.1]:" + servidor.getPort() + " " + clave + "\n");
        System.setProperty("ip", "127.0.0.1");
        System.setProperty("puerto", "" + servidor.getPort());
        System.setProperty("user.home", home.toString());

        // With only the version given, the missing APK path makes the run fail.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> PublicarAPK.main(new String[] {"1.1"}));
        PublicarAPK.main(new String[] {"1.1", Files.write(home.resolve("barcode.apk"), new byte[] {1, 2}).toString()});
        PublicarAPK.main(new String[] {"1.2", Files.write(home.resolve("gestor.apk"), new byte[] {3}).toString()});
        servidor.stop();

        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(web.resolve("apks/barcode_1.1.apk")));
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(web.resolve("apks/gestor.apk")));
        Document pagina = Jsoup.parse(web.resolve("index.html").toFile(), "UTF-8");
        // The first row must now carry the newest upload, and earlier versions must drop to h3
        // headings, newest first.
        Element enlace = pagina.selectFirst("#tabla-versiones tr").selectFirst("h1 > a");
        assertEquals("/spica/apks/gestor.apk", enlace.attr("href"));
        assertEquals("v_1.2", enlace.text());
        assertEquals(1, pagina.select("#tabla-versiones h1").size());
        assertEquals("[v_1.1, v_1.0]", pagina.select("#tabla-versiones h3").eachText().toString());
        assertEquals("Versión actual", pagina.selectFirst("p").text());
    }

}
