/*
 * Copies one file-replication record from the current row of an Android Cursor into final fields:
 * file name, status, replica direction, block size, block count, current block and server id. The
 * constructor reads every value once, so the object does not follow later cursor movement.
 */
package com.pelvera.replicator.data;

import android.database.Cursor;

import java.io.File;

import xone.utils.CursorUtils;

public class FileData {
    //region Attributes
    private final String sFileName;
    private final int nStatus;
    private final ReplicaType replicaType;
    private final int nBlockSize;
    private final int nBlocks;
    private final int nBlock;
    private final int nIdServer;
    //endregion

    //region Constructors
    public FileData(Cursor cursor) {
        sFileName = CursorUtils.getString(cursor, "FILENAME");
        nStatus = CursorUtils.getInt(cursor, "STATUS");
        // Throws IllegalArgumentException unless the REPLICATYPE column holds 0 (In) or 1 (Out),
        // so a built FileData never has a null type.
        replicaType = ReplicaType.toEnum(CursorUtils.getInt(cursor, "REPLICATYPE"));
        nBlockSize = CursorUtils.getInt(cursor, "BLOCKSIZE");
        nBlocks = CursorUtils.getInt(cursor, "BLOCKS");
        nBlock = CursorUtils.getInt(cursor, "BLOCK");
        nIdServer = CursorUtils.getInt(cursor, "IDSERVER");
    }
    //endregion

    //region Public methods
    public String getFileName() {
        return sFileName;
    }

    public int getStatus() {
        return nStatus;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    public int getBlockSize() {
        return nBlockSize;
    }

    public int getBlocks() {
        return nBlocks;
    }

    public int getBlock() {
        return nBlock;
    }

    public int getIdServer() {
        return nIdServer;
    }

    public File getFile() {
        // Creates a new File from the stored name on each call and does not touch the file system.
        return new File(sFileName);
    }
    //endregion

}
