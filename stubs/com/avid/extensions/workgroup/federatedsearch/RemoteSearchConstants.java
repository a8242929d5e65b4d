// Stand-in for the host program's plug-in API, which can't be had: none of its members is used.
package com.avid.extensions.workgroup.federatedsearch;

public interface RemoteSearchConstants {
}
