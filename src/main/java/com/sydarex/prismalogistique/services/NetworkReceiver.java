/*
 * Checks on each broadcast whether the active network uses Wi-Fi or cellular, then either forwards
 * that flag to a Listener or, when there is none, shows or dismisses a blocking error dialog
 * itself. testNet does the check and can also be called directly; onReceive chooses between the
 * listener and the built-in dialog.
 */
package com.sydarex.prismalogistique.services;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.Window;

import com.sydarex.prismalogistique.R;

public class NetworkReceiver extends BroadcastReceiver {

    public interface Listener {
        void onNetworkStateChanged(boolean isConnected);
    }

    private final Listener listener;
    /**
     * Last dialog shown by onReceive, kept so that a later broadcast can dismiss it before showing
     * another one or once the network returns.
     */
    Dialog dialog;

    /**
     * The no-argument form leaves the listener null, which selects the built-in dialog handling.
     */
    public NetworkReceiver() {
        this(null);
    }

    public NetworkReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScanMode", "hello2 ");
        boolean isConnected = testNet(context);

        if (listener != null) {
            listener.onNetworkStateChanged(isConnected);
        } else {
            // Default UI handling if no listener is provided
            if (isConnected) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else {
                // Dismissing first keeps repeated offline broadcasts from stacking dialogs;
                // because of setCancelable(false), only a later broadcast can remove the dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_erreur);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        }
    }

    public boolean testNet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Only Wi-Fi or cellular transports count as connected; an active network on
                // another transport, or missing capabilities, yields false.
                if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                    isConnected = true;
                }
            }
        }

        return isConnected;
    }

}
