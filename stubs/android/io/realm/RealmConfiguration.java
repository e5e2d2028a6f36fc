// Stand-in for Realm's configuration (see io.realm.Realm): names the store in the app's files.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;

    RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        /**
         * The version is ignored here; Realm checks it against the stored file.
         */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.context.getFilesDir(), "default.realm").getPath());
        }
    }
}
