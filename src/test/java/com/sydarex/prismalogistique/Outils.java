package com.sydarex.prismalogistique;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;


import com.sydarex.prismalogistique.controlers.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** What the tests share: starting the app as a launcher does, and waiting for its background work. */
public final class Outils {

    private Outils() {
    }

    public static MainActivity lancer() {
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
    }

    public static SharedPreferences stockage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STOCKAGE", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    public static void attendre(BooleanSupplier condition) {
        long limite = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Condition jamais remplie");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a message box other than the one given, and returns its message. */
    public static String attendreMessage(Dialog precedent) {
        attendre(() -> ShadowDialog.getLatestDialog() != precedent && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return messageDuDernierDialogue();
    }

    public static String messageDuDernierDialogue() {
        Dialog dialogue = ShadowDialog.getLatestDialog();
        return ((TextView) dialogue.findViewById(android.R.id.message)).getText().toString();
    }
}
