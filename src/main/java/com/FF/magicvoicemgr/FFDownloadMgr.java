/*
 * Downloads a URL to a file path in 8 KB reads, reporting progress to native code through
 * FFMVNativeEngine whenever the percentage crosses the next step of 10. downloadFile follows a
 * temporary redirect by calling itself with the Location header, and deletes the target file when
 * the result is not 0. It returns 0 on success, -1 for any other HTTP status or a redirect to the
 * same URL, and -2 for any exception.
 */
package com.FF.magicvoicemgr;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FFDownloadMgr {
    private static String TAG = "FFVOICE";
    final static int readFrameSize = 8 * 1024;
    final static int percentGap = 10;

    public static int downloadFile(int downloadId, String fromUrl, String toSavePath) {
        /* 下载文件 */
        int result = 0;
        try {
            // A path with no slash makes the second substring throw, which the catch turns into
            // -2.
            int slash = toSavePath.lastIndexOf("/");
            String fileName = toSavePath.substring(slash+1);
            String fileDir = toSavePath.substring(0, toSavePath.lastIndexOf("/"));

            URL url;
            InputStream inputStream;
            url = new URL(fromUrl);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();
            int code = httpConn.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                inputStream=httpConn.getInputStream();

                int totalFrameSize = httpConn.getContentLength();
                // Without a positive Content-Length no percentage can be computed, so the download
                // fails with -2.
                if (totalFrameSize <= 0) {
                    throw new RuntimeException("download file size unkown ");
                }

                if (inputStream == null) {
                    throw new RuntimeException("download stream is null ");
                }

                File fileDirF =  new File(fileDir);
                if(!fileDirF.exists() ) {
                    fileDirF.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(toSavePath);

                byte buf[] = new byte[readFrameSize];
                int fillSize = 0;

                int nextProgress = getNextPercent(0);
                do {
                    int numread = inputStream.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    fos.write(buf, 0, numread);
                    fillSize += numread;
                    // Multiplied as a long, since fillSize * 100 overflows int above about 21 MB.
                    int percent = (int) ((fillSize*100L)/totalFrameSize);
                    // With 1000 bytes in total, a read bringing fillSize to 250 gives 25, which is
                    // reported once and moves nextProgress from 10 past 20 to 30, so skipped steps
                    // add no extra reports.
                    if (percent >= nextProgress) {
                        onProgress(downloadId, percent);
                        while (nextProgress <= percent) {
                            nextProgress = getNextPercent(nextProgress);
                        }
                    }
                } while (true);
                Log.d(TAG, "download from http end");
                fos.flush();
                fos.close();
            }else if(code==HttpURLConnection.HTTP_MOVED_TEMP) {
                String loc = httpConn.getHeaderField("Location");
                // A Location equal to the current URL would loop, so it fails with -1; any other
                // value, null included, is fetched by recursion whose result is returned as is.
                if(fromUrl.equals(loc)) {
                    onErr(downloadId, "Http request fail for code:"+code);
                    Log.d(TAG, "Http request fail for code:"+code);
                    return -1;
                }
                return downloadFile(downloadId, loc, toSavePath);
            } else {
                onErr(downloadId, "Http request fail for code:"+code);
                Log.d(TAG, "Http request fail for code:"+code);
                result = -1;
            }
            httpConn.disconnect();

        } catch (Exception e) {
            Log.d(TAG, "Http request fail for exception");
            onErr(downloadId, e.getMessage());
            /* 下载失败 */
            result = -2;
        }
        // Removes a partial or empty file left by a failed attempt.
        if(result != 0) {
            File f =  new File(toSavePath);
            if(f.exists()) {
                f.delete();
            }
        }
        return result;
    }

    public static void onProgress(int downloadId, int percent) {
        FFMVNativeEngine.onDownloadProgress(downloadId, percent);
    }
    public static void onErr(int downloadId, String errMsg) {

    }

    /**
     * Thresholds rise by percentGap from the starting 0: 10, 20, 30 and so on.
     */
    public static int getNextPercent(int lastPercent) {
        return lastPercent+percentGap;
    }
}
