/*
 * Stand-in for a minified library class that app.options extends (no public counterpart is known):
 * the smallest class under that name, holding the ordered options map that CopiedOptions copies.
 */
package a3;

import java.util.LinkedHashMap;

public class e_2 {
    public final LinkedHashMap<Object, Object> a = new LinkedHashMap<>();
}
