/*
 * Tracks connected session ids in a sorted concurrent set. MessageServer adds on connect and
 * removes on disconnect, and getAllOnlineUser returns an ascending snapshot.
 */
package com.dalrezo.socket;

import java.util.concurrent.ConcurrentSkipListSet;

public class OnlineUser {

    private static ConcurrentSkipListSet<String> ONLINE_USER = new ConcurrentSkipListSet<String>();

    public final static void addUser(String sessionId) {
        ONLINE_USER.add(sessionId);
    }

    public final static void removeUser(String sessionId) {
        ONLINE_USER.remove(sessionId);
    }

    public final static String[] getAllOnlineUser() {
        return ONLINE_USER.toArray(new String[]{});
    }
}
