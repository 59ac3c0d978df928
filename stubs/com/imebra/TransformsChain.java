// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

import java.util.ArrayList;
import java.util.List;

/** Transforms applied one after the other, in the order they were added. */
public class TransformsChain {
    private final List<Transform> transforms = new ArrayList<>();

    /** Creates an empty chain. */
    public TransformsChain() {
    }

    /** Appends a transform to the chain. */
    public void addTransform(Transform transform) {
        transforms.add(transform);
    }

    boolean isEmpty() {
        return transforms.isEmpty();
    }

    double apply(double value) {
        for (Transform transform : transforms) {
            value = transform.apply(value);
        }
        return value;
    }
}
