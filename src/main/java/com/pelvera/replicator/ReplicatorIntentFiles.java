/*
 * Runs one file replication cycle as a background job: it loads an app's pending file queue,
 * orders it by the configured priority, uploads outgoing files in blocks and downloads incoming
 * ones. enqueueCycle puts only the app name in the intent, and onHandleWork resolves the
 * descriptor and stores it, the application context, the replica URLs and an optional WebSocket
 * transport in fields. The send and download methods all read those fields, so they must only run
 * after onHandleWork has set them. Uploads open a transfer with command 15, resume from the block
 * index the server replies with, and send each block with command 16 plus a CRC. Downloads use the
 * WebSocket transport when present and HTTP otherwise, and results are written back to the queue
 * database as status codes.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.JobIntentService;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.utils.ConnectionQuality;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.connections.WebSocketTransportV2;
import com.pelvera.replicator.data.FileDataList;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.data.ReplicatorFilesPriority;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import xone.utils.IntentUtils;

/**
 * JobIntentService worker whose fields hold per-cycle state; they are overwritten at the start of
 * every onHandleWork run.
 */
public class ReplicatorIntentFiles extends JobIntentService {
    
    /**
     * Replica endpoints taken from the descriptor each cycle and passed unchanged to every
     * transferData and WebSocket download call.
     */
    private String [] sReplicaUrls;

    /**
     * Candidate upload block sizes, used only when the descriptor's packet size is zero or
     * negative; 32KB is the fallback for any unmatched connection quality.
     */
    private static final int BLOCK_SIZE_32KB = 32 * 1024;
    private static final int BLOCK_SIZE_64KB = 64 * 1024;
    private static final int BLOCK_SIZE_128KB = 128 * 1024;
    private static final int BLOCK_SIZE_256KB = 256 * 1024;
    private static final int BLOCK_SIZE_512KB = 512 * 1024;

    /**
     * Set in onHandleWork and read by every helper below, including markFileWithStatus, which
     * passes appContext to the database helper.
     */
    private AppDescriptor appDescriptor;
    private Context appContext;
    private WebSocketTransportV2 wsTransport;
    
    /**
     * Uses the application context so the enqueued work does not hold the caller's context. The
     * descriptor itself is not passed; onHandleWork looks it up again by name, and the fixed job
     * id makes every request share one work queue.
     */
    public static void enqueueCycle(Context ctx, AppDescriptor appDescriptor) {
        RplLogger.LogVerbose(" *** RPLFILE: Attempting to enqueue new work.");
        Context appCtx = ctx.getApplicationContext();
        Intent intent = new Intent();
        intent.putExtra("com.pelvera.android.framework.appname", appDescriptor.getAppName());
        enqueueWork(appCtx, ReplicatorIntentFiles.class, R.id.job_id_replicator_files, intent);
        RplLogger.LogVerbose(" *** RPLFILE: Work enqueued successfully.");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each early return below ends the cycle without touching the queue, and any exception is
        // logged and swallowed so the job always completes.
        try {
            RplLogger.LogVerbose(" *** RPLFILE: ReplicatorIntentFiles starting cycle.");

            if(null == intent) {
                RplLogger.LogError(" *** RPLFILE: Invoked with null intent parameter, skipping cycle");
                return;
            }

            final String appName = IntentUtils.SafeGetString(intent, "com.pelvera.android.framework.appname");
            if(TextUtils.isEmpty(appName)) {
                RplLogger.LogError(" *** RPLFILE: No app name found in intent");
                return;
            }

            this.appDescriptor = AppDescriptor.get(getApplicationContext(), appName);
            if(null == appDescriptor) {
                RplLogger.LogError(" *** RPLFILE: Application descriptor not found");
                return;
            }
            else if(!appDescriptor.getRestrictions().isReplicaFilesWithMobileDataAllowed()) {
                if(RplUtils.isOnMobileDataNetwork(getApplicationContext())) {
                    RplLogger.LogDebug(" *** RPLFILE: Skipped cycle because of mobile data network restriction");
                    return;
                }
            }

            // Assigned only after the descriptor and network checks pass, so helpers that need the
            // context are never reached with a descriptor from a rejected run.
            this.appContext = getApplicationContext();

            // Get replica URLs
            this.sReplicaUrls = appDescriptor.getReplicaAddress();

            // The queue is selected by the replica license, and a null or empty list ends the
            // cycle immediately.
            FileDataList files = DatabaseFilesHelper.getFileList(appContext, appDescriptor.getReplicaLicense());

            if(null == files) {
                RplLogger.LogVerbose(" *** RPLFILE: List of pending files is null. Finishing cycle");
                return;
            }
            else if( 0 == files.size()) {
                RplLogger.LogVerbose(" *** RPLFILE: No files ready to be sent or received found. Finishing cycle");
                return;
            }

            // Only the Downloads and Uploads values reorder the list; any other priority keeps the
            // order returned by the database helper.
            ReplicatorFilesPriority filesPriority = appDescriptor.getReplicatorFilesPriority();

            if(filesPriority == ReplicatorFilesPriority.Downloads) {
                RplLogger.LogVerbose(" *** RPLFILE: Prioritizing file downloads");
                files.prioritizeDownloads();
            } else if(filesPriority == ReplicatorFilesPriority.Uploads) {
                RplLogger.LogVerbose(" *** RPLFILE: Prioritizing file uploads");
                files.prioritizeUploads();
            }

            final int iReplicaOutCount = files.getReplicaOutCount(), iReplicaInCount = files.getReplicaInCount();

            if(iReplicaOutCount > 0) {
                RplLogger.LogVerbose(" *** RPLFILE: Found " + iReplicaOutCount + " files ready to be sent");
            } else {
                RplLogger.LogVerbose(" *** RPLFILE: Nothing to send");
            }

            if(iReplicaInCount > 0) {
                RplLogger.LogVerbose(" *** RPLFILE: Found " + iReplicaInCount + " files ready to be received");
            } else {
                RplLogger.LogVerbose(" *** RPLFILE: Nothing to receive");
            }

            // The transport is created only in WebSocket mode; downloadFileData checks it for null
            // before using it and otherwise falls back to HTTP.
            if(appDescriptor.isWebSocketMode()) {
                this.wsTransport = new WebSocketTransportV2(
                        appContext,
                        appDescriptor,
                        appDescriptor.getRemoteBrokerParams());
            }

            // A failed upload (false from sendOneFile) stops the whole loop, including downloads
            // later in the list, while downloads never stop it.
            for( int i = 0; i < files.size() ; i++ ) {
                if (files.get(i).getReplicaType() == ReplicaType.Out) {
                    boolean bSent = sendOneFile(appDescriptor.getAppName(), files.get(i).getFileName());
                    if (!bSent) {
                        break;
                    }
                } else {
                    downloadOneBrokerFile(files.get(i).getFileName(), appDescriptor.getFileDownloadUrl());
                }
            }
        } catch (Exception e) {
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
        } finally {
            RplLogger.LogVerbose(" *** RPLFILE: Cycle finished");
        }
    }

    /**
     * Formats the current time with the default locale's date-time style; the string is sent as
     * the "ts" parameter of both upload commands.
     */
    private String getTS() {
        Calendar dateNow = GregorianCalendar.getInstance(); 
        DateFormat dTS = SimpleDateFormat.getDateTimeInstance();
        return dTS.format(dateNow.getTime());
    }

    /**
     * Converts the block buffer to a byte array and delegates to the byte-array overload.
     */
    private int sendBufferData(
            String sAppName,
            xone.utils.ByteArrayBuffer buffer,
            String sFileId,
            String sBlocks,
            String sBlockSize,
            String sBlockNumber) {
        return sendBufferData(
                sAppName,
                buffer.toByteArray(),
                sFileId,
                sBlocks,
                sBlockSize,
                sBlockNumber);
    }
        
    /**
     * Returns the server's status code for one block, where the caller treats 0 as success; 20 is
     * returned when no session can be obtained and 17 when there is no response or any exception
     * occurs.
     */
    private int sendBufferData(
            String sAppName,
            byte [] data,
            String sFileId,
            String sBlocks,
            String sBlockSize,
            String sBlockNumber) {

        try {
            if(!isOnline()) {
                return 20;
            }

            // Read after isOnline because that call may log on and replace the session id.
            byte [] sid = appDescriptor.getSessionId();

            if (appDescriptor.getLogLevel() > 4) {
                RplLogger.LogDebug(
                        " *** RPLFILE Current session ID: <hidden>"
                                + " App name: "
                                + sAppName);
            }

            final String sTS = getTS();
            // The CRC is computed over exactly the bytes placed in the "data" binary parameter, so
            // both always describe the same block.
            final String sCRC = new RplCRC().getHexCrc(data);

            RplCommand cmd = new RplCommand();

            cmd.setCommand( 16 );
            cmd.setSID(sid);    
            cmd.setParam("id", sFileId);
            cmd.setParam("ts", sTS);
            cmd.setParam("blocks", sBlocks);
            cmd.setParam("blocksize", sBlockSize);
            cmd.setParam("block", sBlockNumber);
            cmd.setParam("crc", sCRC);
            cmd.setBinParam("data" , data);

            if (appDescriptor.getLogLevel() >= 4) {
                RplLogger.LogDebug(
                        " *** RPLFILE Preparing RPLC_BTS command."
                                + "\nID: " + sFileId
                                + "\nTS: " + sTS
                                + "\nBlocks: " + sBlocks
                                + "\nBlock size: " + sBlockSize
                                + "\nBlock: " + sBlockNumber
                                + "\nCRC: " + sCRC
                                + "\nData (size only): " + data.length);
            }

            byte [] out_data = cmd.prepareBuffer(appDescriptor);

            if (appDescriptor.getLogLevel() >= 4) {
                RplLogger.LogDebug(" *** RPLFILE Sending RPLC_BTS command.");
            }

            RplCommand recvCmd = appDescriptor.transferData(
                    sReplicaUrls,
                    out_data,
                    appDescriptor.getTimeOut());

            // A missing response is reported as 17, the same code used for exceptions, so the
            // caller cannot tell the two apart.
            if(null == recvCmd)
                return 17;

            int iCode = recvCmd.getRetStatus();

            if (appDescriptor.getLogLevel() >= 4) {
                RplLogger.LogDebug(
                        " *** RPLFILE RPLC_BTS command sent, response code: " + iCode);
            }

            return iCode;
        } catch (Exception e) {
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
            return 17;
        }
    }

    /**
     * Returns false only when no session can be established before the init command; every other
     * outcome returns true so the cycle moves on to the next queue entry.
     */
    private boolean sendOneFile( String sAppName, String sLocalFileName) {
        File file = new File(sLocalFileName);

        InputStream in = null;
        FileInputStream fIn = null;

        try {
            if (appDescriptor.getLogLevel() > 0) {
                RplLogger.LogVerbose(" *** RPLFILE: Start sending file: " + file.getName());
            }

            // If the stored path no longer exists, this may switch to a same-named file in the app
            // files folder and update the queue entry.
            file = findPendingFile(file);

            if (!file.exists()) {
                RplLogger.LogError(" *** RPLFILE ERROR: File does not exist: " + file.getAbsolutePath());
                return true;
            }

            if (!file.isFile()) {
                RplLogger.LogError(" *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: " + file.getAbsolutePath());
                return true;
            }
        } catch (Exception e) {
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
        }

        try {
            // A positive packet size from the descriptor is used as is; zero or negative selects a
            // size from the measured connection quality.
            int iBlockSize = appDescriptor.getPacketSize();
            
            if(iBlockSize <= 0) {
                final ConnectionQuality connQuality = Utils.getConnectionQuality(getApplicationContext());
                switch(connQuality) {
                    case VERY_SLOW:
                        RplLogger.LogVerbose(" *** RPLFILE: Very slow network");
                        iBlockSize = BLOCK_SIZE_64KB;
                        break;
                    case SLOW:
                        RplLogger.LogVerbose(" *** RPLFILE: Slow network");
                        iBlockSize = BLOCK_SIZE_128KB;
                        break;
                    case FAST:
                        RplLogger.LogVerbose(" *** RPLFILE: Fast network");
                        iBlockSize = BLOCK_SIZE_256KB;
                        break;
                    case VERY_FAST:
                        RplLogger.LogVerbose(" *** RPLFILE: Very fast network");
                        iBlockSize = BLOCK_SIZE_512KB;
                        break;
                    default:
                        iBlockSize = BLOCK_SIZE_32KB;
                }
            }

            // The length is read once here; later growth or shrinkage of the file is not reflected
            // in the block count sent to the server.
            long lBlockSize = iBlockSize, lTotalFileSize = file.length();
            
            RplLogger.LogVerbose(" *** RPLFILE: Total file size: " + lTotalFileSize);

            // An empty file is skipped without marking any status, so it stays queued for the next
            // cycle.
            if(0 == lTotalFileSize) {
                RplLogger.LogVerbose(" *** RPLFILE ERROR, total file size is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            // Ceiling division: a 307200-byte file with 131072-byte blocks gives 2 full blocks
            // plus a 45056-byte remainder, so 3 blocks.
            long lBlocks = (lTotalFileSize / lBlockSize) + (lTotalFileSize % lBlockSize > 0 ? 1 : 0);

            RplLogger.LogVerbose(" *** RPLFILE: Number of blocks: " + lBlocks);

            if(0 == lBlocks) {
                RplLogger.LogVerbose(" *** RPLFILE ERROR, number of blocks is 0. Is the file open by another process? Skipping and retrying in next replica cycle");
                return true;
            }

            // Failing to get a session is the only case that returns false and stops the remaining
            // queue for this cycle.
            if (!isOnline()) {
                RplLogger.LogError(" *** RPLFILE ERROR: Logon error");
                return false;
            }

            // The init command announces the file name, block size and block count; its response
            // supplies the transfer id and the starting block.
            final RplCommand cmdInit = new RplCommand();
            cmdInit.setCommand( 15 );
            cmdInit.setParam("file", file.getName() );
            cmdInit.setParam("blocksize", String.valueOf(iBlockSize));

            if(appDescriptor.getLogLevel() > 0)
                RplLogger.LogVerbose(" *** RPLFILE: Package size: " + iBlockSize);

            cmdInit.setParam("blocks", String.valueOf(lBlocks));
            cmdInit.setParam("ts", getTS());
            cmdInit.setParam("cpx", "0");
            cmdInit.setSID(appDescriptor.getSessionId());

            if (appDescriptor.getLogLevel() > 4) {
                RplLogger.LogDebug(
                        " *** RPLFILE SEND: Current SID: <hidden>"
                                + " App name: "
                                + sAppName);
            }

            if(appDescriptor.getLogLevel() > 0) {
                RplLogger.LogVerbose(" *** RPLFILE: Preparing data buffer");
            }

            final byte [] dataSend = cmdInit.prepareBuffer(appDescriptor);

            final RplCommand recvCmd = appDescriptor.transferData(
                sReplicaUrls,
                dataSend,
                appDescriptor.getTimeOut());

            if(null == recvCmd) {
                RplLogger.LogError(" *** RPLFILE: RplCommand is null");
            }

            // A missing or non-zero response returns without marking a status, so the file remains
            // pending for a later cycle.
            if(null == recvCmd) {
                RplLogger.LogError(" *** RPLFILE ERROR: Communication error");
                return true;
            } else if(0 != recvCmd.getRetStatus()) {
                RplLogger.LogError(" *** RPLFILE ERROR: " + recvCmd.getStringResult());
                return true;
            }

            // Stores the block count and size in the queue before any data is sent, so progress
            // written later can be related to the total.
            setBlocksData(
                    file.getAbsolutePath(),
                    (int)lBlocks,
                    iBlockSize);

            // The server's "lb" value is the zero-based block to resume from; a missing or
            // non-numeric value throws and is handled by the outer catch, which returns true.
            Integer iBlock = Integer.valueOf(recvCmd.getParam("lb"));
            final String sID = recvCmd.getParam("id");

            int ret = 0;
            // Byte offset of the resume block, for example "lb" of 2 with 131072-byte blocks gives
            // 262144.
            long lIndex = (iBlock * iBlockSize);

            try {
                in = fIn = new FileInputStream(file);
                in = new BufferedInputStream(in);

                // skip returns the number of bytes actually skipped, which is logged because it
                // can be less than requested.
                long lIdx = in.skip(lIndex);
                RplLogger.LogVerbose(" *** RPLFILE: Skipped " + lIdx + " bytes on InputStream");

                // Sends blocks in order from the resume point until end of file or the first
                // failed block.
                do {
                    // A fresh buffer of the full block size is allocated for each block.
                    xone.utils.ByteArrayBuffer abpBlockData = new xone.utils.ByteArrayBuffer(iBlockSize);

                    int nRead = in.read(abpBlockData.buffer());

                    if(-1 == nRead) {
                        break;
                    }

                    // The read count, not the nominal block size, becomes the buffer length and
                    // the "blocksize" parameter, so a short final block is reported with its real
                    // size.
                    abpBlockData.setLength(nRead);

                    ret = sendBufferData(
                            sAppName,
                            abpBlockData,
                            sID,
                            String.valueOf(lBlocks),
                            String.valueOf(nRead),
                            String.valueOf(iBlock));

                    // Any non-zero code ends the upload, and that code is later stored as the
                    // file's status.
                    if(ret != 0) {
                        RplLogger.LogError(" *** RPLFILE: Error sending file. Reason code: " + ret);
                        break;
                    }
                    else if(appDescriptor.getLogLevel() > 0) {
                        RplLogger.LogVerbose(" *** RPLFILE: Block transferred -> " + (iBlock+1));
                    }

                    // Records the one-based count of blocks acknowledged so far, after each
                    // successful block, before the index advances.
                    setBlocksTransferred( file, iBlock+1);
                    iBlock++;
                }
                while (true);

                // Success stores status 201, while failure stores the server or local code; both
                // return true so the cycle continues with the next file.
                if(ret == 0) {
                    markFileWithStatus(file.getAbsolutePath(), 201);
                    if (appDescriptor.getLogLevel() > 0) {
                        RplLogger.LogVerbose(" *** RPLFILE: File sent -> " + file.getName());
                    }
                    return true;
                } else {
                    markFileWithStatus(file.getAbsolutePath(), ret);
                    RplLogger.LogError(" *** RPLFILE ERROR: File marked with status code -> " + ret);
                    return true;
                }
            } finally {
                // fIn is non-null once the file was opened, and both the buffered wrapper and the
                // raw stream are passed for closing.
                if(null != fIn)
                    Utils.closeSafely(in, fIn);
            }
        } catch (Exception e) {
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
        }

        // Return OK to don't block queue
        return true;
    }

    /**
     * Returns the given file when it exists as a regular file; otherwise looks for the same name
     * in the app files folder and, if found there, renames the queue entry and returns the new
     * file. If neither exists, the original is returned and the caller's existence check rejects
     * it.
     */
    private File findPendingFile(File file) {
        if(file.exists() && file.isFile())
            return file;

        final String sFileName = file.getName();

        File folderPath = appDescriptor.getFiles();

        File file2 = new File(folderPath, sFileName);

        if(file2.exists() && file2.isFile()) {
            RplLogger.LogError(" *** RPLFILE ERROR: File path has changed, we will update the database and continue.\nOld path: "
                    + file.getAbsolutePath() + "\nNew path: " + file2.getAbsolutePath());
            DatabaseFilesHelper.renameFileInQueue(appContext, file, file2);
            file = file2;
        }
        return file;
    }
    
    private String getUrlFromString(String replica_address) {
        try {
            StringBuilder replicaAddressSB = new StringBuilder();

            if (!replica_address.toLowerCase().trim().startsWith("http://") && !replica_address.toLowerCase().trim().startsWith("https://")) 
                replicaAddressSB.append("http://").append(replica_address.trim());
            else
                replicaAddressSB.append(replica_address);

            if(!replicaAddressSB.toString().endsWith("/"))
                replicaAddressSB.append("/");

            return replicaAddressSB.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
    
    /**
     * Downloads a file over HTTP to the local path, using the base URL plus the local file name as
     * the remote name. The queue status is set in the completion callback, not by the return of
     * this method.
     */
    private void downloadOneFileByHttp(final String sLocalFileName, final String sFileDownloadUrl) {
        File fDestFile = null;
        final String sAbsolutePath;

        try {
            if(TextUtils.isEmpty(sLocalFileName) || TextUtils.isEmpty(sFileDownloadUrl))
                return;

            fDestFile = new File(sLocalFileName);

            RplLogger.LogVerbose( " *** RPLFILE: Receiving file " + fDestFile.getName() + " by HTTP protocol");

            // An existing regular file is deleted before download; a directory at the path, or a
            // file that cannot be deleted, aborts the download through the catch below.
            if(fDestFile.exists()) {
                if(fDestFile.isDirectory()) {
                    throw new IOException("downloadOneFileByHttp() error, path " + fDestFile.getAbsolutePath() + " already exists and it is a directory");
                }
                else if(!fDestFile.delete()) {
                    throw new IOException("downloadOneFileByHttp() error, path " + fDestFile.getAbsolutePath() + " already exists but cannot be deleted");
                }
            }

            final Uri uriDownload = Uri.parse(getUrlFromString(sFileDownloadUrl) + fDestFile.getName());

            // Captured in a final local so the anonymous callback can use it when marking status.
            sAbsolutePath = fDestFile.getAbsolutePath();

            final AsyncHttpGet get = new AsyncHttpGet(uriDownload);

            // The trailing get() blocks the job thread until the transfer future completes, so the
            // download finishes within this cycle.
            AsyncHttpClient.getDefaultInstance().executeFile(get, fDestFile.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
                @Override
                public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
                }

                @Override
                public void onConnect(AsyncHttpResponse response) {
                    RplLogger.LogVerbose(" *** RPLFILE: Connected to HTTP server");
                }

                @Override
                public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
                    // With no exception, a 2xx code or no response object counts as success (201),
                    // while any other HTTP code is stored as 202 and the downloaded body is
                    // deleted.
                    if (e == null) {
                        if (source != null) {
                            final int iHttpCode = source.code();
                            if (iHttpCode >= 200 && iHttpCode < 300) {
                                // HTTP 2xx == Success
                                markFileWithStatus(sAbsolutePath, 201);
                                RplLogger.LogVerbose(" *** RPLFILE: File " + sAbsolutePath + " downloaded OK and marked with status 201");
                            } else {
                                // Anything else == Error
                                markFileWithStatus(sAbsolutePath, 202);
                                RplLogger.LogError(" *** RPLFILE: Error downloading file "
                                        + sAbsolutePath
                                        + ", server returned status code "
                                        + iHttpCode
                                        + ". Marking file with default status code 202");
                                Utils.deleteFileSafely(result);
                            }
                        } else {
                            markFileWithStatus(sAbsolutePath, 201);
                            RplLogger.LogVerbose(" *** RPLFILE: File " + sAbsolutePath + " downloaded OK and marked with status 201");
                        }
                    } else {
                        // With an exception, a missing response or a 201 code is stored as 202,
                        // and any other HTTP code is stored as the file's status as is.
                        RplLogger.LogError(e);
                        if(source == null) {
                            markFileWithStatus(sAbsolutePath, 202);
                            RplLogger.LogError(" *** RPLFILE: Error downloading file " + sAbsolutePath + ", empty response. Marking file with default status code 202");
                        } else {
                            if(source.code() == 201) {
                                markFileWithStatus(sAbsolutePath, 202);
                                RplLogger.LogError(" *** RPLFILE: Error downloading file "
                                        + sAbsolutePath
                                        + ", no status code returned by remote server. Marking file with default status code 202");
                            } else {
                                final int iHttpCode = source.code();
                                markFileWithStatus(sAbsolutePath, iHttpCode);
                                RplLogger.LogError(" *** RPLFILE: Error downloading file "
                                        + sAbsolutePath
                                        + ", server returned status code "
                                        + iHttpCode);
                            }
                        }
                    }
                }
            }).get();
        } catch (Exception e) {
            // Any exception removes a partly written destination file; no status is marked on this
            // path.
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
            if(null != fDestFile && fDestFile.exists()) {
                if(!fDestFile.delete()) {
                    RplLogger.LogError("Error, could not delete file " + fDestFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Synchronized on the service instance so concurrent callers do not share the transport at
     * once. It returns the transport's JSON in WebSocket mode, {"direct": true} after an HTTP
     * download, or null if an exception is thrown.
     */
    public synchronized JSONObject downloadFileData(final String sLocalFileName,
                                                    final String sRemoteFileName,
                                                    final int iTimeout,
                                                    final boolean bWebSocketMode,
                                                    final String sFileDownloadUrl) {
        try {
            if(bWebSocketMode && null != wsTransport) {
                return wsTransport.downloadFile(
                        sReplicaUrls,
                        sRemoteFileName,
                        iTimeout);
            }
            downloadOneFileByHttp(sLocalFileName, sFileDownloadUrl);
            return new JSONObject().put("direct", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads one incoming file through downloadFileData and, for transport replies, writes the
     * decoded payload and marks the queue status. An empty name returns without doing anything.
     */
    private void downloadOneBrokerFile(final String sLocalFileName, final String sFileDownloadUrl) {
        File fileDest = null;
        try {
            if(TextUtils.isEmpty(sLocalFileName))
                return;

            fileDest = new File(sLocalFileName);
            JSONObject data;
            int reason = 201;

            // A leftover local file is deleted before download; failure to delete is only logged.
            if(fileDest.exists()) {
                if (!fileDest.delete()) {
                    RplLogger.LogError("Error, could not delete file " + fileDest.getAbsolutePath());
                }
            }

            data = downloadFileData(
                sLocalFileName,
                fileDest.getName(),
                appDescriptor.getTimeOut(),
                appDescriptor.isWebSocketMode(),
                sFileDownloadUrl);

            // Null and "direct" replies return without marking here: the first leaves the entry
            // pending, and in the second the HTTP callback has already set the status.
            if(data == null)
                return;
            else if(data.has("direct"))
                return;
            else if(data.has("error")) {
                // The server's "errorCode" replaces the default 201 as the status stored at the
                // end of this method.
                reason = data.getJSONObject("error").getInt("errorCode");
                RplLogger.LogError(
                        " *** RPLFILE ERROR: "
                                + data.getJSONObject("error").getString("errorMsg"));
            }

            // The "data" field is Base64 text; it is decoded fully into memory and then copied to
            // the file in 1024-byte chunks.
            if(!data.has("error")) {
                long total = 0;
                byte[] recvarr;
                int n;

                FileOutputStream out = new FileOutputStream(sLocalFileName);
                InputStream in = null;
                try {
                    in = new ByteArrayInputStream(Base64.decode(data.getString("data"), Base64.DEFAULT));

                    recvarr = new byte[1024];
                    while ((n = in.read(recvarr)) > 0) {
                        out.write(recvarr, 0, n);
                        total += n;
                    }
                } catch (Exception e) {
                    RplLogger.LogError(" *** RPLFILE ERROR:", e);
                } finally {
                    Utils.closeSafely(in);
                    Utils.closeSafely(out);
                    // A file that received zero bytes is removed after a 50 ms pause and the
                    // status becomes 202 instead of 201.
                    if(fileDest.exists() && total == 0) {
                        Thread.sleep(50);
                        if (!fileDest.delete()) {
                            RplLogger.LogError("Error, could not delete file " + fileDest.getAbsolutePath());
                        }
                        reason = 202;
                    }
                }
            }

            // Reached for both the success path and the error-reply path, so every transport reply
            // records exactly one status.
            markFileWithStatus(fileDest.getAbsolutePath(), reason);
        }
        catch(Exception e) {
            e.printStackTrace();
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
            // On any exception the partly written file is deleted and no status is stored, leaving
            // the entry for a later cycle.
            if(null != fileDest && fileDest.exists()) {
                if(!fileDest.delete()) {
                    RplLogger.LogError("Error, could not delete file " + fileDest.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Writes the status for a queue entry identified by absolute path, swallowing database errors
     * so a status failure cannot abort a transfer.
     */
    private void markFileWithStatus(final String sFileName, final int reason) {
        try {
            DatabaseFilesHelper.markFileWithStatus(appContext, sFileName, reason);
        } catch (Exception e) {
            e.printStackTrace();
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
        }
    }

    /**
     * Stores the block count and block size for a file path; errors are only printed.
     */
    private void setBlocksData(String file, int blocks, int blocksize) {
        try {
            DatabaseFilesHelper.setBlocksData(appContext, file, blocks, blocksize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores how many blocks of the file have been confirmed so far; errors are only printed.
     */
    private void setBlocksTransferred(File file, int blocksTransferred) {
        try {
            DatabaseFilesHelper.setBlocksTransferred(appContext, file, blocksTransferred);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the current session when it is valid and keep-session is enabled; otherwise calls
     * doLogon, and returns whether the session is valid afterwards. A false result from doLogon
     * returns false, and any exception from it propagates to the caller.
     */
    private boolean isOnline() throws Exception {
        if((appDescriptor.isValidSid() && appDescriptor.isKeepSession())
                || appDescriptor.doLogon()) {
            return appDescriptor.isValidSid();
        }

        return false;
    }
}
