package reflect;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends Reflective {
    /**
     * call takes positional arguments; callBy takes them in a map.
     */
    Object call(Object... args);
    Object callBy(Map args);

    List getParameters();

    ReflectType getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();
    boolean isFinal();
    boolean isOpen();
}
