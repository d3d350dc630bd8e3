/*
 * Loads config.properties from the classpath into CcConfig, then starts the MessageServer
 * singleton. The settings must be assigned first, because the server copies host and port when
 * getInstance first builds it.
 */
package com.dalrezo.socket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartMessageService {

    private static final Logger logger = LoggerFactory.getLogger(StartMessageService.class);

    public static void main(String[] args) {
        Properties prop = new Properties();
        try {
            ClassLoader loader = StartMessageService.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream("config.properties")) {
                prop.load(in);
            }

            CcConfig.CHECK_TOKEN = prop.getProperty("check.token");
            CcConfig.MESSAGE_SOCKET_IP = prop.getProperty("service.ip");
            // A missing or non-numeric service.port raises NumberFormatException. Neither catch
            // handles it, so it leaves main.
            CcConfig.MESSAGE_SOCKET_PORT = Integer.parseInt(prop.getProperty("service.port"));
            CcConfig.HALL_URL = prop.getProperty("hall.url");

            logger.info("socketio server info " + CcConfig.MESSAGE_SOCKET_IP + ":" + CcConfig.MESSAGE_SOCKET_PORT);

            MessageServer.getInstance().start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            logger.error("socketio server start failure");
        }
    }
}
