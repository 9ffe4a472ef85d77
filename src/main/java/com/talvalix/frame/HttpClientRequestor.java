package com.talvalix.frame;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HttpClientRequestor {
	// 连接池管理类
	private static PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
	// 连接配置对象
	private static RequestConfig requestConfig = null;
	// 客户端对象
	private static CloseableHttpClient httpClient = null;

	// 设定请求服务器的超时时间，以及连接池的最大线程数量，并且启动请求客户端对象
	static {
		// MaxTotal是整个连接池最大连接线程数
		connManager.setMaxTotal(100);
		// DefaultMaxPerRoute是每路由最大连接线程数
		connManager.setDefaultMaxPerRoute(connManager.getMaxTotal());
		
		// 设置超时时间等
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		// 设置连接超时
		configBuilder.setConnectTimeout(20000);
		// 设置读取超时
		configBuilder.setSocketTimeout(20000);
		// 设置从连接池获取连接实例的超时
		configBuilder.setConnectionRequestTimeout(20000);
		// The client below is built without a default config, so these timeouts take effect only
		// because each send method calls setConfig with this object.
		requestConfig = configBuilder.build();
		// 启动请求客户端
		httpClient = HttpClients.custom().setConnectionManager(connManager)
				.build();
	}

	/**
	 * 使用HttpClient的Get方式请求
	 * 
	 * @param getUrl
	 * @return
	 */
	public String sendGet(String getUrl) {
		// 返回内容
		String result = "";
		HttpGet request = null;
		try {
			// 请求对象
			request = new HttpGet(getUrl);
			// 保持连接
			request.addHeader(new BasicHeader("Connection", "keep-alive"));
			// 设置请求配置（超时时间）
			request.setConfig(requestConfig);
			// 执行请求
			CloseableHttpResponse response = httpClient.execute(request);
			// 获取http状态代码
			int statusCode = response.getStatusLine().getStatusCode();
			// The status is only printed; the body is returned whatever the status is.
			System.out.println("执行状态码 : " + statusCode);
			// 获取URL返回内容
			HttpEntity entity = response.getEntity();
			// 请求发送成功，并得到响应
			if (entity != null) {
				// 返回内容按UTF-8解码
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stays empty when the reply has no entity or an IOException is caught.
		return result;
	}

	/**
	 * 使用HttpClient的Post方式请求
	 * 
	 * @param postUrl
	 * @param postData
	 * @return
	 */
	public String sendPost(String postUrl, String postData) {
		// The request is built outside the try, so a malformed URL throws IllegalArgumentException
		// to the caller instead of being caught.
		HttpPost request = new HttpPost(postUrl);
		CloseableHttpResponse response = null;
		String result = "";

		try {
			// 设置请求配置（超时时间）
			request.setConfig(requestConfig);
			// 设置Post数据
			StringEntity entity = new StringEntity(postData, "UTF-8");
			entity.setContentEncoding("UTF-8");
			// postData must already be form-encoded text; it is sent as UTF-8 bytes without any
			// further encoding.
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);
			response = httpClient.execute(request);
			System.out.println(response.toString());

			// A reply without an entity makes toString throw; the catch below then leaves result
			// empty.
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 把Unicode转义（反斜杠u加四位十六进制）转换回对应字符，其余内容不变
	 * 
	 * @param text
	 * @return
	 */
	public String unicodeToChinese(String text) {
		Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String ch = String.valueOf((char) Integer.parseInt(matcher.group(1), 16));
			// quoteReplacement is needed because an escape can yield a backslash or a dollar sign,
			// which appendReplacement would otherwise treat as special.
			matcher.appendReplacement(result, Matcher.quoteReplacement(ch));
		}
		// Copies the text after the last match, so input with no escapes comes back unchanged.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// 新增一个提案，先登录，再访问需要执行权限的新增提案
		HttpClientRequestor ahc = new HttpClientRequestor();
		// 登录
		String postUrl = "http://localhost/agileone/index.php/common/login";
		String postData = "username=admin&password=admin&savelogin=true";
		String resp = ahc.sendPost(postUrl, postData);
		System.out.println(resp);

		// 新增提案
		postUrl = "http://localhost/agileone/index.php/proposal/add";
		// The Chinese values are not URL-encoded here; they go out as raw UTF-8.
		postData = "type=Enhancement&importance=Medium&headline=这是用于Java代码测试的标题-10016&content=这是用于Java代码测试的内容-10016&processresult=";
		resp = ahc.sendPost(postUrl, postData);
		System.out.println(resp);
	}

}
