/*
 * Reads T from the generic superclass of an anonymous subclass, so it works only when that
 * subclass names a concrete type argument; the Type it returns fits JsonMapper.fromJson.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type: new TypeReference&lt;ArrayList&lt;AppItem&gt;&gt;() {}.getType() gives
 * ArrayList&lt;AppItem&gt;.
 */
public abstract class TypeReference<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
