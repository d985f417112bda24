// Stand-in for Realm Java (io.realm:realm-android-library), which compiles here but can't run on the JVM:
// marks the field that keys a model class in the in-memory store (see io.realm.Realm).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
