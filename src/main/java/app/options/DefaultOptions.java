/*
 * Holds one shared instance of an options type that adds no members.
 */
package app.options;

import a3.e_2;

public final class DefaultOptions extends e_2 {

    public static final DefaultOptions INSTANCE = new DefaultOptions();
}
