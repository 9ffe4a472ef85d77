/*
 * Downloads a URL to a local file and uploads a local file as multipart form data. One upload
 * writes the multipart body by hand over HttpURLConnection; the other builds it with HttpClient's
 * MultipartEntityBuilder. Both uploads use the form field name fileToUpload. main runs only the
 * hand-built upload.
 */
package com.talvalix.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/** 下载和上传
 */
public class DownloadUpload {
	/** 
	 * @param args
	 */
	public static void main(String[] args) {
		DownloadUpload du = new DownloadUpload();
		String postUrl = "http://localhost/secure/defect.php";
		String filePath = "D:\\Test.jpg";
				
		// 手工拼装multipart提交
		du.doUpload(postUrl, filePath);
	}

	/**
	 * 下载文件
	 * @param src 文件url地址
	 * @param path 存储目录，包括文件名称
	 * @return 下载状态
	 */
	public int doDownload(String src, String path) {
		// Ends up 200 after the body is saved, the server's code when that code is 400 or higher,
		// or 999 on any exception.
		int dlstatus;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(src);
			// outFile为本地保存地址
			File outFile = new File(path);
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setUseCaches(false);
			// Only a 20000 ms read timeout is set; the connect timeout is left at its default.
			urlConnection.setReadTimeout(20000);
			urlConnection.connect();

			// 返回文件成功后进入if分支
			if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
				// Both streams are closed when the try ends, also on a read or write error.
				try (OutputStream os = new FileOutputStream(outFile);
						InputStream is = urlConnection.getInputStream()) {
					byte[] buff = new byte[2048];
					while (true) {
						// 从输入流中最多读取2048个字节
						int readed = is.read(buff);
						if (readed == -1) {
							break;
						}
						// 写入到输出文件outFile
						os.write(buff, 0, readed);
					}
				}
				// Any code below 400, for example 204, is reported as 200 after whatever body came
				// has been written.
				dlstatus = HttpURLConnection.HTTP_OK;
			} else {
				// 返回失败后进入else分支
				dlstatus = urlConnection.getResponseCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 999 marks a local failure, such as a bad URL or an I/O error, as distinct from a
			// server status.
			dlstatus = 999;
		} finally {
			// 出错时也断开连接
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return dlstatus;
	}
	
	/**
	 * 上传文件
	 * @param postUrl 上传地址
	 * @param filePath 文件全路径
	 */
	public void doUpload(String postUrl,String filePath) {
		// The part ends at the first line made of "--" plus this boundary, so the file bytes must
		// not contain that sequence.
		String boundary = "---------------------------7e13c42130a0a";
        DataOutputStream ds = null;
        HttpURLConnection httpURLConnection = null;
        try{
        	URL url=new URL(postUrl);
            httpURLConnection=(HttpURLConnection)url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ds = new DataOutputStream(httpURLConnection.getOutputStream());
            ds.writeBytes("--" + boundary + "\r\n");
            // The filename is the path exactly as given; for example, D:\Test.jpg is sent with its
            // drive and backslash.
            ds.writeBytes("Content-Disposition: form-data; " + "name=\"fileToUpload\"; filename=\"" + filePath + "\"\r\n");
            // The part type is always image/jpg, whatever the file is; the blank line ends the
            // part headers before the file bytes.
            ds.writeBytes("Content-Type: image/jpg" + "\r\n\r\n");
            // The file stream is closed when this try ends, also on a read or write error.
            try (DataInputStream fStream=new DataInputStream(new FileInputStream(filePath))) {
                int length=-1;
                byte[] buffer = new byte[1024];
                while((length= fStream.read(buffer)) != -1) {
                    ds.write(buffer,0,length);
                }
            }
            // The boundary followed by "--" closes the multipart body.
            ds.writeBytes("\r\n--" + boundary + "--" + "\r\n");
            ds.flush();
            // Asking for the response code sends the request and waits for the reply; the code is
            // only printed.
            System.out.println(httpURLConnection.getResponseCode());
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            try {
                // Closing ds also closes the connection's output stream.
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
	}
	
	/**
	 * HttpClient提交
	 * @param postUrl
	 * @param filePath
	 */
	public void doUploadHc(String postUrl, String filePath) {
		// The response is not read, and no status is reported to the caller.
		// The client and its response are closed when the try ends.
        try (CloseableHttpClient client=HttpClients.createDefault()) {
            HttpPost post=new HttpPost(postUrl);
            File file=new File(filePath);
            MultipartEntityBuilder builder=MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // DEFAULT_BINARY sends the part as application/octet-stream, and the full path is used
            // as the filename.
            builder.addBinaryBody("fileToUpload",file,ContentType.DEFAULT_BINARY, filePath);
            HttpEntity entity=builder.build();
            post.setEntity(entity);
            //执行上传操作
            client.execute(post).close();
        }catch(Exception e){
            e.printStackTrace();
        }
	}
}
