package extensions;

import java.lang.reflect.Constructor;

/** Loads the constructor of an optional extension class. */
public interface ConstructorSupplier {
    Constructor loadConstructor() throws ReflectiveOperationException;
}
