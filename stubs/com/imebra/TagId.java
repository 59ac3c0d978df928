// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** Identifies a DICOM tag by its group and element numbers. */
public class TagId {
    private final int group;
    private final int element;

    /** Creates the tag (group, element), for example (0x28, 0x1050) for Window Center. */
    public TagId(int group, int element) {
        this.group = group;
        this.element = element;
    }

    int key() {
        return (group << 16) | (element & 0xFFFF);
    }
}
