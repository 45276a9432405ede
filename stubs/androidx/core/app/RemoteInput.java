/* Stand-in for androidx RemoteInput (not served here): wraps the framework android.app.RemoteInput. */
package androidx.core.app;

import android.content.Intent;
import android.os.Bundle;

public class RemoteInput {
    final android.app.RemoteInput remoteInput;

    private RemoteInput(android.app.RemoteInput remoteInput) {
        this.remoteInput = remoteInput;
    }

    /**
     * The typed replies of a remote-input broadcast, by result key, or null when it has none.
     */
    public static Bundle getResultsFromIntent(Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }

    public static class Builder {
        private final android.app.RemoteInput.Builder builder;

        public Builder(String resultKey) {
            builder = new android.app.RemoteInput.Builder(resultKey);
        }

        public Builder setLabel(CharSequence label) {
            builder.setLabel(label);
            return this;
        }

        public RemoteInput build() {
            return new RemoteInput(builder.build());
        }
    }
}
