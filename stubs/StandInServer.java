// Stand-in for the two outside servers the app fetches from, which can't be had here:
// https://logos.example/boot-logo-changer/ (boot logo manifests, icons and .img logos, served from stubs/logos/)
// and https://utils.example/rootbrowser/assets/{busybox,sqlite3,unrar,zip} (this machine's own copy of each
// tool found on PATH, 404 for one it lacks). Binds 127.0.0.1:443; stubs/hosts points both names here.
// Started by stubs/servers as: java stubs/StandInServer.java <stubs dir> <keystore password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String LOGOS = "/boot-logo-changer/", ASSETS = "/rootbrowser/assets/";
	static final String[] UTILS = {"busybox", "sqlite3", "unrar", "zip"};

	public static void main(String[] args) throws Exception {
		Path logos = Paths.get(args[0], "logos").toAbsolutePath().normalize();
		char[] password = args[1].toCharArray();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(args[0], "stand-in.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext(LOGOS, ex -> {
			Path file = logos.resolve(ex.getRequestURI().getPath().substring(LOGOS.length())).normalize();
			send(ex, file.startsWith(logos) ? file : null);
		});
		https.createContext(ASSETS, ex -> {
			String name = ex.getRequestURI().getPath().substring(ASSETS.length());
			send(ex, Arrays.asList(UTILS).contains(name) ? onPath(name) : null);
		});

		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.out.println("stand-in: serving https://logos.example" + LOGOS + " and https://utils.example" + ASSETS);
	}

	/** This machine's own copy of a tool: the first executable of that name on PATH, or null. */
	static Path onPath(String name) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			Path file = Paths.get(dir, name);
			if (Files.isRegularFile(file) && Files.isExecutable(file)) return file;
		}
		return null;
	}

	/** Sends the file with its length (the app's Downloader needs Content-Length), or 404. */
	static void send(HttpExchange ex, Path file) throws IOException {
		byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		int status = body == null ? 404 : 200;
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
				+ ex.getRequestURI() + " " + status + (body == null ? "" : " " + body.length + " bytes"));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
