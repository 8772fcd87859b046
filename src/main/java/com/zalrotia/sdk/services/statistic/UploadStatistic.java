/*
 * Tracks upload progress for the whole process as a single shared instance. update() starts one
 * background thread, which polls pending records through UploadStatisticDB every 2 seconds, sums
 * them into a Statistic and picks a status message and speed; it stops and clears its state once
 * every record is uploaded. Upload callbacks call update(code, isFinish, fileSize, offset) to
 * report errors, large-file state and the time of the latest progress, and the polling loop reads
 * these. getStatistic returns the latest snapshot, or null after clean().
 */
package com.zalrotia.sdk.services.statistic;

import com.activeandroid.Model;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.CommonUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadStatistic {

    public static String TAG = "com.zalrotia.sdk.services.statistic.UploadStatistic";

    private final int MAX_ERROR = 3;
    private final int MAX_FILE = 20;
    private final long MAX_SPEED_NOT_CHANGE_PERIOD = 1000 * 60 * 10; // 10 Min
    private static final long BIG_FILE = 1024L * 1024L * 100L; // 100 MB

    private final AtomicBoolean isBigFile = new AtomicBoolean(false);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Time of the latest progress report in epoch milliseconds. It is set when polling starts and
     * refreshed on every callback, and the loop measures stalls against it.
     */
    public long lastSpeedUpdate;
    private final AtomicBoolean isBusy = new AtomicBoolean(false);
    private Long start;
    private final UploadStatisticDB uploadStatisticDB = new UploadStatisticDB();
    private static final boolean isDebug = true;
    private static final UploadStatistic instance = new UploadStatistic();
    private Statistic statistic;
    private Thread thread = null;

    public UploadStatistic() {
    }

    public static UploadStatistic getInstance() {
        return instance;
    }

    /**
     * Does nothing while a thread reference is held. The thread clears that reference and the
     * state both on completion and on any exception.
     */
    public void update() {
        if (thread == null) {
            thread = new Thread(() -> {
                // Checked before the try, so a thread that loses leaves the running one's state alone.
                if (!isBusy.compareAndSet(false, true))
                    return;
                try {
                    if (start == null)
                        lastSpeedUpdate = start = new Date().getTime();

                    while (true) {
                        List<Model> uploadFiles = uploadStatisticDB.getAllUploadingFilesList();


                        if (uploadStatisticDB.isUploadCompleted(uploadFiles)) {
                            thread = null;
                            clean();
                            return;
                        }

                        statistic = createStatistic(uploadFiles);

                        String information = "Content upload is in progress";
                        long speed = 0;


                        if (statistic.getSizeUploaded() == 0) {
                            information = "Please wait, preparing to upload";
                        }

                        // Messages are picked in order and later ones overwrite earlier ones, so a
                        // missing connection wins over everything else.
                        if (statistic.getSizeUploaded() != 0 && (statistic.getTotalFiles() - statistic.getUploadedFiles()) >= MAX_FILE) {
                            information = "20+ files still need to upload";
                        }

                        if (isBigFile.get()) {
                            information = "Large file upload in progress";
                        }

                        if (statistic.getSizeUploaded() != 0 && (System.currentTimeMillis() - lastSpeedUpdate) >= MAX_SPEED_NOT_CHANGE_PERIOD) {
                            information = "Unstable network is preventing upload";
                        }

                        if (errorCount.get() >= MAX_ERROR) {
                            information = "Unstable network is preventing upload";
                        }


                        // Speed is computed only if progress was reported within the last 6 s. It
                        // is bytes uploaded over milliseconds since start, times 1000. The
                        // division is done first, so 5_000_000 bytes in 10_000 ms gives 500_000
                        // bytes/s, and anything under one byte per millisecond gives 0.
                        if ((System.currentTimeMillis() - lastSpeedUpdate) < 6000) {
                            long currentTime = System.currentTimeMillis() - start;
                            speed = (statistic.getSizeUploaded() / currentTime) * 1000;

                        } else if (statistic.getSizeUploaded() != 0 && (System.currentTimeMillis() - lastSpeedUpdate) >= 30000) {
                            information = "Unstable network is preventing upload";
                        }

                        if (!CommonUtils.isHasInternetConnection()) {
                            information = "No network detected, please reconnect";
                        }

                        statistic.setStart(start);
                        statistic.setInformation(information);
                        statistic.setSpeed(speed);
                        statistic.toLog();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    if (isDebug)
                        e.printStackTrace();
                } finally {
                    isBusy.set(false);
                    thread = null;
                    clean();
                }
            });

            thread.start();
        }
    }

    /**
     * Any positive offset clears the error count. Codes 4096 and 8 each add one error, and three
     * errors switch the message to the unstable-network text. For an unfinished file, 100 MB or
     * more marks a large upload unless the code is 4. Every call counts as fresh progress.
     */
    public void update(int code, boolean isFinish, long fileSize, long offset) {
        if (offset > 0) {
            errorCount.set(0);
        }

        if (code == 4096) {
            errorCount.set(errorCount.get() + 1);
        }

        if (code == 8) {
            errorCount.set(errorCount.get() + 1);
        }

        if (!isFinish) {
            isBigFile.set(fileSize >= BIG_FILE);

            if (code == 4) {
                isBigFile.set(false);
            }
        }

        lastSpeedUpdate = System.currentTimeMillis();
    }





    /**
     * An UploadFiles record adds its current offset, so partial progress counts. A PhotoFiles
     * record adds its size only once uploaded. Example: an upload of 100 bytes at offset 40 plus a
     * pending 50-byte photo gives 2 files, 0 uploaded, total 150, uploaded 40.
     */
    private Statistic createStatistic(List<Model> uploadingFileList) {
        int uploadFiles = 0;
        int uploadedFiles = 0;

        long totalSize = 0;
        long uploadSize = 0;


        for (Model m : uploadingFileList) {
            if (m instanceof UploadFiles) {
                UploadFiles file = (UploadFiles) m;
                uploadFiles++;
                if (file.isAwsIsUpload()) {
                    uploadedFiles++;
                }

                uploadSize += file.getOffset();
                totalSize += file.getFileSize();
            }

            if (m instanceof PhotoFiles) {
                PhotoFiles file = (PhotoFiles) m;
                uploadFiles++;
                if (file.isAwsUploaded()) {
                    uploadedFiles++;
                    uploadSize += file.getFileSize();
                }

                totalSize += file.getFileSize();
            }
        }

        return new Statistic.Builder()
                .totalFiles(uploadFiles)
                .uploadedFiles(uploadedFiles)
                .sizeTotal(totalSize)
                .sizeUploaded(uploadSize)
                .build();
    }

    public Statistic getStatistic() {
        return statistic;
    }

    /**
     * Clearing the database anchors makes the next run start a new batch from the status filters.
     */
    private void clean() {
        statistic = null;
        uploadStatisticDB.reset();
        start = null;
        isBigFile.set(false);
    }

    public void forceClean() {
        clean();
    }

    public void incError() {
        errorCount.set(errorCount.get() + 1);
    }
}
