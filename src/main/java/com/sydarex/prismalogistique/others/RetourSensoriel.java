/*
 * Maps a scan outcome name to a tone, a duration and a vibration waveform, then plays both. jouer
 * picks these three values in a switch, then calls jouerSon before vibrer. A null or unknown input
 * returns without any feedback. Each helper catches RuntimeException and only logs it, so a
 * failing speaker or vibrator never reaches the caller. Calls share no state: every sound creates
 * its own ToneGenerator, which is released later on the main looper.
 */
package com.sydarex.prismalogistique.others;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Retour sensoriel minimal des scans (son + vibration).
 *
 * Chaque signal sonore est doublé par une vibration.
 *
 * Les trois événements sont distincts pour qu'un opérateur ne puisse pas
 * les confondre :
 *  - "succes" : un bip très court (scan validé, léger).
 *  - "alerte" : double vibration — informative, non bloquante.
 *  - "erreur" : tonalité d'erreur prolongée (vibration longue) — à corriger.
 */
public final class RetourSensoriel {

    private static final String TAG = "RETOUR_SENSORIEL";
    /**
     * Volume on the ToneGenerator 0–100 scale.
     */
    private static final int VOLUME_BIPS = 90;

    private RetourSensoriel() {}

    /** Joue le retour correspondant au type demandé ("succes" / "alerte" / "erreur"). */
    public static void jouer(Context contexte, String type) {
        // A null context or type gives neither sound nor vibration.
        if (contexte == null || type == null) return;

        int frequence;
        int dureeSon;
        long[] motifVibration;

        switch (type) {
            case "succes":
                // Bip court : facile à distinguer d'une alerte.
                frequence = ToneGenerator.TONE_PROP_ACK;
                dureeSon = 150;
                // Waveform entries alternate wait and buzz durations in milliseconds, starting
                // with a wait: here there is no delay, then a 40 ms buzz.
                motifVibration = new long[] {0, 40};
                break;
            case "erreur":
                // Tonalité d'erreur longue.
                frequence = ToneGenerator.TONE_SUP_ERROR;
                dureeSon = 600;
                motifVibration = new long[] {0, 450};
                break;
            case "alerte":
                // Info non bloquante.
                frequence = ToneGenerator.TONE_PROP_BEEP2;
                dureeSon = 300;
                // The pattern is no wait, 120 ms on, 100 ms off and 120 ms on, which gives two
                // pulses over 340 ms.
                motifVibration = new long[] {0, 120, 100, 120};
                break;
            default:
                // An unrecognised type string returns before anything is played.
                return;
        }

        jouerSon(frequence, dureeSon);
        vibrer(contexte, motifVibration);
    }

    private static void jouerSon(int frequence, int dureeSon) {
        try {
            ToneGenerator generateur = new ToneGenerator(
                    AudioManager.STREAM_NOTIFICATION, VOLUME_BIPS);
            // The release is posted for 200 ms after the tone's length, for example 600 + 200 =
            // 800 ms for "erreur", so the generator is not freed while it is still sounding.
            generateur.startTone(frequence, dureeSon);

            // On libère le générateur après la fin du son pour éviter les fuites.
            new Handler(Looper.getMainLooper())
                    .postDelayed(generateur::release, dureeSon + 200L);
        } catch (RuntimeException e) {
            // Certains terminaux peuvent lever une erreur :
            // on ne doit jamais faire planter le scan, on se contente de journaliser.
            Log.w(TAG, "Son indisponible : " + e.getMessage());
        }
    }

    private static void vibrer(Context contexte, long[] motif) {
        try {
            Vibrator vibreur = (Vibrator) contexte.getSystemService(Context.VIBRATOR_SERVICE);
            // A device without a vibrator simply returns, and the sound has already played by this
            // point.
            if (vibreur == null || !vibreur.hasVibrator()) return;
            // A repeat index of -1 plays the pattern once without looping.
            vibreur.vibrate(VibrationEffect.createWaveform(motif, -1));
        } catch (RuntimeException e) {
            Log.w(TAG, "Vibration indisponible : " + e.getMessage());
        }
    }
}
