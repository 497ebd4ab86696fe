package com.quanedor.android.luxcarbu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TableLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.PriceServer;

/**
 * Aides des tests : attente des tâches de fond, et un serveur de réponse fixe à la place du
 * service des prix.
 */
final class Outils {

	private Outils() {
	}

	/**
	 * Fait tourner la file principale jusqu'à ce que la condition soit vraie (10 s au plus).
	 */
	static void attendre(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock limit of 10 s.
		long limite = System.currentTimeMillis() + 10000;
		while (true) {
			// Avance aussi l'horloge simulée, pour que les passes de mise en page aient lieu.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with this message once the limit has passed.
			assertTrue("condition jamais remplie", System.currentTimeMillis() < limite);
			// A real pause, which lets background threads such as HTTP requests make progress.
			Thread.sleep(10);
		}
	}

	/**
	 * Lance l'application et attend son tableau des trois carburants du service.
	 */
	static MainActivity lancerAvecTableau() throws InterruptedException {
		MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
		TableLayout table = activite.findViewById(R.id.containerTable);
		// The data file gives three fuels, hence three rows.
		attendre(() -> table.getChildCount() == 3);
		return activite;
	}

	/**
	 * Répond toujours le même statut et le même corps, après le délai donné en millisecondes.
	 */
	static HttpServer serveur(int statut, String corps, long delai) throws IOException {
		HttpServer serveur = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), PriceServer.PORT), 0);
		serveur.createContext("/", echange -> {
			try {
				Thread.sleep(delai);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag. The response is still sent.
				Thread.currentThread().interrupt();
			}
			byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
			echange.sendResponseHeaders(statut, octets.length);
			try (OutputStream sortie = echange.getResponseBody()) {
				sortie.write(octets);
			}
		});
		serveur.start();
		return serveur;
	}
}
