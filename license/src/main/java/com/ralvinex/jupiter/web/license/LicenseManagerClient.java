/*
 * Asks a license server over Thrift whether this host is licensed and when the license expires.
 * getClient opens a binary-protocol socket to the configured server, and startClient and
 * getValidTime each open one such connection, make their calls and close its transport in finally.
 * startClient sends every local MAC/IP pair with one shared timestamp and checks each reply
 * against a locally computed digest, mapping the outcome to a STATUS code. validate and
 * validateTime wrap those two methods with logging.
 */
package com.ralvinex.jupiter.web.license;

import com.ralvinex.jupiter.utils.MD5Utils;
import com.ralvinex.jupiter.utils.NetUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerClient {
	/**
	 * Target of every connection made by getClient; set only by the constructor.
	 */
	private String SERVER_IP = "";
	private int SERVER_PORT = 14502;// 端口
	/**
	 * Socket timeout in milliseconds, passed to TSocket.
	 */
	public static final int TIMEOUT = 30000;
	/**
	 * Results of startClient: 0 passed, 1 server flagged not licensed, 2 no connection, 3 Thrift
	 * call failed, 4 no network interface found, 5 unknown flag or digest mismatch.
	 */
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_3 = 3;
	public static final int STATUS_4 = 4;
	public static final int STATUS_5 = 5;

	public LicenseManagerClient(String server, int port) {
		SERVER_IP = server;
		SERVER_PORT = port;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManagerClient.class);

	/**
	 * thrift客户端启动
	 *
     * @return 0:检测通过，license合法 1:检测不通过，license不合法 2:连接license服务器失败 3:license
     * 服务异常 4：获取客户端网卡信息失败
     */

    public int startClient() {
        // Stays 1 when the map has keys but every IP list is empty, so no request is made and the
        // result is "not licensed".
        int status = LicenseManagerClient.STATUS_1;

        LicenseManagerService.Client client = null;
        // Read once so every request and its matching local digest use the same timestamp.
        Long currentTime = System.currentTimeMillis();

        try {
            Map<String, List<String>> macAndIp = NetUtils.getMacAndIp();
            if (macAndIp.isEmpty()) {
                // 未取到网卡mac地址
                LOGGER.error("获取本地mac失败");
                return LicenseManagerClient.STATUS_4;
            }

            // getClient returns null only when opening the socket failed.
            client = getClient();
            if (client == null) {
                return LicenseManagerClient.STATUS_2;
            }

            Set<String> keys = macAndIp.keySet();
            // Each MAC/IP pair is sent in turn; status keeps the outcome of the latest pair, and
            // the labelled break leaves both loops on the first pass.
            outer: for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                String mac = it.next();
                List<String> ips = macAndIp.get(mac);
                for (String ip : ips) {
                    String result = client.validate(ip, mac, currentTime);
                    String Md5_Code = MD5Utils.GetMD5Code(ip + mac + currentTime);
                    // Position 0..31 of the flag character in the reply, e.g. a hash of -70 gives
                    // 70 % 32 = 6; the same concatenated string feeds the digest above.
                    int index = Math.abs((ip + mac + currentTime).hashCode()) % 32;
                    char ischar = result.charAt(index);
                    LOGGER.info("license 检查:" + ischar);
                    if (ischar == '0') {
                        // Dropping the flag position from both strings makes them equal only if
                        // the reply matches the local digest everywhere else, e.g.
                        // moveChar("abcdef", 2) gives "abdef".
                        String cheak = moveChar(Md5_Code, index);
                        String verify = moveChar(result, index);
                        if (cheak.equals(verify)) {
                            status = LicenseManagerClient.STATUS_0;
                            LOGGER.info("license 检查通过！Mac:" + mac + ";IP:" + ip);
                            break outer;
                        } else {
                            // A mismatch does not end the loop, so a later pair can still pass.
                            status = LicenseManagerClient.STATUS_5;
                            LOGGER.info("license 服务异常！");
                        }

                    } else if (ischar == '1') {
                        status = LicenseManagerClient.STATUS_1;
                        // 检查不通过
                        LOGGER.info("Thrift client result is " + result);
                        continue;
                    } else {
                        status = LicenseManagerClient.STATUS_5;
                        LOGGER.info("Thrift client result is " + result);
                    }
                }
            }
        } catch (TException e) {
            e.printStackTrace();
            status = LicenseManagerClient.STATUS_3;
            LOGGER.error("thrift transpor error!!!", e);
        } finally {
            // Closes the socket opened by getClient; the checks cover the case where no client was
            // created.
            if (client != null && client.getInputProtocol() != null && client.getInputProtocol().getTransport() != null) {
                client.getInputProtocol().getTransport().close();
            }
        }

        return status;

    }

    public String getValidTime() {
        LicenseManagerService.Client client = null;
        // Returned unchanged when the connection fails or the call throws.
        String ValidTime = "";
        try {
            client = getClient();
            if (client == null) {
                return ValidTime;
            }
            ValidTime = client.getValidTime();
        } catch (TException e) {
            LOGGER.error("thrift transpor error!!!", e);
        } finally {
            if (client != null && client.getInputProtocol() != null && client.getInputProtocol().getTransport() != null) {
                client.getInputProtocol().getTransport().close();
            }
        }
        return ValidTime;
    }

    private String moveChar(String str, int index) {
        String ret = "";
        // An out-of-range index returns the string whole rather than throwing.
        if (index < 0 || index > str.length() - 1) {
            return str;
        }
        ret = str.substring(0, index) + str.substring(index + 1, str.length());
        return ret;
    }

    /**
     * 获取Thrift的客户端
     */
    public LicenseManagerService.Client getClient() {
        TTransport transport = null;
        LicenseManagerService.Client client = null;
        try {
            LOGGER.info("license server ip:port ==>" + SERVER_IP + ":" + SERVER_PORT);
            transport = new TSocket(SERVER_IP, SERVER_PORT, TIMEOUT);
            // 协议要和服务端一致
            TProtocol protocol = new TBinaryProtocol(transport);
            client = new LicenseManagerService.Client(protocol);
            // Only open actually connects; if it throws, this method returns null instead of a
            // client.
            transport.open();

        } catch (TTransportException e) {
            LOGGER.error("thrift client start error!!!");
            client = null;
            e.printStackTrace();
        }
        // The caller owns the open transport and must close it, as startClient and getValidTime do
        // in finally.
        return client;
    }

    public int validate() {
        LOGGER.info("LicenseManagerClient ==>  validate");
        int status = startClient();
        LOGGER.info("LicenseManagerClient  <==  " + status);
        return status;
    }

    public String validateTime() {
        LOGGER.info("LicenseManagerClient  validateTime ==>  validate");
        String validTime = getValidTime();
        LOGGER.info("LicenseManagerClient  validateTime <==  " + validTime);
        return validTime;
    }

	public static void main(String[] args) {
		// Server and port come from the first two arguments, falling back to built-in defaults.
		LicenseManagerClient client = new LicenseManagerClient(args.length > 0 ? args[0] : "172.18.1.70",
				args.length > 1 ? Integer.parseInt(args[1]) : 14502);
		System.out.println(client.validate());
	}

}
