/*
 * Orders files newest first by comparing the second file's modification time with the first's.
 */
package de.telsalix.jaytrxpoc.data

import java.io.File

/** Backup-Dateien: neueste zuerst. */
internal class BackupFileDateComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) =
        compareValues(o2.lastModified(), o1.lastModified())
}
