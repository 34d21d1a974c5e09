// Stand-in for Minecraft's net.minecraft.core.HolderSet: a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Minecraft's HolderSet is an interface; here it is one final class.
 */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = contents;
    }

    @SafeVarargs
    public static <T> HolderSet<T> m_205809_(Holder<T>... holders) { // direct
        return new HolderSet<>(List.of(holders));
    }

    @Override public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
