// Stand-in for Google Play services' Api: names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** Options of an API. */
    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {

            private NoOptions() {
            }
        }
    }

    /** What the API does when a client built with it connects or disconnects (stand-in only). */
    public interface Connector {

        void connected(GoogleApiClient client);

        void disconnected(GoogleApiClient client);
    }

    final Connector connector;

    public Api(final Connector connector) {
        this.connector = connector;
    }
}
