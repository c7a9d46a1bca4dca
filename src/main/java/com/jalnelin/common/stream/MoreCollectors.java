/*
 * Thin wrappers over Guava's collectors into ImmutableSet or ImmutableList; null elements throw,
 * and the set drops duplicates, keeping first-seen order.
 */
package com.jalnelin.common.stream;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.stream.Collector;

public class MoreCollectors {

    public static <T> Collector<T, ?, ImmutableSet<T>> toImmutableSet() {
        return ImmutableSet.toImmutableSet();
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }
}
