/*
 * Downloads one file over HTTP on its own thread and accepts the result only when its size and MD5
 * match the expected values, resuming from a partial temp file when possible. run tries doDownload
 * up to three times and reports start, progress, end or error through the
 * UpdateManager2.DownLoadHandler. doDownload chooses between reusing a file, resuming and a fresh
 * download. httpGetFileContent streams bytes into the temp file, and completeDownload verifies it
 * and renames it to the final path. An info file beside the temp file records the URL, MD5 and
 * total size, so a later attempt can tell whether the partial data belongs to the same file.
 */
package com.CALRIDOR.androidupdater;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class HttpBigFileDownload extends Thread{
    private long m_totalSize = 0;  //文件总大小  
    /**
     * Content length of the current response, which is the number of bytes still to fetch when
     * resuming.
     */
    private long m_rangDownLoadSize = 0;//增量下载的大小
    private String m_downLoadPath = null;  //文件保存路径  
    /**
     * Bytes present in the temp file; it is also the offset where writing resumes and the value
     * reported on completion.
     */
    private long m_downLoadSize = 0; //下载大小
    private String m_downLoadUrl = null;   //下载链接
    private boolean m_isRangeDownLoad = false; //是否是增量下载
    private String m_downLoadTempPath = null; //文件临时保存路径
    private String m_expectDownLoadMd5 = null;//下载md5
    private long m_expectDownLoadSize = 0;//下载大小
    private static final int m_connectionTimeOut = 15000; //连接超时
    private static final int m_readTimeOut = 15000; //读取超时
    private HttpURLConnection m_connection = null; //http连接句柄
    private Message m_message = null;
    private UpdateManager2.DownLoadHandler m_downloadHandler = null;  //下载回调

    public HttpBigFileDownload(String downLoadUrl,String downLoadPath,String expectDownLoadMd5,long expectDownLoadSize,UpdateManager2.DownLoadHandler handler)throws Exception
    {
        m_downLoadPath = downLoadPath;
        m_downLoadUrl = downLoadUrl;

        int index = downLoadPath.lastIndexOf(".");
        if(index == -1)  //文件必须要有后缀名
            throw new Exception(downLoadPath + " has no suffix");

        String prefixName = downLoadPath.substring(0,index);
        String suffixName = downLoadPath.substring(index + 1);
        // The temp name inserts .dl before the last suffix, so /d/app.apk becomes /d/app.dl.apk
        // and its info file becomes /d/app.dl.apk.rangeInfo.
        m_downLoadTempPath = prefixName + ".dl." + suffixName;

        m_expectDownLoadMd5 = expectDownLoadMd5;
        m_expectDownLoadSize = expectDownLoadSize;
        m_downloadHandler = handler;
        // One Message object is reused for every notification, so a handler must not keep it after
        // handleMessage returns.
        m_message = new Message();
    }


    public void sendMessage(int what,Object obj)
    {
        m_message.what = what;
        m_message.obj = obj;
        // handleMessage is called directly, so it runs synchronously on the download thread rather
        // than through a message queue.
        m_downloadHandler.handleMessage(m_message);
    }

    @Override
    public void run() {
        boolean downLoadResult = false; //下载结果
        String errorMessage = null;   //错误信息
        this.sendMessage(m_downloadHandler.DL_START, (int)m_expectDownLoadSize); //通知上层下载开始
        // The first attempt uses the connection opened by initConnect before start. Each retry
        // disconnects it and opens a new one, because an HttpURLConnection serves a single
        // request.
        for (int i = 0; i < 3; i++) { //尝试重复下载
            try {
                if (i > 0) { //重试需要新的连接
                    m_connection.disconnect();
                    m_connection = null;
                    initConnect();
                }
                doDownload();
                downLoadResult = true;
            }catch (Exception ex)
            {
                ex.printStackTrace();
                downLoadResult = false;
                // Only the last failure's message is reported, and a null message becomes an empty
                // string below.
                errorMessage  = ex.getMessage();
            }
            if(downLoadResult)
                break;
        }
        if (m_connection != null)
            m_connection.disconnect();
        if(downLoadResult)
        {
            this.sendMessage(m_downloadHandler.DL_END, (int)m_downLoadSize); //通知上层下载完成
        }else {
            if(errorMessage == null)errorMessage = "";
            this.sendMessage(m_downloadHandler.DL_ERROR, errorMessage); //通知上层下载失败
        }
    }

    /**
     * 初始化连接句柄
     */
    public void initConnect() throws Exception
    {
        // Enforces the call order: the current connection must be disconnected and nulled, as run
        // does between attempts, before a new one is opened.
        if(m_connection != null)
            throw new Exception("connect has been already");

        URL url = new URL(m_downLoadUrl);
        m_connection = (HttpURLConnection) url.openConnection();
        m_connection.setConnectTimeout(m_connectionTimeOut);  //设置连接超时
        m_connection.setReadTimeout(m_readTimeOut);  //设置读取超时
        // Redirects are not followed, so a 3xx reply is neither 200 nor 206 and httpGetFileContent
        // writes nothing for it.
        m_connection.setInstanceFollowRedirects(false);   //设置重定向关闭
        m_connection.setUseCaches(false);         //设置禁用缓存
        m_connection.setRequestMethod("GET"); //设置请求方式为get
    }

    /**
     * 检查文件在存储中的状态,决定是否下载,是否增量下载
     */
    public void doDownload() throws Exception {
        File destFile = new File(m_downLoadPath);

        File destTempFile = new File(m_downLoadTempPath);
        long destLt = 0;

        // A final file of the expected size whose MD5 also matches ends the attempt with no
        // request; a matching size with the wrong MD5 gets the file deleted.
        if(destFile.exists() && destFile.length() == m_expectDownLoadSize) //免得重复下载.取出文件大小判断.
        {
            String currentDownloadFileMD5 = getFileMd5(m_downLoadPath);
            if (currentDownloadFileMD5.equals(m_expectDownLoadMd5)) {
                m_downLoadSize = destFile.length();
                cleanTempFile();
                cleanRangeDlFile();
                return;
            }
            boolean result = destFile.delete();
            if (!result) throw new Exception("delete file " + m_downLoadPath + " failed ");
        }

        // A temp file whose MD5 already matches is a finished download that was never renamed.
        if(destTempFile.exists())
        {
            destLt = destTempFile.length();
            String currentDownloadFileMD5 = getFileMd5(m_downLoadTempPath);
            if (currentDownloadFileMD5.equals(m_expectDownLoadMd5)) {
                boolean result = destTempFile.renameTo(destFile);
                if (!result)
                    throw new Exception("rename " + m_downLoadTempPath + " to " + m_downLoadPath + " failed ");
                m_downLoadSize = destLt;
                cleanRangeDlFile();
                return;
            }
        }
        m_downLoadSize = destLt;
        m_rangDownLoadSize = 0;
        //是否可以增量更新
        m_isRangeDownLoad = m_downLoadSize > 0;
        // Resuming needs bytes already in the temp file plus an info file whose MD5 matches;
        // otherwise both files are removed and the download starts from zero.
        if(m_isRangeDownLoad)
        {
            m_totalSize = m_downLoadSize;
            // Size 0 skips the size comparison here, because the total is known only after the
            // response arrives.
            if(!isRangeDlInfoCorrect(m_expectDownLoadMd5, 0))
            {
                cleanTempFile();
                cleanRangeDlFile();
                m_downLoadSize = 0;
                m_totalSize = 0;
                m_isRangeDownLoad = false;
            }
        }
        else {
            m_totalSize = 0;
        }

        if(m_isRangeDownLoad)
            Log.v("DmmDownloader","use mIsRangeDownLoad");

        httpGetFileContent();
        completeDownload();
    }

    /**
     * 验证md5下载完整性
     * 结束下载状态
     * 下载完成后各种收尾废品回收.
     * @throws Exception
     */
    private void completeDownload() throws Exception{
        //增量下载完之后执行,
        File destTempFile = new File(m_downLoadTempPath);
        // Lengths are compared before the MD5 is computed.
        long destLt = destTempFile.length();
        // A short temp file throws without deleting anything, so the next attempt can resume from
        // it; only a full-length file with the wrong MD5 is discarded.
        if(destLt != m_expectDownLoadSize)
            throw new Exception("download file not complete");

        boolean pass = getFileMd5(m_downLoadTempPath).equals(m_expectDownLoadMd5);
        if(!pass) {
            cleanTempFile();
            cleanRangeDlFile();
            throw new Exception("download file error");
        }

        File destFile = new File(m_downLoadPath);
        // The rename comes only after the MD5 matched, so the final path never receives a temp
        // file that failed the check.
        boolean result = destTempFile.renameTo(destFile);
        if(!result)
            throw new Exception("rename " + m_downLoadTempPath + " to " + m_downLoadPath + " failed ");
        cleanRangeDlFile();  //收尾垃圾回收
    }

    /**
     * 循环读取http内容,并写入文件
     */
    private void httpGetFileContent() throws Exception
    {
        int bufferCount = 0;
        int bufferLen = 4096;  //read buffer
        // When resuming, the request asks for the bytes from the current temp length onward; with
        // 400 bytes on disk the header is Range: bytes=400-.
        if(m_isRangeDownLoad)
            m_connection.setRequestProperty("Range","bytes="+m_downLoadSize+"-"); //请求头部增加Range:bytes=m_downLoadSize-

        int responseCode = m_connection.getResponseCode();
        // Any other status writes nothing and leaves completeDownload to judge the temp file as it
        // stands.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

            m_rangDownLoadSize = m_connection.getContentLength();
            m_totalSize += m_rangDownLoadSize;
            //拖动读取正确的情况只有断点续存,断点续传如果不是正确的信息文件就是要下的文件过时了
            if(m_isRangeDownLoad) {
                // The stored size came from a fresh download's content length, so bytes on disk
                // plus this response's length must reproduce it. For example, 400 on disk plus 600
                // returned must equal a stored 1000, or the partial file is discarded.
                if(isRangeDlInfoCorrect(m_expectDownLoadMd5,m_totalSize)==false)
                {
                    cleanTempFile();
                    cleanRangeDlFile();
                    throw new Exception("download file error");
                }
            }
            else
            {
                // A fresh download records its URL, MD5 and full length before any bytes are
                // written, so an interruption still leaves what is needed to resume.
                writeDlInfo(m_downLoadUrl,m_expectDownLoadMd5,m_totalSize);
            }

            File destTempFile = new File(m_downLoadTempPath);

            try (RandomAccessFile outStream = new RandomAccessFile(destTempFile,"rw");InputStream inStream = m_connection.getInputStream())
            {
                // Writing starts at m_downLoadSize, which is 0 for a fresh download and the
                // existing length when resuming, so earlier bytes are kept.
                outStream.seek(m_downLoadSize);
                byte[] buffer = new byte[bufferLen];

                int len;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                    m_downLoadSize += len;

                    // Progress goes out on the first read and then on every 1024th one; with a
                    // 4096-byte buffer that is at most 4 MiB between updates.
                    if ((bufferCount++) % 1024 == 0)   //每写一千次才去统计大小,优化读写次数。
                        this.sendMessage(m_downloadHandler.DL_DOWNLOADING, (int)m_downLoadSize);  //实时更新下载进度
                }
            }
        }
    }

    /**
     * 获取转态信息文件的路径
     * 该文件是断点续传重要的状态信息
     */
    private String getDlInfoPath()
    {
        return  m_downLoadTempPath + ".rangeInfo";
    }

    /**
     * 写入增量下载状态信息
     * 写入当前下载的状态信息，当出现意外退出时，再次启动APP，执行断点续传时使用文件中保存的信息来启动下载，提高用户体验。
     * @param downLoadUrl  下载路径
     * @param expectDownLoadMd5 下载MD5
     * @param expectDownLoadSize  下载总大小
     */
    private void writeDlInfo(String downLoadUrl,String expectDownLoadMd5,long expectDownLoadSize) throws Exception
    {
        String rangePath = getDlInfoPath();
        File file = new File(rangePath);
        try (FileWriter fileWriter = new FileWriter(file);BufferedWriter bufWriter = new BufferedWriter(fileWriter)) {
            bufWriter.write("url="+"%"+downLoadUrl+"%");
            bufWriter.newLine();
            bufWriter.write("md5="+"%"+expectDownLoadMd5+"%");
            bufWriter.newLine();
            bufWriter.write("size="+"%"+expectDownLoadSize+"%");
        }
    }

    /**
     * 检查增量下载信息文件是否存在,保证md5一致,且文件大小匹配.
     * 这些信息文件是 下载开始时 通过writeDlInfo写入的
     * @return true only if file exist && md5 match && size  match.
     */
    private boolean isRangeDlInfoCorrect(String expectDownLoadMd5,long expectDownLoadSize)throws Exception
    {
        String rangePath = getDlInfoPath();
        File file = new File(rangePath);
        if(!file.exists()) {
            return false;
        }

        try (FileReader fileReader = new FileReader(file);BufferedReader bufReader = new BufferedReader(fileReader))
        {
            String line;
            String md5 = null;
            long filesSize = 0;
            while((line = bufReader.readLine()) != null)
            {
                // Each line has the form key=%value%, and the value lies between the first and
                // last % on the line.
                int end = line.lastIndexOf("%");
                if(end == -1)
                    continue;

                if(line.contains("md5=%"))
                {
                    int start = line.indexOf("%");
                    // A line with a single % gives equal start and end, so its value is skipped.
                    if(start!= -1 && end != start) {
                        md5 = line.substring(start + 1, end);
                    }
                }

                if(line.contains("size=%"))
                {
                    int start = line.indexOf("%");
                    if(start!= -1 && start != end) {
                        String sizeStr = line.substring(start + 1, end);
                        filesSize = 0;
                        try {
                            // An unparsable size leaves filesSize at 0, which makes the check
                            // below fail.
                            filesSize = Long.parseLong(sizeStr);
                        }catch (Exception ex)
                        {

                        }
                    }
                }
            }
            if(filesSize != 0) {  //判断文件大小, 防止浪费其他字符

                // An expectDownLoadSize of 0 accepts any stored nonzero size, leaving the MD5 to
                // decide.
                if((filesSize == expectDownLoadSize || expectDownLoadSize == 0))
                {
                    if(md5!=null) {
                        return md5.equals(expectDownLoadMd5);
                    }
                }
            }
            return false;
        }
    }

    /**
     * 清除临时下载文件
     */
    private void cleanTempFile()   throws Exception
    {
        File file = new File(m_downLoadTempPath);
        if(!file.exists())
            return;
        boolean result = file.delete();
        if(!result)
            throw new Exception("delete file failed: " + m_downLoadTempPath);
    }

    /**
     * 清除增量更新信息文件
     */
    private void cleanRangeDlFile() throws Exception
    {
        String rangePath = getDlInfoPath();
        File file = new File(rangePath);
        if(!file.exists())
            return;
        boolean result = file.delete();
        if(!result)
            throw new Exception("delete file failed: " + rangePath);
    }

    /**
     * 清除已成功下载的文件(在逻辑层面
     */
    public void cleanDownloadFile() throws Exception
    {
        File file = new File(m_downLoadPath);
        if(!file.exists())
            return;
        boolean result = file.delete();
        if(!result)
            throw new Exception("delete file failed: " + m_downLoadPath);
        // The info and temp files are removed only when the final file existed; if it is absent
        // the method returns before touching them.
        cleanRangeDlFile();
        cleanTempFile();
    }

    /**
     * 获取文件md5
     * @param filePath 文件路径
     * @return  MD5
     */
    public static String getFileMd5(String filePath) throws Exception
    {
        // 缓冲区大小（这个可以抽出一个参数）
        int bufferSize = 4096;
        File file = new File(filePath);
        MessageDigest msgDigest = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(file))
        {
            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                msgDigest.update(buffer, 0, length);
            }

            byte[] md5Bytes = msgDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5Bytes)
            {
                // Adding 0x100 forces three hex digits and substring(1) keeps the low two, so byte
                // 0x0a becomes 10a and then 0a; the whole result is 32 lowercase hex characters.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
    }

}
