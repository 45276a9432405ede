/* Stand-in for androidx Person (not served here): wraps the framework android.app.Person. */
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

public class Person {
    final android.app.Person person;

    private Person(android.app.Person person) {
        this.person = person;
    }

    public static class Builder {
        /**
         * The framework Person needs API level 28; the androidx Person does not.
         */
        private final android.app.Person.Builder builder = new android.app.Person.Builder();

        public Builder setIcon(IconCompat icon) {
            builder.setIcon(icon == null ? null : icon.toIcon());
            return this;
        }

        public Builder setName(CharSequence name) {
            builder.setName(name);
            return this;
        }

        public Person build() {
            return new Person(builder.build());
        }
    }
}
