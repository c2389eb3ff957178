// Stand-in for the Cast framework's media track (com.google.android.gms.cast.MediaTrack): the app
// only names the type (and passes null lists of it).
package com.google.android.gms.cast;

public class MediaTrack {
}
