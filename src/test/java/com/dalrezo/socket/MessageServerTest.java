/*
 * Starts the message server in-process before each test and drives it through real Socket.IO
 * clients. The tests check account registration, server token checks, chat and coming routing,
 * Java-side sends, kick-out and restart. Each Device queues every incoming event in arrival order,
 * so a test asserts on the next event with expect or on silence with nothing. OnlineDevice and
 * MessageServer.REGISTED_SERVER_MAP are read statically, and each test uses its own account and
 * server names.
 */
package com.dalrezo.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import io.socket.client.IO;
import io.socket.client.Socket;

public class MessageServerTest {
	
	/**
	 * Every Device adds itself here, including ones a test never assigns, so close can shut all of
	 * them. JUnit 4 builds a new test instance per test, so the list starts empty each time.
	 */
	private final List<Device> devices = new ArrayList<Device>();
	
	/**
	 * 一个Socket.IO客户端，收到的事件依次排队
	 */
	private class Device {
		/**
		 * Each entry is an event's argument array: the event name first, then the JSONObject
		 * payload if there is one. Connect and disconnect are stored as one-element arrays.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		final Socket socket;
		String sessionId;
		
		Device(String transport) throws Exception {
			IO.Options options = new IO.Options();
			// forceNew gives each Device its own connection instead of sharing a manager with
			// other clients on the same URL.
			options.forceNew = true;
			options.transports = new String[]{transport};
			socket = IO.socket("http://127.0.0.1:" + CcConfig.MESSAGE_SOCKET_PORT, options);
			// Listeners are attached before connect, so the connect event cannot be missed.
			socket.onAnyIncoming(args -> events.add(args));
			socket.on(Socket.EVENT_CONNECT, args -> events.add(new Object[]{"connect"}));
			socket.on(Socket.EVENT_DISCONNECT, args -> events.add(new Object[]{"disconnect"}));
			devices.add(this);
			socket.connect();
			// The constructor returns only after connect is the first queued event, and fails
			// after 10 seconds otherwise.
			expect("connect");
		}
		
		Device emit(String event, String json) throws Exception {
			socket.emit(event, new JSONObject(json));
			return this;
		}
		
		JSONObject expect(String event) throws InterruptedException {
			// Takes strictly the next event: an unexpected event at the head of the queue fails
			// the test even if the wanted one follows it.
			Object[] args = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + event + " in time", args);
			assertEquals(event, args[0]);
			return args.length > 1 ? (JSONObject) args[1] : null;
		}
		
		void nothing() throws InterruptedException {
			// Checks that no further event arrives within 500 ms.
			assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		}
	}
	
	/**
	 * Registers an account on a fresh websocket client, waits for the register echo, then keeps
	 * the first session id listed for that account.
	 */
	private Device device(String empNo) throws Exception {
		Device device = new Device("websocket").emit("register", "{\"empNo\":\"" + empNo + "\"}");
		assertEquals(empNo, device.expect("register").getString("empNo"));
		device.sessionId = OnlineDevice.getSessionIdsByEmpNo(empNo)[0];
		return device;
	}
	
	/**
	 * No reply event is awaited here; the server registry is polled instead.
	 */
	private Device server(String serverName) throws Exception {
		Device server = new Device("websocket").emit("server-register",
				new JSONObject().put("serverName", serverName).put("token", CcConfig.CHECK_TOKEN).toString());
		waitUntil(() -> registered(serverName));
		return server;
	}
	
	private static boolean registered(String serverName) {
		return MessageServer.REGISTED_SERVER_MAP.values().stream().anyMatch(v -> v.startsWith(serverName + ":127.0.0.1:"));
	}
	
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more, so a condition
		// that never holds fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	@Before
	public void start() {
		StartMessageService.main(new String[0]);
	}
	
	@After
	public void close() {
		for (Device device : devices) {
			device.socket.close();
		}
	}
	
	@Test
	public void startListensWhereConfigSays() throws Exception {
		assertEquals("127.0.0.1", CcConfig.MESSAGE_SOCKET_IP);
		assertEquals(9092, CcConfig.MESSAGE_SOCKET_PORT);
		// connected() is already true here because the constructor waited for connect.
		assertTrue(new Device("websocket").socket.connected());
	}
	
	@Test
	public void registerRecordsEachDeviceOfAnAccount() throws Exception {
		Device phone = new Device("websocket").emit("register", "{\"empNo\":\"reg-1\"}");
		// One device per transport shows that websocket and polling sessions both count toward the
		// same account.
		Device pad = new Device("polling").emit("register", "{\"empNo\":\"reg-1\"}");
		assertEquals("reg-1", phone.expect("register").getString("empNo"));
		assertEquals("reg-1", pad.expect("register").getString("empNo"));
		assertEquals(2, OnlineDevice.getSessionIdsByEmpNo("reg-1").length);
	}
	
	@Test
	public void serverRegisterNeedsTheToken() throws Exception {
		server("hall-1");
		// A wrong token gets the client disconnected, while hall-1 with the right token stays
		// registered.
		Device intruder = new Device("websocket").emit("server-register", "{\"serverName\":\"intruder\",\"token\":\"wrong\"}");
		intruder.expect("disconnect");
		assertFalse(registered("intruder"));
	}
	
	@Test
	public void chatFromServerReachesOneAccountOrEveryone() throws Exception {
		Device a1 = device("chat-a"), a2 = device("chat-a"), b = device("chat-b");
		// Chat from a client that never registered as a server is not relayed; otherwise "ignored"
		// would reach the stranger before "to all".
		Device stranger = new Device("websocket").emit("chat", "{\"sendType\":2,\"message\":\"ignored\"}");
		Device hall = server("hall-chat");
		// Nobody is online as "nobody", and a1 and a2 next receive "to a", which shows "lost" went
		// to no one.
		hall.emit("chat", "{\"sendType\":1,\"recipientId\":\"nobody\",\"message\":\"lost\"}");
		hall.emit("chat", "{\"sendType\":1,\"recipientId\":\"chat-a\",\"message\":\"to a\"}");
		assertEquals("to a", a1.expect("chat").getString("message"));
		assertEquals("to a", a2.expect("chat").getString("message"));
		hall.emit("chat", "{\"sendType\":2,\"message\":\"to all\"}");
		// The broadcast reaches every client, including the sending hall and the unregistered
		// stranger. Each device has its own queue, so the order of checks does not matter.
		for (Device device : Arrays.asList(b, a1, a2, hall, stranger)) {
			assertEquals("to all", device.expect("chat").getString("message"));
		}
		stranger.nothing();
	}
	
	@Test
	public void comingGoesToOneAccountOrIsBroadcastAsChat() throws Exception {
		Device c = device("coming-c"), d = device("coming-d");
		// Unregistered coming is ignored, as with chat.
		new Device("websocket").emit("coming", "{\"sendType\":2,\"message\":\"ignored\"}");
		Device hall = server("hall-coming");
		hall.emit("coming", "{\"sendType\":1,\"recipientId\":\"coming-c\",\"message\":\"ring\"}");
		assertEquals("ring", c.expect("coming").getString("message"));
		hall.emit("coming", "{\"sendType\":2,\"message\":\"ring all\"}");
		// A broadcast coming is delivered under the chat event name, not coming.
		assertEquals("ring all", d.expect("chat").getString("message"));
		assertEquals("ring all", c.expect("chat").getString("message"));
		// d received only the chat broadcast, never the targeted coming.
		d.nothing();
	}
	
	@Test
	public void javaCallsSendToSessionsAccountsAndEveryone() throws Exception {
		Device e = device("java-e"), f = device("java-f");
		JSONMsg msg = new JSONMsg();
		msg.setMessage("direct");
		// Session-id sends go out as chat events; MessageServer.send below names the event itself.
		MessageUtils.send(msg, e.sessionId, f.sessionId);
		assertEquals("direct", e.expect("chat").getString("message"));
		assertEquals("direct", f.expect("chat").getString("message"));
		MessageServer.getInstance().send(msg, f.sessionId, "coming");
		assertEquals("direct", f.expect("coming").getString("message"));
		
		msg.setMessage("by account");
		msg.setEmpNos("java-f,offline");
		// Only java-f is online, so the returned count is 1. Afterwards empNos has been emptied.
		assertEquals(1, MessageUtils.sendByEmpNos(msg));
		assertEquals("", msg.getEmpNos());
		assertEquals("by account", f.expect("chat").getString("message"));
		msg.setEmpNos(" ");
		// A blank account list reaches nobody.
		assertEquals(0, MessageUtils.sendByEmpNos(msg));
		
		MessageUtils.testBroadcast();
		assertEquals("hello mobile", e.expect("chat").getString("message"));
		assertEquals("hello mobile", f.expect("chat").getString("message"));
	}
	
	@Test
	public void kickedOutGetsNoticeIsDroppedAndCanBeKickedAgain() throws Exception {
		Device k = device("kick-k");
		MessageServer.getInstance().kickedOut(k.sessionId);
		JSONObject notice = k.expect("chat");
		// The notice comes from "系统" with type 1 and code 1, and its text is URL-encoded.
		assertEquals("系统", notice.getString("userName"));
		assertEquals(1, notice.getInt("type"));
		assertEquals(1, notice.getInt("code"));
		assertEquals(StringUtils.encode("不好意思，你被优雅的请出去了~"), notice.getString("message"));
		k.expect("disconnect");
		// Keeps sending to the dropped session on each poll until the account is reported offline.
		waitUntil(() -> {
			MessageUtils.send(new JSONMsg(), k.sessionId);
			return !OnlineDevice.isOnline("kick-k");
		});
		// A second kick on an already dropped session must not throw.
		MessageServer.getInstance().kickedOut(k.sessionId);
	}
	
	@Test
	public void restartWithClientsConnectedComesBack() throws Exception {
		Device old = device("restart-old");
		MessageServer.getInstance().restart();
		old.expect("disconnect");
		// After restart a new client can connect and register again.
		Device fresh = new Device("websocket").emit("register", "{\"empNo\":\"restart-new\"}");
		assertEquals("restart-new", fresh.expect("register").getString("empNo"));
	}
	
	@Test
	public void messageUtilsMainSendsToFirstOnlineSession() throws Exception {
		Device g = device("main-g");
		// MessageUtils.main sends to the first online session, so the test waits until g's session
		// is the only one listed.
		waitUntil(() -> Arrays.equals(new String[]{g.sessionId}, OnlineUser.getAllOnlineUser()));
		// main runs on its own thread and is interrupted in finally, so it stops even when the
		// assertion fails.
		Thread main = new Thread(() -> {
			try {
				MessageUtils.main(new String[0]);
			} catch (InterruptedException e) {
				// 测试结束时中断
			}
		});
		main.start();
		try {
			assertEquals("hello mobile", g.expect("chat").getString("message"));
		} finally {
			main.interrupt();
		}
		g.socket.close();
		// Closing g's client empties the online list.
		waitUntil(() -> OnlineUser.getAllOnlineUser().length == 0);
	}
}
