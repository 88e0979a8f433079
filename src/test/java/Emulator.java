import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once per test JVM under MicroEmulator's Headless, on the full canvas device, with
 * its ad served by a server of the test's own on loopback.
 */
final class Emulator {
	static final byte[] AD = read("stubs/ad/ad.png");

	static void start() throws Exception {
		start(exchange -> {
			exchange.sendResponseHeaders(200, AD.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AD);
			}
		});
		await(() -> GameRuntime.adBanner != null && !GameRuntime.adBusy && !GameView.redrawPending);
	}

	static void start(HttpHandler ad) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ad.png", ad);
		server.start();
		startAt("http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png");
	}

	static void startAt(String adUrl) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		Files.writeString(jad.toPath(), "Ad-URL: " + adUrl + "\n");
		Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "CGame" });
		await(() -> GameView.currentScene != null && DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	// The pixel that the emulator shows on its screen
	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	// The emulator's display, which hands key and pointer events to the current canvas
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
