// Stand-in for Play services' GooglePlayServicesNotAvailableException: thrown when Play
// services are missing (never thrown by the stand-in ProviderInstaller).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
