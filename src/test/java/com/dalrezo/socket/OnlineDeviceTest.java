/*
 * Exercises the session registry without a server. One account may hold several sessions; removing
 * the last one makes the account offline and its lookup return null. removeUserByEmpNo drops every
 * session of an account at once. addUserEMP links a user to an account, returning false on the
 * first call and true on an identical repeat. After removeAllUserBySessionId or deleteUserEMP, the
 * next addUserEMP returns false again.
 */
package com.dalrezo.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OnlineDeviceTest {

    @Test
    public void sessionsOfOneAccountAndTheirRemoval() {
        // Arguments are the session id, the account and an address string.
        OnlineDevice.addUser("s1", "acc", "127.0.0.1:1");
        OnlineDevice.addUser("s2", "acc", "127.0.0.1:2");
        String[] sessions = OnlineDevice.getSessionIdsByEmpNo("acc");
        // Sorting makes the comparison independent of the order the ids come back in.
        Arrays.sort(sessions);
        assertArrayEquals(new String[]{"s1", "s2"}, sessions);
        assertTrue(Arrays.asList(OnlineDevice.getOnlineUser()).contains("acc"));

        OnlineDevice.removeUserBySessionId("s1");
        assertArrayEquals(new String[]{"s2"}, OnlineDevice.getSessionIdsByEmpNo("acc"));
        OnlineDevice.removeUserBySessionId("s2");
        assertFalse(OnlineDevice.isOnline("acc"));
        // With no sessions left, the lookup yields null rather than an empty array.
        assertNull(OnlineDevice.getSessionIdsByEmpNo("acc"));

        OnlineDevice.addUser("s3", "acc2", "127.0.0.1:3");
        OnlineDevice.addUser("s4", "acc2", "127.0.0.1:4");
        OnlineDevice.removeUserByEmpNo("acc2");
        assertFalse(OnlineDevice.isOnline("acc2"));
    }

    @Test
    public void userToAccountLink() {
        assertFalse(OnlineDevice.addUserEMP("u1", "emp1"));
        assertTrue(OnlineDevice.addUserEMP("u1", "emp1"));
        OnlineDevice.addUser("su1", "u1", "127.0.0.1:5");
        // The session resolves to both the user and the account that user was linked to.
        assertEquals("u1", OnlineDevice.getUserIdBysession("su1"));
        assertEquals("emp1", OnlineDevice.getEmpBysession("su1"));

        OnlineDevice.removeAllUserBySessionId("su1");
        assertFalse(OnlineDevice.isOnline("u1"));
        assertFalse(OnlineDevice.addUserEMP("u1", "emp1"));

        OnlineDevice.deleteUserEMP("u1", "emp1");
        assertFalse(OnlineDevice.addUserEMP("u1", "emp1"));
    }
}
