/*
 * Mutable row data for the file list, read by FileListAdapter.
 */
package model;

/**
 * One row of the file list: type 0 is a folder, 1 a file.
 */
public class FileEntry {
    public String name;
    public int type;
}
