/*
 * Creates and checks salted, iterated SHA-512 password hashes stored as text with four
 * dollar-separated fields. creer clamps the iteration count, draws a random 16-byte salt, hashes
 * the password through hacher and encodes the result with formater. verifier first parses the
 * stored text through decouper. It then rehashes the candidate with the stored salt and count and
 * compares both digests with MessageDigest.isEqual. iterationsDepuisParametre turns a setting
 * string into a count to pass to creer. The only shared state is the SecureRandom.
 */
package com.sydarex.prismalogistique.others;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

/** Hachage salé et itéré (SHA-512) des mots de passe, au format sha512$iterations$sel$hash. */
public final class MotDePasseHash {
    private static final String PREFIXE = "sha512";
    /**
     * Floor used by creer and iterationsDepuisParametre only; decouper still accepts stored counts
     * down to 1.
     */
    public static final int ITERATIONS_MIN = 1_000;
    public static final int ITERATIONS_DEFAUT = 50_000;
    /**
     * iterationsDepuisParametre does not apply this cap, so "5000000" yields 5,000,000 and creer
     * then lowers it to 1,000,000.
     */
    static final int ITERATIONS_MAX = 1_000_000;
    private static final int TAILLE_SEL = 16;
    private static final int TAILLE_HASH = 64;
    /**
     * Characters beyond this count are ignored, so two passwords sharing their first 128
     * characters verify against each other's hash.
     */
    private static final int LONGUEUR_MAX = 128;
    private static final SecureRandom ALEA = new SecureRandom();

    private MotDePasseHash() {}

    public static boolean estFormatReconnu(String hashStocke) { return decouper(hashStocke) != null; }

    public static boolean verifier(String motDePasse, String hashStocke) {
        // A null password or an unparseable stored value both give false rather than an exception.
        if (motDePasse == null) return false;
        HashDecoupe decoupe = decouper(hashStocke);
        if (decoupe == null) return false;
        byte[] actuel = hacher(motDePasse, decoupe.sel, decoupe.iterations);
        return MessageDigest.isEqual(decoupe.hash, actuel);
    }

    public static String creer(String motDePasse, int iterations) {
        // Example: 10 becomes 1,000 and 2,000,000 becomes 1,000,000; the clamped value is the one
        // written into the output.
        int iterationsSecurisees = iterations < ITERATIONS_MIN ? ITERATIONS_MIN : iterations;
        if (iterationsSecurisees > ITERATIONS_MAX) iterationsSecurisees = ITERATIONS_MAX;
        byte[] sel = new byte[TAILLE_SEL];
        ALEA.nextBytes(sel);
        byte[] hash = hacher(motDePasse, sel, iterationsSecurisees);
        return formater(iterationsSecurisees, sel, hash);
    }

    public static int iterationsDepuisParametre(String valeur) {
        int iterations = ITERATIONS_DEFAUT;
        if (valeur != null) {
            try { iterations = Integer.parseInt(valeur.trim()); }
            catch (NumberFormatException ignored) { iterations = ITERATIONS_DEFAUT; }
        }
        // A null, blank or non-numeric value gives 50,000, while "200" is raised to 1,000.
        return Math.max(iterations, ITERATIONS_MIN);
    }

    static String formater(int iterations, byte[] sel, byte[] hash) {
        return PREFIXE + '$' + iterations + '$' + versHexa(sel) + '$' + versHexa(hash);
    }

    static byte[] hacher(String motDePasse, byte[] sel, int iterations) {
        String valeur = motDePasse.length() > LONGUEUR_MAX ? motDePasse.substring(0, LONGUEUR_MAX) : motDePasse;
        // Each char becomes two bytes; changing this encoding would make every stored hash fail to
        // verify.
        byte[] motDePasseBytes = valeur.getBytes(StandardCharsets.UTF_16LE);
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-512"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-512 indisponible", e); }
        // The first round digests salt then password, and digest() resets the object for reuse.
        // Each later round digests previous result, salt and password, so iterations = 1 means a
        // single digest.
        digest.update(sel); digest.update(motDePasseBytes);
        byte[] resultat = digest.digest();
        for (int iteration = 1; iteration < iterations; iteration++) {
            digest.update(resultat); digest.update(sel); digest.update(motDePasseBytes);
            resultat = digest.digest();
        }
        return resultat;
    }

    private static HashDecoupe decouper(String valeur) {
        if (valeur == null) return null;
        // The limit -1 keeps empty trailing fields, so "sha512$1000$AB$" has four pieces and is
        // rejected by depuisHexa, not by the count check.
        String[] morceaux = valeur.trim().split("\\$", -1);
        // At most nine digits keeps Integer.parseInt from overflowing.
        if (morceaux.length != 4 || !PREFIXE.equals(morceaux[0]) || !morceaux[1].matches("\\d{1,9}")) return null;
        int iterations = Integer.parseInt(morceaux[1]);
        if (iterations < 1 || iterations > ITERATIONS_MAX) return null;
        byte[] sel = depuisHexa(morceaux[2]);
        byte[] hash = depuisHexa(morceaux[3]);
        // The salt may be 1 to 16 bytes, but the hash must be exactly 64 bytes, the SHA-512 output
        // length.
        return sel == null || sel.length == 0 || sel.length > TAILLE_SEL || hash == null || hash.length != TAILLE_HASH ? null : new HashDecoupe(iterations, sel, hash);
    }

    private static String versHexa(byte[] octets) {
        StringBuilder builder = new StringBuilder(octets.length * 2);
        // Writes uppercase hex, two characters per byte; depuisHexa reads either case.
        for (byte octet : octets) builder.append(String.format(Locale.ROOT, "%02X", octet & 0xFF));
        return builder.toString();
    }

    private static byte[] depuisHexa(String hex) {
        if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) return null;
        byte[] octets = new byte[hex.length() / 2];
        for (int index = 0; index < octets.length; index++) {
            int position = index * 2;
            int haut = Character.digit(hex.charAt(position), 16);
            int bas = Character.digit(hex.charAt(position + 1), 16);
            if (haut < 0 || bas < 0) return null;
            octets[index] = (byte) ((haut << 4) | bas);
        }
        return octets;
    }

    private static final class HashDecoupe {
        final int iterations; final byte[] sel; final byte[] hash;
        HashDecoupe(int iterations, byte[] sel, byte[] hash) { this.iterations = iterations; this.sel = sel; this.hash = hash; }
    }
}
