/*
 * Runs one Socket.IO server that relays JSON messages from peer server clients to employee
 * devices. A peer first emits server-register with a token equal to CcConfig.CHECK_TOKEN, which
 * records its session in REGISTED_SERVER_MAP. Only those sessions may then emit chat or coming.
 * Those events go either to every session that OnlineDevice lists for the recipient employee
 * number, or to all clients. Devices emit register to bind their session to an employee number.
 * Disconnect clears the session from OnlineUser, OnlineDevice and the server map. CcConfig must be
 * filled before the first getInstance call, because the constructor copies host and port at that
 * point.
 */
package com.dalrezo.socket;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServer {
	
	private static final Logger logger = LoggerFactory.getLogger(MessageServer.class);
	
	/**
	 * Built once in the constructor and reused by every start, so later changes to CcConfig do not
	 * reach a restarted server.
	 */
	private Configuration config = null;
	
	private static MessageServer messageServer = null;
	
	private SocketIOServer server = null;
	/**
	 * 发送与客户端
	 */
	public final String EVENT_CHAT = "chat";
	/**
	 * 注册用户信息
	 */
	public final String EVENT_REGISTER = "register";
	/**
	 * 注册手机信息
	 */
	public final String EVENT_M_REGISTER = "m-register";
	/**
	 * 挂机事件
	 */
	public final String EVENT_M_HANGUP = "m-hangup";
	
	/**
	 * 注册客户端
	 */
	public final String EVENT_SERVER_REGISTER = "server-register";
	public final String EVENT_SERVER_CHAT = "server-chat";
	
	/**
	 * Guards start so that a second call while running does nothing; stop resets it.
	 */
	private volatile int SERVICE_STATE = 0;
	
	private final int STATE_RUNNING = 1;
	private final int STATE_STOP = 0;

	/**
	 * Maps a registered server client's session id to "serverName:ip". Membership in this map is
	 * the only check the chat and coming listeners make.
	 */
	public final static ConcurrentHashMap<String, String> REGISTED_SERVER_MAP = new ConcurrentHashMap<String, String>();

	private MessageServer(){
		config = new Configuration();
		config.setHostname(CcConfig.MESSAGE_SOCKET_IP);
		config.setPort(CcConfig.MESSAGE_SOCKET_PORT);
		// Address reuse lets restart bind the same port again while the old socket is still
		// closing.
		config.getSocketConfig().setReuseAddress(true);
	}
	
	public static MessageServer getInstance(){
		if(messageServer == null){
			messageServer = new MessageServer();
		}
		return messageServer;
	}
	
	public void start() throws InterruptedException {
		if(SERVICE_STATE == STATE_RUNNING){
			return ;
		}
		// A fresh server is built on each start because stop discards the old one, so every
		// listener must be attached again here.
		server = new SocketIOServer(config);

		server.addEventListener(EVENT_SERVER_REGISTER,ServerAuthObject.class,serverRegisterListener);
		server.addEventListener(EVENT_CHAT,JSONMsg.class,serverChatListener);
		server.addEventListener("coming",JSONMsg.class,comingServerChatListener);
		
		server.addEventListener(EVENT_REGISTER,UserAuthObject.class,new DataListener<UserAuthObject>(){
			@Override
			public void onData(SocketIOClient client, UserAuthObject data, AckRequest ackRequest) {
				String ipAddr = client.getRemoteAddress().toString().substring(1);
				String sessionId = client.getSessionId().toString();
				
				OnlineDevice.addUser(sessionId, data.getEmpNo(),ipAddr);
				
				// Echoes the registration back to the device as its confirmation.
				client.sendEvent(EVENT_REGISTER, data);
				logger.info("register info " + data.toString());
			}
		});
		server.addConnectListener(new ConnectListener() {
			@Override
			public void onConnect(SocketIOClient client) {
				logger.info(client.getSessionId() + " is connected . ip -> " + client.getRemoteAddress());
				// Every connection is recorded here, server clients included.
				OnlineUser.addUser(client.getSessionId().toString());
			}
		});
		server.addDisconnectListener(new DisconnectListener() {
			@Override
			public void onDisconnect(SocketIOClient client) {
				// All three registries are cleared on disconnect; removing a key that is not
				// present leaves them unchanged.
				OnlineUser.removeUser(client.getSessionId().toString());
				OnlineDevice.removeUserBySessionId(client.getSessionId().toString());
				REGISTED_SERVER_MAP.remove(client.getSessionId().toString());
			}
		});
		SERVICE_STATE = STATE_RUNNING;
		logger.info("socketio service startup success .");
		server.startAsync();
		}
	
	private DataListener serverRegisterListener = new DataListener<ServerAuthObject>(){
		@Override
		public void onData(SocketIOClient client, ServerAuthObject data, AckRequest ackRequest) {
			String ipAddr = client.getRemoteAddress().toString().substring(1);
			String sessionId = client.getSessionId().toString();

			// Calling equals on the configured value makes a client that sends no token a
			// mismatch.
			if(!CcConfig.CHECK_TOKEN.equals(data.getToken())){
				logger.info("illegal infiltration register server ,detail info by " + data.toString());
				client.disconnect();
				return ;
			}
			REGISTED_SERVER_MAP.put(sessionId, data.getServerName() + ":" + ipAddr);
			logger.info("register server success ,session is " + sessionId + " : " + data.toString());
		}
	};
	
	private DataListener serverChatListener = new DataListener<JSONMsg>(){
		@Override
		public void onData(SocketIOClient client, JSONMsg data, AckRequest ackRequest) {
			String sessionId = client.getSessionId().toString();
			
			if(!REGISTED_SERVER_MAP.containsKey(sessionId)){
				logger.info("unregistered session " + sessionId + " sent chat, ignored");
				return ;
			}
			
			// A sendType of 1 targets the recipient's sessions, 2 goes to all clients, and any
			// other value is dropped.
			if(data.getSendType() == 1){
				String[] sessionIds = OnlineDevice.getSessionIdsByEmpNo(data.getRecipientId());
				
				if(sessionIds != null){
					for (String recipientSessionId : sessionIds) {
						send(data, recipientSessionId,EVENT_CHAT);
					}
				}
				logger.info("测试消息---" + data.getMessage());
			}else if(data.getSendType() == 2){
				// The broadcast path always emits under the chat event.
				MessageUtils.broadcast(data);
			}
		}
	};
	
	private DataListener comingServerChatListener = new DataListener<JSONMsg>(){
		@Override
		public void onData(SocketIOClient client, JSONMsg data, AckRequest ackRequest) {
			
			String sessionId = client.getSessionId().toString();
			
			if(!REGISTED_SERVER_MAP.containsKey(sessionId)){
				logger.info("unregistered session " + sessionId + " sent coming, ignored");
				return ;
			}
			
			if(data.getSendType() == 1){
				String[] sessionIds = OnlineDevice.getSessionIdsByEmpNo(data.getRecipientId());
				
				if(sessionIds != null){
					for (String recipientSessionId : sessionIds) {
						// Unlike the direct path of chat, the direct path here keeps the coming
						// event name for recipients.
						send(data, recipientSessionId,"coming");
					}
				}
				logger.info("测试消息---" + data.getMessage());
			}else if(data.getSendType() == 2){
				// Broadcasts still go out as chat, not coming.
				MessageUtils.broadcast(data);
			}
		}
	};
	
	/**
	 * Sends a system notice to one session, then disconnects it. The disconnect listener then
	 * clears the registries.
	 */
	public void kickedOut(String sessionId){
		JSONMsg json = new JSONMsg();
		json.setUserName("系统");
		json.setType(1);
		json.setCode(1);
		json.setMessage(StringUtils.encode("不好意思，你被优雅的请出去了~"));
		send(json,sessionId);
		
		// UUID.fromString throws IllegalArgumentException if sessionId is not UUID text.
		SocketIOClient client = server.getClient(UUID.fromString(sessionId));
		if(client != null){
			client.disconnect();
		}
	}
	
	/**
	 * Does nothing if start was never called. Otherwise it nulls server so the next start builds a
	 * new one.
	 */
	public void stop(){
		if(server!=null){
			logger.info("socketio service stop .");
			server.stop();
			SERVICE_STATE = STATE_STOP;
			server = null;
		}
	}
	
	public void restart() throws InterruptedException{
		logger.info("socketio service restart .");
		stop();
		start();
	}
	
	/**
	 * Requires start to have run, since server is null otherwise.
	 */
	public void broadcast(JSONMsg jsonMsg){
		server.getBroadcastOperations().sendEvent(EVENT_CHAT, jsonMsg);
	}
	
	/**
	 * A missing client means the session is gone. Its OnlineDevice entry is purged so later
	 * lookups stop returning it.
	 */
	public void send(JSONMsg msg,String sessionId){
		SocketIOClient client = server.getClient(UUID.fromString(sessionId));
		if(client == null){
			OnlineDevice.removeUserBySessionId(sessionId);
			return ;
		}
		client.sendEvent(EVENT_CHAT, msg);
	}
	
	/**
	 * Same as the two-argument send, except that the caller chooses the event name.
	 */
	public void send(JSONMsg msg,String sessionId,String eventName){
		SocketIOClient client = server.getClient(UUID.fromString(sessionId));
		if(client == null){
			OnlineDevice.removeUserBySessionId(sessionId);
			return ;
		}
		client.sendEvent(eventName, msg);
	}
}
