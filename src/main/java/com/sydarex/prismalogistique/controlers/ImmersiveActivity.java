package com.sydarex.prismalogistique.controlers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base des ecrans du terminal : les barres systeme sont masquees (mode immersif) a chaque fois
 * que l'ecran reprend le focus ; un glissement depuis le bord les montre un instant.
 */
public class ImmersiveActivity extends AppCompatActivity {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            masquerBarresSysteme();
        }
    }

    private void masquerBarresSysteme() {
        WindowInsetsControllerCompat controleur =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controleur != null) {
            controleur.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controleur.hide(WindowInsetsCompat.Type.systemBars());
        }
    }
}
