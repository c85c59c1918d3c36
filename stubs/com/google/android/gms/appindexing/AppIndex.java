// Stand-in for Google Play services' AppIndex: the app-indexing API a GoogleApiClient is built with;
// AppIndexApi.start/end take the action and report it was recorded locally (nothing leaves the
// app); they fail when the client is not connected.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        public static Status start(GoogleApiClient client, Action action) {
            return answer(client, action);
        }

        public static Status end(GoogleApiClient client, Action action) {
            return answer(client, action);
        }

        private static Status answer(GoogleApiClient client, Action action) {
            if (client == null || !client.isConnected() || action == null) {
                return new Status(8, "Cliente de indexación no conectado");
            }
            return new Status(0, "OK");
        }
    }
}
