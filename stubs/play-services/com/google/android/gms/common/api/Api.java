/* Stand-in for Google Play services (the host app these machines lack): only what SET Taxista calls. */
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public class Api {
}
