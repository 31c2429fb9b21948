package com.taltatia.aoaplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that song tasks iterate while other threads add and remove; getAll returns a copy.
 */
final class ItemList<E> {
    private final List<E> items = new ArrayList<>();

    synchronized Collection<E> getAll() {
        return new ArrayList<>(items);
    }

    synchronized int size() {
        return items.size();
    }

    synchronized void add(E item) {
        if (!items.contains(item))
            items.add(item);
    }

    synchronized void remove(E item) {
        items.remove(item);
    }
}
