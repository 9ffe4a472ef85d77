/*
 * Posts form data to a local web app over HttpURLConnection and keeps the session cookie in an
 * instance field. Later calls on the same object send that cookie back. addProposal logs in and
 * then adds a proposal. testLogin posts one login for each row of username, password and expected
 * text, and reports whether the reply contains the expected text.
 */
package com.talvalix.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each sendPost call opens its own connection and sends the session cookie that an earlier reply
 * set, if any.
 */
public class AgileoneLogin {
	// The name=value part of the session cookie that a reply set.
	private String cookie = "";

	/** 
	 * @param args
	 */
	public static void main(String[] args) {
		// 测试新增提案响应结果
		AgileoneLogin login = new AgileoneLogin();
		login.addProposal();
	}

	/**
	 * 新增提案集成测试
	 */
	public void addProposal() {
		// 登录
		String postUrl1 = "http://localhost/agileone/index.php/common/login";
		String postData1 = "username=admin&password=admin&savelogin=true";
		String resp1 = sendPost(postUrl1, postData1);
		System.out.println(resp1);

		// 新增提案
		String postUrl2 = "http://localhost/agileone/index.php/proposal/add";
		String postData2 = "type=Enhancement&importance=Medium&headline=这是用于Java代码测试的标题-10000&content=这是用于Java代码测试的内容-10000&processresult=";
		String resp2 = sendPost(postUrl2, postData2);
		System.out.println(resp2);
	}

	/**
	 * 登录功能单元测试
	 */
	public void testLogin(String[][] testData) {
		// 测试多组数据
		
		String postUrl = "http://localhost/agileone/index.php/common/login";

		// Each row needs at least three entries. Because the cookie persists, each row is sent
		// with whatever cookie the earlier rows left.
		for (int i = 0; i < testData.length; i++) {
			String postData = "username=" + testData[i][0]
					+ "&password=" + testData[i][1] + "&savelogin=true";
			String response = sendPost(postUrl, postData);
			// 通过判断结果是否包含了期望值来确定测试结果
			if (response.contains(testData[i][2])) {
				System.out.println("[Agileone-登录功能测试]-[成功].");
			} else {
				System.out.println("[Agileone-登录功能测试]-[失败]，[用户名为："
						+ testData[i][0] + " ，密码为："
						+ testData[i][1] + " ，响应内容为："
						+ response + "]");
			}
		}
	}

	/**
	 * 发送post请求访问本地应用
	 * 
	 * @param postUrl
	 * @param postData
	 * @return 响应数据
	 */
	public String sendPost(String postUrl, String postData) {
		URL url = null;
		HttpURLConnection urlConnection = null;
		PrintWriter out = null;
		BufferedReader in = null;
		String body = "";
		String line = "";

		try {
			url = new URL(postUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			// Redirects are not followed, so the headers and body that are read belong to the
			// first reply.
			urlConnection.setInstanceFollowRedirects(false);
			// On the first call the cookie is empty, so an empty Cookie header is sent.
			urlConnection.setRequestProperty("Cookie", cookie);
			out = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
			// 写入post数据
			out.print(postData);
			out.flush();
			// Reading a header sends the request and waits for the reply; when several Set-Cookie
			// headers are present, only the last one is returned.
			String setCookie = urlConnection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Keeps the part before the first semicolon; for example, "sid=abc; path=/"
				// becomes "sid=abc".
				cookie = setCookie.split(";")[0];
			}

			in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream(), "UTF-8"));

			while ((line = in.readLine()) != null) {
				// Each line gets a leading newline, so a one-line reply "1" comes back as "\n1".
				body += "\n" + line;
			}

			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after an exception as well, and the body read up to that point is returned.
		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		return body;
	}
}
