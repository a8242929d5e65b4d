// Stand-in for the host program's plug-in API, which can't be had: only the members that the plug-in uses.
package com.avid.extensions.workgroup.federatedsearch;

import javax.swing.JComponent;

public abstract class AbstractRemoteSearchPlugin {

	protected abstract JComponent layoutContent(Object searchResult);

	protected abstract Object search(RemoteSearchContext context) throws Exception;

	protected abstract void cleanUp();

	public abstract String getName();

	/**
	 * Shows the message to the user.
	 */
	protected void setProgressMessage(String message) {
		System.out.println(message);
	}
}
