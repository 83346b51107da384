package com.pelvera.replicator.comparators;

import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.ReplicaType;

import java.util.Comparator;

/**
 * Puts the files to replicate that are uploads (replica type Out) first. The sort is stable, so the
 * files keep their order within each type.
 */
public class PrioritizeUploadsComparator implements Comparator<FileData> {

    @Override
    public int compare(FileData left, FileData right) {
        return Integer.compare(rank(left), rank(right));
    }

    private static int rank(FileData fileData) {
        return fileData.getReplicaType() == ReplicaType.Out ? 0 : 1;
    }
}
