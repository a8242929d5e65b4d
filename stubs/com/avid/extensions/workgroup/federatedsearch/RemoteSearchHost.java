// Stand-in for the host program that loads remote-search plug-ins: runs one search and shows its result in a window.
package com.avid.extensions.workgroup.federatedsearch;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

public class RemoteSearchHost {

	/**
	 * Arguments: the plug-in's class, the server name and the path of an XML search expression.
	 */
	public static void main(String[] args) throws Exception {
		AbstractRemoteSearchPlugin plugin = (AbstractRemoteSearchPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		RemoteSearchContext context = new RemoteSearchContext(args[1], Files.readString(Paths.get(args[2])));
		try {
			Object result = plugin.search(context);
			JFrame frame = new JFrame(plugin.getName());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(plugin.layoutContent(result));
			frame.pack();
			frame.setVisible(true);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			plugin.cleanUp();
		}
	}
}
