// Stand-in for the SDK maker's account server (a sign-in service, not rebuilt here): accounts in
// memory, answering the SDK's GET requests with JSON { ret, msg, data }. The SMS code that send_code
// makes is printed instead of sent. Runs on its own: java -cp target/classes com.rensarix.stub.AccountServer [port]
package com.rensarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountServer
{
	static class Account
	{
		String userId;
		String password;
		String phone = "";
	}

	protected final Map<String, Account> m_accounts = new HashMap<String, Account>();
	public final Map<String, String> m_codes = new HashMap<String, String>();
	public final List<Map<String, String>> m_reports = new ArrayList<Map<String, String>>();
	protected final Random m_random = new Random();
	protected final HttpServer m_server;

	public AccountServer(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public static void main(String[] args) throws IOException
	{
		AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("account server on http://localhost:" + server.getPort());
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String body = answer(exchange.getRequestURI().getPath(), query);
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	protected synchronized String answer(String path, Map<String, String> q)
	{
		String name = q.getOrDefault("user_name", "");
		String code = q.getOrDefault("code", "");
		Account account = m_accounts.get(name);
		switch (path)
		{
		case "/register":
			if (account != null)
				return reply(1, "user exists", null);
			account = new Account();
			if (!code.isEmpty())
			{
				if (!code.equals(m_codes.remove(name + ":register")))
					return reply(-3, "wrong code", null);
				account.phone = name;
			}
			account.userId = String.valueOf(10000 + m_accounts.size());
			account.password = q.getOrDefault("password", "");
			m_accounts.put(name, account);
			return reply(0, "ok", null);
		case "/login":
			if (account == null)
				return reply(-1, "no such user", null);
			if (!account.password.equals(q.get("password")))
				return reply(-2, "wrong password", null);
			return reply(0, "ok", "{\"user_id\":\"" + account.userId + "\",\"session_id\":\"" + UUID.randomUUID()
					+ "\",\"is_bindphone\":\"" + (account.phone.isEmpty() ? "0" : "1") + "\"}");
		case "/send_code":
			String phone = q.getOrDefault("phone", "");
			String newCode = String.format("%06d", m_random.nextInt(1000000));
			m_codes.put(phone + ":" + q.get("type"), newCode);
			System.out.println("SMS to " + phone + ": " + newCode);
			return reply(0, "ok", null);
		case "/bind_phone":
			phone = q.getOrDefault("phone", "");
			if (!code.equals(m_codes.remove(phone + ":bind_phone")))
				return reply(-3, "wrong code", null);
			if (account == null)
				return reply(-1, "no such user", null);
			for (Account other : m_accounts.values())
				if (other != account && other.phone.equals(phone))
					return reply(-4, "phone bound to another user", null);
			account.phone = phone;
			return reply(0, "ok", null);
		case "/modify_password":
			if (!code.isEmpty())
			{
				// with a code, user_name carries the phone whose account gets the new password
				if (!code.equals(m_codes.remove(name + ":reset_passwd")))
					return reply(-3, "wrong code", null);
				account = null;
				for (Map.Entry<String, Account> entry : m_accounts.entrySet())
					if (entry.getValue().phone.equals(name))
					{
						name = entry.getKey();
						account = entry.getValue();
					}
			}
			else if (account != null && !account.password.equals(q.get("old_password")))
				return reply(-2, "wrong old password", null);
			if (account == null)
				return reply(-1, "no such user", null);
			account.password = q.getOrDefault("new_password", "");
			return reply(0, "ok", "{\"user_name\":\"" + name + "\"}");
		case "/report":
			m_reports.add(q);
			return reply(0, "ok", null);
		default:
			return null;
		}
	}

	protected static String reply(int ret, String msg, String data)
	{
		return "{\"ret\":" + ret + ",\"msg\":\"" + msg + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
	}
}
