// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** A step of a TransformsChain: maps one pixel value to another. */
public abstract class Transform {
    Transform() {
    }

    abstract double apply(double value);
}
