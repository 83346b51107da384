/*
 * A list of file records that keeps running counts of incoming and outgoing entries alongside its
 * contents. Both single-element add overloads increment the counter that matches each record's
 * ReplicaType, and clear resets both counters to zero. The getters therefore report how many
 * records were added through those overloads since the last clear. The prioritize methods reorder
 * the list in place using the download-priority or upload-priority comparator.
 */
package com.pelvera.replicator.data;

import com.pelvera.replicator.comparators.PrioritizeDownloadsComparator;
import com.pelvera.replicator.comparators.PrioritizeUploadsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDataList extends ArrayList<FileData> {
    //region Attributes
    private final AtomicInteger nReplicaInCount = new AtomicInteger();
    private final AtomicInteger nReplicaOutCount = new AtomicInteger();
    //endregion

    //region Overrides
    @Override
    public boolean add(FileData fileData) {
        boolean bReturn = super.add(fileData);
        // FileData's constructor accepts only In or Out, so each add here changes exactly one
        // counter.
        ReplicaType replicaType = fileData.getReplicaType();
        if (replicaType == ReplicaType.In) {
            nReplicaInCount.addAndGet(1);
        } else if (replicaType == ReplicaType.Out) {
            nReplicaOutCount.addAndGet(1);
        }

        return bReturn;
    }

    @Override
    public void add(int index, FileData fileData) {
        super.add(index, fileData);

        ReplicaType replicaType = fileData.getReplicaType();
        if (replicaType == ReplicaType.In) {
            nReplicaInCount.addAndGet(1);
        } else if (replicaType == ReplicaType.Out) {
            nReplicaOutCount.addAndGet(1);
        }
    }

    @Override
    public void clear() {
        super.clear();
        nReplicaInCount.set(0);
        nReplicaOutCount.set(0);
    }
    //endregion

    //region Public methods
    public synchronized void prioritizeDownloads() {
        // Collections.sort is stable, so records the comparator treats as equal keep their
        // insertion order.
        Collections.sort(this, new PrioritizeDownloadsComparator());
    }

    public synchronized void prioritizeUploads() {
        Collections.sort(this, new PrioritizeUploadsComparator());
    }

    //region Getters
    public int getReplicaInCount() {
        return nReplicaInCount.get();
    }

    public int getReplicaOutCount() {
        return nReplicaOutCount.get();
    }
    //endregion
    //endregion
}
