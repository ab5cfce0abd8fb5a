package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FonctionUtils {

// 🔹 Encoder une chaîne en Base64 avec UTF-8
    public static String convertToBase64(String input) {
    // Base64.DEFAULT inserts line breaks and a trailing newline, unlike the NO_WRAP output of
    // getBase64String. A null input throws.
    byte[] utf8Bytes = input.getBytes(StandardCharsets.UTF_8); // Convertit en UTF-8
    return Base64.encodeToString(utf8Bytes, Base64.DEFAULT);   // Encode en Base64
}
    /**
     * Returns null for malformed Base64. decodeByteArray also returns null when the bytes are not
     * a decodable image.
     */
    public static Bitmap getB64ToBitmap(String base64) {
        try {
            byte[] base64Bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    public static String getBase64String(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The JPEG quality is fixed at 90 here, while the private overload takes it as a
        // parameter.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream); // Compress to JPEG format
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP); // Return Base64 string without line breaks
    }

    /**
     * Décode une chaîne Base64 en Bitmap sous-échantillonné pour une vignette.
     * <p>
     * Utilise {@link BitmapFactory.Options#inSampleSize} (puissances de 2) pour charger une version
     * sous-échantillonnée de l'image sans allouer le bitmap pleine résolution.
     *
     * @param base64    Chaîne Base64 de l'image d'origine
     * @param tailleMax Taille cible en pixels : le sous-échantillonnage s'arrête avant que les deux
     *                  dimensions passent sous cette valeur
     * @return la vignette, ou null si la chaîne est invalide ou illisible
     */
    public static Bitmap getVignetteFromBase64(String base64, int tailleMax) {
        try {
            byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            // Undecodable data leaves them non-positive, which the check below catches.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            // Double le diviseur tant qu'après un nouveau sous-échantillonnage une dimension resterait >= tailleMax
            int inSampleSize = 1;
            // For example, 4000x3000 with tailleMax 500 stops at 8, because the next halving would
            // give 250x187, and decodes to 500x375. tailleMax must be positive for the loop to
            // end.
            while ((options.outWidth / (inSampleSize * 2)) >= tailleMax
                    || (options.outHeight / (inSampleSize * 2)) >= tailleMax) {
                inSampleSize *= 2;
            }

            // A fresh Options object leaves inJustDecodeBounds false, so the pixels are actually
            // decoded.
            BitmapFactory.Options optionsDecodage = new BitmapFactory.Options();
            optionsDecodage.inSampleSize = inSampleSize;
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, optionsDecodage);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lit une image depuis un chemin de fichier et la retourne encodée en Base64 (JPEG).
     *
     * <p>Utilise {@link BitmapFactory.Options#inSampleSize} (puissances de 2) pour décoder directement
     * une version sous-échantillonnée de l'image, sans allouer le bitmap pleine résolution.
     *
     * @param cheminFichier chemin absolu du fichier image sur le stockage local
     * @param tailleMax     taille cible en pixels : le sous-échantillonnage s'arrête avant que les
     *                      deux dimensions passent sous cette valeur
     * @param qualiteJpeg   qualité de compression JPEG (0 à 100)
     * @return la chaîne Base64, ou {@code null} si le fichier est absent ou illisible
     */
    public static String getBase64FromImageFile(String cheminFichier, int tailleMax, int qualiteJpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A missing or unreadable file leaves the bounds non-positive, and null is returned before
        // any pixel allocation.
        BitmapFactory.decodeFile(cheminFichier, options);

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // Double le diviseur tant qu'après un nouveau sous-échantillonnage une dimension resterait >= tailleMax
        int inSampleSize = 1;
        // Uses the same rule as getVignetteFromBase64. The larger side ends between tailleMax and
        // twice tailleMax when it starts above that range.
        while ((options.outWidth / (inSampleSize * 2)) >= tailleMax
                || (options.outHeight / (inSampleSize * 2)) >= tailleMax) {
            inSampleSize *= 2;
        }

        BitmapFactory.Options optionsDecodage = new BitmapFactory.Options();
        optionsDecodage.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(cheminFichier, optionsDecodage);
        if (bitmap == null) return null;

        // The finally block recycles whichever bitmap was returned, after encoding. If a rotated
        // copy was made, the original was already recycled inside appliquerOrientationExif.
        try {
            // Lire l'orientation EXIF et appliquer la rotation si nécessaire
            bitmap = appliquerOrientationExif(bitmap, cheminFichier);
            return getBase64String(bitmap, qualiteJpeg);
        } finally {
            bitmap.recycle();
        }
    }

    private static String getBase64String(Bitmap bitmap, int qualite) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, qualite, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Lit la métadonnée EXIF {@link ExifInterface#TAG_ORIENTATION} du fichier et applique
     * la rotation nécessaire au bitmap.
     *
     * @param bitmap        le bitmap décodé (sous-échantillonné ou non)
     * @param cheminFichier chemin absolu du fichier image source
     * @return le bitmap corrigé, ou le bitmap original si aucune transformation n'est nécessaire
     */
    private static Bitmap appliquerOrientationExif(Bitmap bitmap, String cheminFichier) {
        try {
            // EXIF is read from the file because the decoded bitmap carries no metadata.
            ExifInterface exif = new ExifInterface(cheminFichier);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            int degres;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degres = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degres = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degres = 270;
                    break;
                default:
                    // ORIENTATION_NORMAL et orientations avec flip : on retourne le bitmap tel quel
                    return bitmap;
            }

            // A rotation of 90 or 270 degrees swaps the width and height of the result.
            Matrix matrix = new Matrix();
            matrix.postRotate(degres);
            Bitmap bitmapTourne = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same instance, which must not be recycled because it is
            // returned.
            if (bitmapTourne != bitmap) {
                bitmap.recycle();
            }
            return bitmapTourne;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Only an active Wi-Fi or mobile network counts, and other network types return false. Whether
     * the network is connected is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }
}
