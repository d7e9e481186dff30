// Stand-in for Google Play services (not part of this program): the connection result code the project reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
