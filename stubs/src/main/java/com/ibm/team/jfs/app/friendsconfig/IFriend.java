/* Stand-in for the host's friends configuration: a friend server. */
package com.ibm.team.jfs.app.friendsconfig;

public interface IFriend {
    String getId();
}
