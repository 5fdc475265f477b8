package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the game's defaulted list (class_2371), not the game's code: a fixed-size list. */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> elements;

    private class_2371(List<E> elements) {
        this.elements = elements;
    }

    /** A list of the given size with every element set to fill. */
    public static <E> class_2371<E> method_10213(int size, E fill) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, fill)));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public E set(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
