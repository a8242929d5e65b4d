// Stand-in for the host program's plug-in API, which can't be had: the search the host hands a plug-in.
package com.avid.extensions.workgroup.federatedsearch;

public class RemoteSearchContext {
	private final String serverName;
	private final String searchExpression;

	public RemoteSearchContext(String serverName, String searchExpression) {
		this.serverName = serverName;
		this.searchExpression = searchExpression;
	}

	public String getServerName() {
		return serverName;
	}

	public String getSearchExpression() {
		return searchExpression;
	}
}
