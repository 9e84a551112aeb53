/*
 * Keeps the maxSize smallest elements under a comparator, using a bounded max-heap. Elements come
 * in through offer, addAll or addForced. threshold exposes the current cut-off, and toList or
 * mapToList drain the heap into ascending order. The static topN helper runs the whole cycle for
 * an iterable.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.function.Function;

/**
 * Keeps at most maxSize of the smallest offered elements according to the
 * provided Comparator; lists return them in ascending order.
 */
public final class TopN<T> {

    private final int maxSize;
    private final Comparator<? super T> comparator;
    /**
     * Ordered by the reversed comparator, so the head is the largest element kept, which is the
     * one to evict first.
     */
    private final PriorityQueue<T> heap;

    public static <T> TopN<T> create(int maxSize, Comparator<? super T> comparator) {
        // maxSize must be positive; the lambda supplies the rejected value for the failure
        // message.
        Preconditions.checkArgument(maxSize > 0, () -> maxSize);
        Preconditions.requireNonNull(comparator);
        return new TopN<>(maxSize, comparator);
    }

    private TopN(int maxSize, Comparator<? super T> comparator) {
        this.maxSize = maxSize;
        this.comparator = comparator;
        // Initial capacity is capped at 4096+1, so a huge maxSize does not preallocate a huge
        // array; the heap still grows on demand.
        this.heap = new PriorityQueue<>(Math.min(maxSize, 1024 * 4) + 1, comparator.reversed());
    }

    public TopN<T> addAll(Collection<T> elements) {
        elements.forEach(this::offer);
        return this;
    }

    /**
     * When full, e enters only if strictly smaller than the largest kept element, which is then
     * evicted. Ties keep the earlier element. Example with maxSize 3 and natural order: after 5, 1
     * and 4 the head is 5; offering 3 evicts 5 and leaves {1, 3, 4}, while offering 4 again
     * changes nothing.
     */
    public TopN<T> offer(T e) {
        Preconditions.requireNonNull(e);
        if (heap.size() == maxSize) {
            T head = heap.peek();
            if (comparator.compare(e, head) >= 0) {
                return this;
            } else {
                heap.poll();
            }
        }
        heap.add(e);
        return this;
    }

    /**
     * Unlike offer, always inserts and evicts the current largest even when e is larger, so the
     * result may no longer be the true smallest elements.
     */
    public TopN<T> addForced(T e) {
        Preconditions.requireNonNull(e);
        if (heap.size() == maxSize) {
            heap.poll();
        }
        heap.add(e);
        return this;
    }

    /**
     * Returns threshold below which any upcoming element must satisfy to be added to the TopN
     */
    public Optional<T> threshold() {
        // Empty until the heap is full; afterwards it is the head, and offer accepts only elements
        // comparing below it.
        return heap.size() == maxSize ? Optional.ofNullable(heap.peek()) : Optional.empty();
    }

    public List<T> toList() {
        return mapToList(t -> t);
    }

    /**
     * Drains the heap: each poll yields the largest remaining element, which is written from the
     * last index down, giving ascending order. After this call the TopN is empty, so a second call
     * returns an empty list.
     */
    public <F> List<F> mapToList(Function<? super T, ? extends F> f) {
        if (heap.isEmpty()) {
            return Collections.emptyList();
        }
        List<F> list = new ArrayList<>(heap.size());
        for (int i = 0; i < heap.size(); i++) {
            list.add(null); // fill so that set(i) below is valid
        }
        for (int i = heap.size() - 1; i >= 0; i--) {
            T curr = heap.poll();
            list.set(i, f.apply(curr));
        }
        return list;
    }

    /**
     * One-shot helper that creates a TopN, offers every value and returns them ascending. maxSize
     * must be positive, and no value may be null.
     */
    public static <T> List<T> topN(Iterable<? extends T> values, int maxSize, Comparator<? super T> comparator) {
        TopN<T> top = TopN.create(maxSize, comparator);
        values.forEach(top::offer);
        return top.toList();
    }

}
