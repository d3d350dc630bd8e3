/*
 * Keeps registries that link socket sessions to employee numbers. SESSION_EMP_MAP maps a session
 * to its employee number. EMP_SESSIONS_MAP maps an employee number to its sessions and their
 * addresses. EMP_USER_MAP maps an employee number to a list of user ids. MessageServer adds
 * sessions on register, looks them up to route direct messages, and removes them on disconnect or
 * failed delivery. Because the inner HashMaps are not thread-safe, session-map changes run under
 * the class lock. An employee is online exactly while EMP_SESSIONS_MAP has a key for it, since
 * removals drop emptied inner maps.
 */
package com.dalrezo.socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OnlineDevice {

    private static ConcurrentMap<String, String> SESSION_EMP_MAP = new ConcurrentHashMap<String, String>();

    private static ConcurrentMap<String, List<String>> EMP_USER_MAP = new ConcurrentHashMap<String, List<String>>();

    private static ConcurrentMap<String, HashMap<String, String>> EMP_SESSIONS_MAP = new ConcurrentHashMap<String, HashMap<String, String>>();

    public final static synchronized void addUser(String sessionId, String empNo, String ipAddr) {
        SESSION_EMP_MAP.put(sessionId, empNo);
        // The session is not removed from any other employee's map, so registering one session
        // under two numbers lists it under both.
        HashMap<String, String> sessionMap = EMP_SESSIONS_MAP.get(empNo);
        if (sessionMap == null) {
            sessionMap = new HashMap<String, String>(1);
        }
        sessionMap.put(sessionId, ipAddr);
        EMP_SESSIONS_MAP.put(empNo, sessionMap);
    }

    /**
     * Returns true only when userId was already listed for empNo; it returns false after adding
     * it.
     */
    public final static boolean addUserEMP(String userId, String empNo) {
        List<String> list = EMP_USER_MAP.get(empNo);
        if (list == null) {
            list = new ArrayList<String>();
            list.add(userId);
            EMP_USER_MAP.put(empNo, list);
            return false;
        } else if (list.contains(userId)) {
            return true;
        }
        list.add(userId);
        EMP_USER_MAP.put(empNo, list);
        return false;
    }

    /**
     * Works in two steps. It finds the EMP_SESSIONS_MAP key whose map holds the session, then
     * returns the EMP_USER_MAP key whose list contains that value. It returns "" when either step
     * finds nothing.
     */
    public final static synchronized String getEmpBysession(String session) {
        String UserId = "";
        Map<String, String> sessionMap = null;
        for (Map.Entry<String, HashMap<String, String>> entry : EMP_SESSIONS_MAP.entrySet()) {
            sessionMap = entry.getValue();
            if (sessionMap.containsKey(session)) {
                UserId = entry.getKey();
                break;
            }
        }

        String empNo = "";
        List<String> list = null;
        for (Map.Entry<String, List<String>> entry : EMP_USER_MAP.entrySet()) {
            list = entry.getValue();
            if (list.contains(UserId)) {
                empNo = entry.getKey();
                break;
            }
        }
        return empNo;
    }

    /**
     * Returns the EMP_SESSIONS_MAP key whose map holds the session, or "" if none does.
     */
    public final static synchronized String getUserIdBysession(String session) {
        String UserId = "";
        Map<String, String> sessionMap = null;
        for (Map.Entry<String, HashMap<String, String>> entry : EMP_SESSIONS_MAP.entrySet()) {
            sessionMap = entry.getValue();
            if (sessionMap.containsKey(session)) {
                UserId = entry.getKey();
                break;
            }
        }
        return UserId;
    }

    /**
     * 根据sessionId删除
     *
     * @param sessionId
     */
    public final static synchronized void removeUserBySessionId(String sessionId) {
        SESSION_EMP_MAP.remove(sessionId);
        String empNo = "";
        Map<String, String> sessionMap = null;
        for (Map.Entry<String, HashMap<String, String>> entry : EMP_SESSIONS_MAP.entrySet()) {
            empNo = entry.getKey();
            sessionMap = entry.getValue();
            // Only the first employee map that holds the session is changed, because the loop
            // breaks after it.
            if (sessionMap.containsKey(sessionId)) {
                sessionMap.remove(sessionId);
                // Dropping the emptied map keeps isOnline and getOnlineUser in line with the live
                // sessions.
                if (sessionMap.isEmpty()) {
                    EMP_SESSIONS_MAP.remove(empNo);
                }
                break;
            }
        }
    }

    /**
     * Removes every session of the employee that owns this session. It then removes that employee
     * number from the first EMP_USER_MAP list containing it; with no owner found, it searches for
     * "".
     */
    public final static synchronized void removeAllUserBySessionId(String sessionId) {
        SESSION_EMP_MAP.remove(sessionId);
        String UserId = "";
        Map<String, String> sessionMap = null;
        for (Map.Entry<String, HashMap<String, String>> entry : EMP_SESSIONS_MAP.entrySet()) {
            sessionMap = entry.getValue();
            if (sessionMap.containsKey(sessionId)) {
                UserId = entry.getKey();
                // Removing during iteration does not throw, because ConcurrentHashMap iterators
                // are weakly consistent and the loop breaks at once.
                removeUserByEmpNo(UserId);
                break;
            }
        }

        String empNo = "";
        List<String> list = null;
        for (Map.Entry<String, List<String>> entry : EMP_USER_MAP.entrySet()) {
            empNo = entry.getKey();
            list = entry.getValue();
            if (list.contains(UserId)) {
                list.remove(UserId);
                EMP_USER_MAP.put(empNo, list);
                break;
            }
        }
    }

    /**
     * 根据账号删除
     *
     * @param empNo
     */
    public final static synchronized void removeUserByEmpNo(String empNo) {
        // Clears each session of the employee from SESSION_EMP_MAP, then drops the employee entry.
        // An unknown number changes nothing.
        Map<String, String> sessionMap = EMP_SESSIONS_MAP.get(empNo);
        if (sessionMap == null) {
            return;
        }
        String sessionId = "";
        for (Map.Entry<String, String> entry : sessionMap.entrySet()) {
            sessionId = entry.getKey();
            SESSION_EMP_MAP.remove(sessionId);
        }
        EMP_SESSIONS_MAP.remove(empNo);
    }

    /**
     * 获取在线用户
     */
    public final static String[] getOnlineUser() {
        // Returns a snapshot array of online employee numbers without taking the class lock.
        return EMP_SESSIONS_MAP.keySet().toArray(new String[]{});
    }

    /**
     * 账户是否在线
     *
     * @param empNo
     */
    public final static boolean isOnline(String empNo) {
        return EMP_SESSIONS_MAP.containsKey(empNo);
    }

    /**
     * Returns null for an offline employee, and callers check for that. Otherwise it copies the
     * session ids into an array, so callers can iterate after the lock is released.
     */
    public final static synchronized String[] getSessionIdsByEmpNo(String empNo) {
        if (!EMP_SESSIONS_MAP.containsKey(empNo)) {
            return null;
        }
        return EMP_SESSIONS_MAP.get(empNo).keySet().toArray(new String[]{});
    }

    /**
     * Does nothing when the employee has no list or the list lacks userId.
     */
    public final static void deleteUserEMP(String userId, String empNo) {
        List<String> list = EMP_USER_MAP.get(empNo);
        if (list != null) {
            if (list.contains(userId)) {
                list.remove(userId);
                EMP_USER_MAP.put(empNo, list);
            }
        }
    }


}
