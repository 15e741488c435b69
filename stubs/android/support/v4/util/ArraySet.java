// Stand-in for the support library's ArraySet (support-v4): a java.util set under its name.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
