// Stand-in for Google Play services' com.google.android.gms.common.api.Api: the token of an API
// added to a GoogleApiClient. No Play services on this machine; the stand-in client serves its
// APIs itself, so an Api here carries nothing.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
