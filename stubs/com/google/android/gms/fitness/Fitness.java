// Stands in for Google Fit's Fitness entry point (com.google.android.gms:play-services-fitness, not
// served): hands out the history client, whose reads answer with what this device holds.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient();
    }
}
