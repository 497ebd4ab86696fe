/*
 * Remplaçant du service web des prix des carburants, qui ne peut pas être joint ici : un petit
 * serveur HTTP (JDK seul) qui calcule ses réponses à partir d'un fichier de données.
 *
 * Lancement depuis la racine du projet : java stubs/PriceServer.java [fichier de données]
 * Il écoute sur localhost:8087 ; le fichier par défaut est stubs/prix.csv, une ligne par prix :
 * id;code;libellé;date (yyyy-MM-dd);prix. Les lignes vides ou commençant par # sont ignorées.
 *
 *   GET /prix                        les carburants et leurs prix, du plus récent au plus ancien
 *   GET /histo?&id=N&start=S&end=E   les prix du carburant N, du plus récent au plus ancien,
 *                                    entrées S à E-1 (404 pour un carburant inconnu)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PriceServer {

	public static final int PORT = 8087;

	/** Un carburant du fichier ; chaque prix est {date, montant}. */
	private static class Carburant {
		String code;
		String libelle;
		List<String[]> prix = new ArrayList<>();
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/prix.csv"));
		System.out.println("Service des prix sur http://localhost:" + PORT);
	}

	/**
	 * Lit le fichier et démarre le serveur ; l'appelant l'arrête avec stop(0).
	 */
	public static HttpServer start(Path donnees) throws IOException {
		Map<Integer, Carburant> carburants = lire(donnees);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/prix", echange -> repondre(echange, 200, courants(carburants)));
		server.createContext("/histo", echange -> histo(echange, carburants));
		server.start();
		return server;
	}

	private static Map<Integer, Carburant> lire(Path donnees) throws IOException {
		Map<Integer, Carburant> carburants = new LinkedHashMap<>();
		for (String ligne : Files.readAllLines(donnees, StandardCharsets.UTF_8)) {
			if (ligne.isBlank() || ligne.startsWith("#")) {
				continue;
			}
			String[] champs = ligne.split(";");
			Carburant carburant = carburants.computeIfAbsent(
					Integer.parseInt(champs[0].trim()), id -> new Carburant());
			carburant.code = champs[1].trim();
			carburant.libelle = champs[2].trim();
			carburant.prix.add(new String[] { champs[3].trim(), champs[4].trim() });
		}
		// Les dates yyyy-MM-dd se trient comme du texte : la plus récente d'abord.
		for (Carburant carburant : carburants.values()) {
			carburant.prix.sort(Comparator.comparing((String[] p) -> p[0]).reversed());
		}
		return carburants;
	}

	private static String courants(Map<Integer, Carburant> carburants) {
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<Integer, Carburant> entree : carburants.entrySet()) {
			Carburant carburant = entree.getValue();
			json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(entree.getKey())
					.append(",\"code\":").append(texte(carburant.code))
					.append(",\"libelle\":").append(texte(carburant.libelle)).append(",\"prix\":[");
			for (int i = 0; i < carburant.prix.size(); i++) {
				String[] prix = carburant.prix.get(i);
				json.append(i > 0 ? "," : "").append("{\"dateEffet\":").append(texte(prix[0]))
						.append(",\"montant\":").append(texte(prix[1])).append("}");
			}
			json.append("]}");
		}
		return json.append("]").toString();
	}

	private static void histo(HttpExchange echange, Map<Integer, Carburant> carburants)
			throws IOException {
		Map<String, String> parametres = new HashMap<>();
		String requete = echange.getRequestURI().getRawQuery();
		for (String parametre : (requete == null ? "" : requete).split("&")) {
			int egal = parametre.indexOf('=');
			if (egal > 0) {
				parametres.put(parametre.substring(0, egal), parametre.substring(egal + 1));
			}
		}
		Carburant carburant;
		int debut;
		int fin;
		try {
			carburant = carburants.get(Integer.parseInt(parametres.get("id")));
			debut = Integer.parseInt(parametres.get("start"));
			fin = Integer.parseInt(parametres.get("end"));
		} catch (NumberFormatException e) {
			repondre(echange, 400, "[]");
			return;
		}
		if (carburant == null) {
			repondre(echange, 404, "[]");
			return;
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = Math.max(debut, 0); i < Math.min(fin, carburant.prix.size()); i++) {
			String[] prix = carburant.prix.get(i);
			json.append(json.length() > 1 ? "," : "").append("{\"date\":").append(texte(prix[0]))
					.append(",\"prix\":").append(texte(prix[1])).append("}");
		}
		repondre(echange, 200, json.append("]").toString());
	}

	private static String texte(String valeur) {
		return "\"" + valeur.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void repondre(HttpExchange echange, int statut, String corps) throws IOException {
		byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
		echange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		echange.sendResponseHeaders(statut, octets.length);
		try (OutputStream sortie = echange.getResponseBody()) {
			sortie.write(octets);
		}
	}
}
