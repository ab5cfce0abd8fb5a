/*
 * Stand-in for the vendor's licence server, which can't be had here. It always refuses: the key
 * check (https://www.vendor.example/vendor/index.php?action=verifClePDAv2) answers {"nb":0} for
 * every key, and the connection string (https://licences.example/index.php?action=connexionString)
 * is never given (403). It listens on 127.0.0.1:443 with the certificate that
 * scripts/ressources-android.sh makes for both names; target/licences/hosts and the trust store
 * target/licences/confiance.p12, set by the test JVM's properties (pom.xml), point the app at it.
 */
package com.sydarex.prismalogistique.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServeurLicences {

    private static HttpsServer serveur;

    /** Each key checked, a line each, whichever test's class loader started the server. */
    public static final Path JOURNAL = Paths.get("target/licences/cles-verifiees.txt");

    private ServeurLicences() {
    }

    /** Starts the server once; a server already listening on the port is left to answer. */
    public static synchronized void demarrer() throws Exception {
        if (serveur != null) {
            return;
        }
        char[] motDePasse = "licences".toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (FileInputStream fichier = new FileInputStream("target/licences/serveur.p12")) {
            cles.load(fichier, motDePasse);
        }
        KeyManagerFactory gestionnaire = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestionnaire.init(cles, motDePasse);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestionnaire.getKeyManagers(), null, null);
        try {
            serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException dejaLance) {
            return;
        }
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/vendor/index.php", echange -> {
            Files.write(JOURNAL, (parametre(echange, "cle") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            repondre(echange, 200, "{\"nb\":0}");
        });
        serveur.createContext("/index.php", echange -> repondre(echange, 403, "Licence refusée"));
        serveur.start();
    }

    private static String parametre(HttpExchange echange, String nom) {
        for (String parametre : echange.getRequestURI().getQuery().split("&")) {
            if (parametre.startsWith(nom + "=")) {
                return URLDecoder.decode(parametre.substring(nom.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void repondre(HttpExchange echange, int statut, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", statut == 200 ? "application/json" : "text/plain; charset=utf-8");
        echange.sendResponseHeaders(statut, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }
}
