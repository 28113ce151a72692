package app.options;

import a3.e_2;

import java.util.LinkedHashMap;

public final class CopiedOptions extends e_2 {

    /**
     * Adds every entry of options.a in its order; the value objects themselves are shared, not
     * copied.
     */
    public CopiedOptions(e_2 options) {
        super();
        ((LinkedHashMap) a).putAll((LinkedHashMap) options.a);
    }

    /** Parte de uma cópia de {@link DefaultOptions#INSTANCE}; o número não é usado. */
    public CopiedOptions(int i) {
        this(DefaultOptions.INSTANCE);
    }
}
