// Stand-in for Play services' ProviderInstaller: there is nothing to install here; the
// platform's security provider is used as it is, so installIfNeeded returns normally.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // Nothing to install.
    }
}
