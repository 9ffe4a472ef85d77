package com.talvalix.http;

import com.talvalix.frame.HttpClientRequestor;

public class AgileoneProposalJSON {
	HttpClientRequestor hr = new HttpClientRequestor();
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		AgileoneProposalJSON apj = new AgileoneProposalJSON();
		System.out.println(apj.getProposalList());
	}
	
	/**
	 * 获取提案列表
	 * @return
	 */
	public String getProposalList() {
		// 登录
		String loginUrl = "http://localhost/agileone/index.php/common/login";
		String loginData = "username=admin&password=admin&savelogin=true";
		// The login reply is discarded; only the query on the same shared client that follows it
		// matters.
		hr.sendPost(loginUrl, loginData);
		
		// 请求提案列表
		String queryUrl = "http://localhost/agileone/index.php/proposal/query";
		String queryData = "currentpage=1";
		String resp = hr.sendPost(queryUrl,queryData);
		
		return hr.unicodeToChinese(resp);
	}
}
