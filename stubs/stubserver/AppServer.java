/*
 * Stand-in for the app's server, written for this project (the real one can't be had). One program
 * answers every endpoint the app calls, on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key in
 * target/stub-server.jks), for all the app's hosts (stubs/hosts); it routes on the path only. Every
 * reply is computed from the request and the in-memory state; the data files beside it
 * (areas.txt, tasks.txt, version.txt) are read from -Dstubserver.data (default stubs/stubserver).
 * On its own, from the project root, as root: java -cp target/classes stubserver.AppServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer implements HttpHandler {

	static final String WWW = "http://www.app.example", HELP = "http://www.helpsite.example",
			CDN = "http://static.cdn.example", QQ = "800012345";
	static final String[] NEWS = {"推荐", "热点", "社会", "娱乐", "科技", "体育", "财经"};
	static final int ARTICLES = 25, SHARE_MONEY = 10, READER_MONEY = 2;
	/** withdraw categories in yuan; their ids are 1.. */
	static final int[] WITHDRAW = {10, 30, 50, 100};
	static final String[][] NOTICES = {
			{"整点抢红包", "每个整点时段可以抢一次红包，金额随机，抢到即存入余额。"},
			{"新手任务", "完成新手任务即可领取奖励，每天签到还有额外收益。"},
			{"收徒赚钱", "把邀请链接发给好友，好友完成任务你也有奖励。"}};
	static final String[][] PAGES = {
			{"/user/help", "帮助中心", "收不到验证码？请确认手机号码正确，60秒后可重新获取；仍有问题请联系客服QQ " + QQ + "。"},
			{"/user/agreement", "用户协议", "一个手机号码只能绑定一台设备；任务奖励以审核结果为准；禁止使用模拟器。"},
			{"/mt12/help/ping.html", "截图帮助", "完成任务后截取注册成功的页面，在任务详情点击“上传截图”选择图片即可。"},
			{"/page/guide", "新手学堂", "1.完成新手任务领取奖励 2.在任务列表选择任务并按步骤完成 3.余额满10元即可提现。"},
			{"/page/question", "常见问题", "任务提交后多久到账？审核通过后立即计入余额，可在收入明细中查看。"},
			{"/page/contact", "联系我们", "客服QQ：" + QQ + "，工作日9:00-18:00在线。"},
			{"/page/sharehelp", "分享说明", "把文章分享到微信或QQ空间，每篇文章首次分享获得奖励。"},
			{"/page/disciplehelp", "收徒攻略", "把邀请链接或二维码发给好友，好友注册后即成为你的徒弟。"},
			{"/page/withdraw", "提现须知", "提现金额从余额中扣除，审核通过后1-3个工作日到账支付宝。"}};

	static class Entry { long time; int cat, price, num; String text; }
	static class Withdraw { long time; int price, status; }
	static class Task { String[] c; int id, type, price, stock, screenshot; }
	static class User {
		String uid, token, mobile, hideData;
		/** the user whose invite code this one signed up with */
		User master;
		final List<Entry> ledger = new ArrayList<Entry>();
		final List<Withdraw> withdrawals = new ArrayList<Withdraw>();
		final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
		/** task id -> {state, start time, finish time} */
		final Map<Integer, long[]> tasks = new HashMap<Integer, long[]>();
		final Set<Long> shared = new HashSet<Long>();
		boolean deviceInfo;
		long luckySlot = -1;
	}

	final Random rnd = new Random();
	final File data = new File(System.getProperty("stubserver.data", "stubs/stubserver"));
	final long started = System.currentTimeMillis();
	final Map<String, User> users = new LinkedHashMap<String, User>(), byMobile = new HashMap<String, User>();
	/** picture codes by the device id the photocode request names, and the latest one drawn */
	final Map<String, String> picCodes = new HashMap<String, String>(), smsCodes = new HashMap<String, String>();
	String lastPicCode;
	final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
	final Map<Long, Integer> views = new HashMap<Long, Integer>();
	final List<Task> tasks = new ArrayList<Task>();
	final List<Object> areas = new ArrayList<Object>();
	int areaVersion, orderIds;
	String[] version;

	/** Starts both listeners once per JVM (the guard is a system property: tests load classes in several loaders). */
	public static synchronized void start() {
		if (System.getProperty("stubserver.started") != null)
			return;
		System.setProperty("stubserver.started", "true");
		System.setProperty("java.awt.headless", "true");
		try {
			AppServer handler = new AppServer();
			java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			char[] pw = "stubpass".toCharArray();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-server.jks"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", handler);
				s.setExecutor(pool);
				s.start();
			}
			System.out.println("stubserver: listening on 127.0.0.1:80 and 127.0.0.1:443");
		} catch (Exception e) {
			throw new IllegalStateException("stubserver: " + e, e);
		}
	}

	public static void main(String[] args) {
		start();
	}

	AppServer() throws Exception {
		for (String line : lines("tasks.txt")) {
			Task t = new Task();
			t.c = line.split("\t", -1);
			t.id = Integer.parseInt(t.c[0]);
			t.type = Integer.parseInt(t.c[2]);
			t.price = Integer.parseInt(t.c[4]);
			t.stock = Integer.parseInt(t.c[5]);
			t.screenshot = Integer.parseInt(t.c[10]);
			tasks.add(t);
		}
		Map<?, ?>[] last = new Map<?, ?>[3];
		for (String line : lines("areas.txt")) {
			if (line.startsWith("version\t")) {
				areaVersion = Integer.parseInt(line.substring(8).trim());
				continue;
			}
			int d = 0;
			while (line.charAt(d) == '\t')
				d++;
			String[] f = line.substring(d).split("\t");
			Map<String, Object> a = m("name", f[0], "remark", f.length > 1 ? f[1] : "", "sub", new ArrayList<Object>());
			(d == 0 ? areas : list(last[d - 1].get("sub"))).add(a);
			last[d] = a;
		}
		version = lines("version.txt").get(0).split("\t");
	}

	List<String> lines(String name) throws Exception {
		List<String> r = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8))
			if (!l.startsWith("#") && !l.trim().isEmpty())
				r.add(l);
		return r;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	// ---------------------------------------------------------------- http

	@Override
	public void handle(HttpExchange x) {
		String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int code = 200;
		byte[] out;
		try {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			InputStream body = x.getRequestBody();
			for (int n; (n = body.read(buf)) > 0;)
				in.write(buf, 0, n);
			Map<String, String> q = new HashMap<String, String>();
			form(q, x.getRequestURI().getRawQuery());
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.startsWith("multipart/"))
				file = multipart(in.toByteArray(), ct);
			else
				form(q, new String(in.toByteArray(), StandardCharsets.UTF_8));
			Object r;
			if (!(x instanceof HttpsExchange) && (q.containsKey("token") || q.containsKey("mobile"))) {
				// A session token or a phone number is taken over https only.
				code = 403;
				r = "https only";
			} else
				synchronized (this) {
					r = route(path, q, file);
				}
			if (r == null) {
				code = 404;
				type = "text/plain; charset=utf-8";
				out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
			} else if (r instanceof byte[]) {
				out = (byte[]) r;
				type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
			} else {
				String s = (String) r;
				if (s.startsWith("<"))
					type = "text/html; charset=utf-8";
				out = s.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = res(500, "服务器错误: " + e, null).getBytes(StandardCharsets.UTF_8);
		}
		try {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, out.length);
			OutputStream os = x.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Query strings and url-encoded bodies; a later value of a name replaces an earlier one. */
	static void form(Map<String, String> q, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The bytes of the part named "file" of a multipart body, or null. */
	static byte[] multipart(byte[] in, String ct) {
		String b = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String s = new String(in, StandardCharsets.ISO_8859_1);
		for (int i = s.indexOf(b), j; i >= 0 && (j = s.indexOf(b, i + b.length())) > 0; i = j) {
			String part = s.substring(i + b.length(), j);
			int h = part.indexOf("\r\n\r\n");
			if (h > 0 && part.substring(0, h).contains("name=\"file\""))
				return part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/** The app's DES3 texts (base64 of DESede/ECB/PKCS5 under the key's bytes, zero-padded to 24). */
	static String des(String b64, String key) {
		try {
			Cipher c = Cipher.getInstance("DESede");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 24), "DESede"));
			return new String(c.doFinal(Base64.getMimeDecoder().decode(b64.replace(' ', '+'))), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- routes

	Object route(String path, Map<String, String> q, byte[] file) throws Exception {
		switch (path) {
		case "/usersecurity/photocode":
			return photoCode(q);
		case "/message/sendmsm.json":
			return sendSms(q);
		case "/usersecurity/ilogin.json":
			return login(q);
		case "/address/areas.json":
			return json(areas);
		case "/article/list":
			return articles(q);
		case "/save.json":
			if (file == null)
				return res(400, "没有收到文件", null);
			uploads.put(uploads.size() + 1, file);
			return res(200, "上传成功", m("key", uploads.size()));
		}
		if (path.startsWith("/v/") || path.equals("/user/init.json")) {
			User u = signedIn(q);
			if (u == null)
				return res(401, "登录已失效，请重新登录", null);
			return user(path, q, u);
		}
		return page(path, q);
	}

	Object photoCode(Map<String, String> q) throws Exception {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
		for (int i = 0; i < 4; i++)
			code += chars.charAt(rnd.nextInt(chars.length()));
		String d = q.get("d") == null ? null : des(q.get("d"), "PLACEHOLDER_DES_KEY");
		picCodes.put(d == null ? "" + q.get("d") : d, code);
		lastPicCode = code;
		System.out.println("stubserver picture code for " + d + ": " + code);
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(236, 240, 244));
		g.fillRect(0, 0, 100, 40);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(rnd.nextInt(220), rnd.nextInt(220), rnd.nextInt(220)));
			g.drawLine(rnd.nextInt(100), rnd.nextInt(40), rnd.nextInt(100), rnd.nextInt(40));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(rnd.nextInt(120), rnd.nextInt(120), rnd.nextInt(120)));
			g.drawString(code.substring(i, i + 1), 6 + i * 23, 27 + rnd.nextInt(7));
		}
		g.dispose();
		return png(img);
	}

	/** p is DES3 of "mobile,photocode,device": the code must be the one last drawn for that device (else the latest one). */
	String sendSms(Map<String, String> q) {
		String mobile = q.get("mobile"), p = q.get("p") == null ? null : des(q.get("p"), "PLACEHOLDER_DES_KEY");
		if (mobile == null || !mobile.matches("\\d{11}"))
			return res(400, "请输入11位手机号码", null);
		String[] f = p == null ? new String[0] : p.split(",", -1);
		String want = f.length > 2 && picCodes.containsKey(f[2]) ? picCodes.get(f[2]) : lastPicCode;
		if (f.length < 2 || want == null || !want.equalsIgnoreCase(f[1]))
			return res(406, "图形码错误", null);
		String code = String.valueOf(100000 + rnd.nextInt(900000));
		smsCodes.put(mobile, code);
		// The code is only printed to this server's console, not sent as a text message, so a
		// tester reads it here to log in.
		System.out.println("stubserver SMS to " + mobile + ": " + code);
		return res(200, "验证码已发送", null);
	}

	String login(Map<String, String> q) {
		String mobile = q.get("mobile"), code = q.get("code");
		if (mobile == null || code == null || !code.equals(smsCodes.get(mobile)))
			return res(402, "验证码错误", null);
		smsCodes.remove(mobile);
		User u = byMobile.get(mobile);
		if (u == null) {
			u = new User();
			u.uid = String.valueOf(100001 + users.size());
			u.token = hex(16);
			u.mobile = mobile;
			u.hideData = hex(8);
			u.master = users.get(q.get("inviteCode"));
			users.put(u.uid, u);
			byMobile.put(mobile, u);
		}
		return res(200, "登录成功", m("uid", u.uid, "token", u.token, "mobile", u.mobile, "hideData", u.hideData));
	}

	String user(String path, Map<String, String> q, User u) {
		switch (path) {
		case "/user/init.json": {
			int done = 0;
			long last = 0;
			for (Task t : tasks) {
				long[] s = u.tasks.get(t.id);
				if (state(u, t) == 20)
					done++;
				if (s != null)
					last = Math.max(last, s[1]);
			}
			return res(200, "ok", m("areaVesion", areaVersion, "serviceQQ", QQ, "goodsId", 1,
					"userGoodsId", u.orders.isEmpty() ? 0 : u.orders.get(u.orders.size() - 1).get("id"),
					"bubbleCount", u.orders.size(), "existUserInfo", u.deviceInfo,
					"head", 0, "tangguo", false, "percentDouble", Math.round(done * 1000.0 / tasks.size()) / 10.0,
					"userTaskCreateTime", last,
					"emulatorModels", Arrays.asList("NoxW", "TianTian", "lgshouyou", "Droid4X", "Motorola Moto X", "xingxing"),
					"expressTypes", m("1", "顺丰速运", "2", "圆通速递", "3", "中通快递")));
		}
		case "/v/user/home.json": {
			long today = dayStart();
			int todaySum = 0, extend = income(u, 3);
			for (Entry e : u.ledger)
				if (e.time >= today)
					todaySum += e.price;
			List<Object> notices = new ArrayList<Object>();
			for (int i = 0; i < NOTICES.length; i++)
				notices.add(m("cover_id", 9001 + i, "url", WWW + "/notice/" + (i + 1)));
			return res(200, "ok", m("noticeList", notices, "amount", balance(u), "todayAmount", todaySum,
					"extendAmount", extend, "userguide", HELP + "/page/guide", "userquestion", HELP + "/page/question",
					"contract", HELP + "/page/contact", "top", WWW + "/page/top"));
		}
		case "/v/user/incomeHistory.json": {
			int cat = num(q.get("category"));
			boolean day = "true".equals(q.get("day"));
			long today = dayStart();
			List<Object> rows = new ArrayList<Object>();
			for (int i = u.ledger.size() - 1; i >= 0; i--) {
				Entry e = u.ledger.get(i);
				if (e.cat != cat || day && e.time < today)
					continue;
				Map<String, Object> r = m("create_time", e.time, e.cat == 5 ? "points" : "price", e.price);
				if (e.cat == 1 || e.cat == 3 || e.cat == 5)
					r.put(e.cat == 1 ? "task_name" : e.cat == 3 ? "mobile" : "adname", e.text);
				if (e.cat == 2 || e.cat == 4)
					r.put(e.cat == 2 ? "type" : "start_time", e.num);
				rows.add(r);
			}
			return res(200, "ok", m("list", page(rows, q), "total", rows.size()));
		}
		case "/v/user/luckyMoney.json": {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long slot = c.getTimeInMillis();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			c.add(Calendar.HOUR_OF_DAY, 1);
			int next = c.get(Calendar.HOUR_OF_DAY);
			if (u.luckySlot == slot)
				return res(403, "本时段的红包已经抢过了，下一次" + next + ":00", null);
			u.luckySlot = slot;
			// red packets go to users who have earned income already; a new user draws none
			int fen = u.ledger.isEmpty() ? 0 : 1 + rnd.nextInt(200);
			if (fen > 0)
				credit(u, 4, fen, null, hour);
			return res(200, fen > 0 ? "领取成功" : "没抢到红包", m("price", fen / 100.0, "nextTime", next,
					"nextDate", c.getTimeInMillis(), "lastDate", slot));
		}
		case "/v/user/withdraw.json":
			return res(200, "ok", withdrawInfo(u));
		case "/v/user/submitWithdraw.json": {
			int c = num(q.get("category"));
			if (c < 1 || c > WITHDRAW.length)
				return res(404, "没有这个提现金额", null);
			if (WITHDRAW[c - 1] * 100 > balance(u))
				return res(405, "可用余额不足", null);
			// account and name come DES3-encrypted under the app's key
			String alipay = des("" + q.get("alipay"), "KEY_HERE"), name = des("" + q.get("name"), "KEY_HERE");
			if (alipay == null || name == null)
				return res(400, "支付宝账号或姓名有误", null);
			Withdraw w = new Withdraw();
			w.time = System.currentTimeMillis();
			w.price = WITHDRAW[c - 1] * 100;
			// review: Alipay pays only to a real name, taken here as 2+ Chinese characters; else
			// refused (未通过), the amount staying in the balance
			w.status = name.matches("[\\u4e00-\\u9fa5]{2,}") ? 0 : 2;
			u.withdrawals.add(w);
			return res(200, "提现申请已提交", withdrawInfo(u));
		}
		case "/v/user/withdrawHistory.json": {
			List<Object> rows = new ArrayList<Object>();
			for (int i = u.withdrawals.size() - 1; i >= 0; i--) {
				Withdraw w = u.withdrawals.get(i);
				rows.add(m("create_time", w.time, "status", w.status, "price", w.price));
			}
			return res(200, "ok", m("list", page(rows, q), "total", rows.size()));
		}
		case "/v/article/config":
			return res(200, "ok", m("help", HELP + "/page/sharehelp", "domain", WWW + "/read",
					"weixin", "wx5a0b1c2d3e4f5a6b,9f8e7d6c5b4a3928", "qqzone", "1105012345,KqS2x9TbWc3dLmNp",
					"shareMoney", SHARE_MONEY, "readerMoney", READER_MONEY));
		case "/v/article/commit.json": {
			long id = num(q.get("id"));
			if (article(id) == null)
				return res(404, "文章不存在", null);
			if (!u.shared.add(id))
				return res(403, "这篇文章已经分享过了", null);
			credit(u, 2, SHARE_MONEY, null, 0);
			return res(200, "分享成功", null);
		}
		case "/v/user/userextend.json": {
			int extend = income(u, 3);
			return res(200, "ok", m("inviteCode", inviteCode(u), "rule", "好友通过你的邀请码注册后成为你的徒弟，徒弟完成任务你可获得10%奖励",
					"description", "累计师徒收益" + yuan(extend) + "元", "inviteUrl", WWW + "/invite",
					"helpUrl", HELP + "/page/disciplehelp", "extendsUrl", "https://www.app.example/disciples", "coverId", 9100));
		}
		case "/v/user/detail.json":
			return res(200, "ok", m("uid", u.uid, "token", u.token, "mobile", u.mobile, "hideData", u.hideData));
		case "/v/usergoods/commitbillorder.json": {
			String mobile = q.get("mobile");
			if (mobile == null || !mobile.matches("\\d{11}"))
				return res(400, "请输入11位手机号码", null);
			Map<String, Object> o = m("id", ++orderIds, "ugid", num(q.get("ugid")), "mobile", mobile,
					"create_time", System.currentTimeMillis());
			u.orders.add(o);
			return res(200, "充值订单已提交", o);
		}
		case "/v/task/list.json": {
			Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
			for (Task t : tasks) {
				Map<String, Object> g = groups.get(t.c[1]);
				if (g == null)
					groups.put(t.c[1], g = m("name", t.c[1], "count", 0, "amount", 0, "tasks", new ArrayList<Object>()));
				list(g.get("tasks")).add(task(u, t));
				if (state(u, t) != 20) {
					g.put("count", (Integer) g.get("count") + 1);
					g.put("amount", (Integer) g.get("amount") + t.price);
				}
			}
			return res(200, "ok", new ArrayList<Object>(groups.values()));
		}
		case "/v/task/start.json": {
			Task t = task(q.get("taskid"));
			if (t == null)
				return res(404, "任务不存在", null);
			int s = state(u, t);
			if (s == 20)
				return res(403, "任务已经完成了", null);
			if (s == 10)
				return res(413, "任务已经开始了", null);
			if (t.stock <= 0)
				return res(411, "库存不足", null);
			t.stock--;
			u.tasks.put(t.id, new long[] {10, System.currentTimeMillis(), 0});
			return res(200, "任务已开始", task(u, t));
		}
		case "/v/task/submit.json": {
			Task t = task(q.get("taskid"));
			if (t == null)
				return res(404, "任务不存在", null);
			int s = state(u, t);
			if (s == 20)
				return res(403, "任务已经完成了", null);
			// sign-in (7), new-user (9) and ad (12) tasks are submitted without a start
			if (s != 10 && t.type != 7 && t.type != 9 && t.type != 12)
				return res(405, "请先开始任务", null);
			if (t.screenshot == 1 && !uploads.containsKey(num(q.get("targetPicId"))))
				return res(1, "未上传截图", null);
			if (s != 10) {
				if (t.stock <= 0)
					return res(411, "库存不足", null);
				t.stock--;
			}
			long[] st = u.tasks.get(t.id);
			long now = System.currentTimeMillis();
			u.tasks.put(t.id, new long[] {20, s == 10 ? st[1] : now, now});
			// ad tasks (12, 17) are premium income, the others task income
			boolean ad = t.type == 12 || t.type == 17;
			credit(u, ad ? 5 : 1, t.price, t.c[3], 0);
			if (u.master != null)
				credit(u.master, 3, t.price / 10, u.mobile, 0);
			return res(200, "任务完成，获得" + yuan(t.price) + "元", task(u, t));
		}
		case "/v/task/canceltaskv2.json": {
			Task t = task(q.get("taskid"));
			if (t == null)
				return res(404, "任务不存在", null);
			if (state(u, t) != 10)
				return res(405, "任务没有开始", null);
			u.tasks.remove(t.id);
			t.stock++;
			return res(200, "已放弃任务", task(u, t));
		}
		case "/v/app/update.json":
			return res(200, "ok", m("versionCode", num(version[0]), "versionName", version[1], "url", version[2]));
		case "/v/user/deviceInfo.json":
			u.deviceInfo = true;
			return res(200, "已保存", null);
		case "/v/user/postApps.json":
		case "/v/user/deviceToken.json":
			return res(200, "已保存", null);
		}
		return null;
	}

	// ---------------------------------------------------------------- pages, images, packages

	Object page(String path, Map<String, String> q) throws Exception {
		String lp = path.toLowerCase();
		if (lp.endsWith(".jpg") || lp.endsWith(".jpeg") || lp.endsWith(".png"))
			return picture(path);
		// Any .apk path gets a small zip that holds only a README, not an installable package.
		if (path.startsWith("/apk/") && path.endsWith(".apk")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(b);
			z.putNextEntry(new ZipEntry("README.txt"));
			z.write(("stand-in package " + path.substring(5)).getBytes(StandardCharsets.UTF_8));
			z.close();
			return b.toByteArray();
		}
		for (String[] p : PAGES)
			if (p[0].equals(path))
				return html(p[1], "<p>" + esc(p[2]) + "</p>");
		if (path.startsWith("/notice/")) {
			int n = num(path.substring(8));
			return n < 1 || n > NOTICES.length ? null : html(NOTICES[n - 1][0], "<p>" + esc(NOTICES[n - 1][1]) + "</p>");
		}
		switch (path) {
		case "/page/top": {
			List<User> all = new ArrayList<User>(users.values());
			Map<User, Integer> income = new HashMap<User, Integer>();
			for (User u : all)
				income.put(u, income(u, 0));
			all.sort((a, b) -> income.get(b) - income.get(a));
			StringBuilder s = new StringBuilder("<ol>");
			for (User u : all)
				s.append("<li>").append(mask(u.mobile)).append(" ").append(yuan(income.get(u))).append("元</li>");
			return html("排行榜", all.isEmpty() ? "<p>还没有人上榜</p>" : s + "</ol>");
		}
		case "/read": {
			long id = num(q.get("id"));
			Map<String, Object> a = article(id);
			if (a == null)
				return html("文章", "<p>文章不存在</p>");
			int read = (Integer) a.get("view") + 1;
			views.put(id, read);
			User by = users.get(q.get("uid"));
			return html((String) a.get("title"), "<img width=\"100%\" src=\"" + ((String) a.get("cover")).split(",")[0] + "\"><p>"
					+ NEWS[(int) (id / 100)] + "频道第" + id % 100 + "条资讯的正文。</p><p>阅读 " + read
					+ (by == null ? "" : "，分享者 " + mask(by.mobile)) + "</p>");
		}
		case "/invite": {
			String code = q.get("inviteCode");
			User by = users.get(code); // the invite code is the uid, as at login
			return html("邀请", by == null ? "<p>邀请码无效</p>"
					: "<p>好友 " + mask(by.mobile) + " 邀请你一起做任务赚钱，注册时填写邀请码 " + esc(code) + "</p>");
		}
		case "/disciples": {
			User u = signedIn(q);
			if (u == null)
				return html("徒弟列表", "<p>请先登录</p>");
			int n = 0;
			for (Entry e : u.ledger)
				if (e.cat == 3)
					n++;
			return html("徒弟列表", "<p>邀请码 " + inviteCode(u) + "</p><p>徒弟贡献收益 " + n + " 笔</p>");
		}
		case "/user/feedback": {
			Task t = task(q.get("taskId"));
			return html("问题反馈", "<p>任务“" + esc(t == null ? "未知任务" : t.c[3]) + "”遇到问题，请联系客服QQ " + QQ + "</p>");
		}
		case "/ad":
		case "/reg": {
			Task t = task(q.get("id"));
			String name = t == null ? "未知任务" : t.c[3], text = t == null ? "" : esc(t.c[12]);
			return html(name, path.equals("/ad") ? "<p>广告：" + text + "</p>" : "<p>" + text + "，注册完成后截图返回提交任务。</p>");
		}
		}
		return null;
	}

	/** A picture for any image path: a color from the path and its file name drawn on it. */
	static byte[] picture(String path) throws Exception {
		BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x808080 | path.hashCode() & 0x7f7f7f));
		g.fillRect(0, 0, 240, 160);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(path.substring(path.lastIndexOf('/') + 1), 10, 85);
		g.dispose();
		return png(img);
	}

	static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- state helpers

	/** 0 not started, 10 started, 20 done (a sign-in is done for the day it was made). */
	int state(User u, Task t) {
		long[] s = u.tasks.get(t.id);
		return s == null || t.type == 7 && s[0] == 20 && s[2] < dayStart() ? 0 : (int) s[0];
	}

	Task task(String id) {
		for (Task t : tasks)
			if (String.valueOf(t.id).equals(id))
				return t;
		return null;
	}

	/** A task as the app's TaskInfo reads it (keys are its getter names), with this user's state. */
	Map<String, Object> task(User u, Task t) {
		int s = state(u, t), finished = 0;
		for (User o : users.values())
			if (state(o, t) == 20)
				finished++;
		String sig = t.c[9];
		boolean app = !sig.isEmpty();
		return m("id", t.id, "typeId", t.type, "name", t.c[3], "price", t.price, "stock", t.stock, "taskState", s,
				"step", t.type == 11 ? (s == 0 ? 0 : s == 10 ? 1 : 4) : 0, "playTime", num(t.c[6]), "taskTime", num(t.c[7]),
				"size", t.c[8], "appSignature", sig,
				"appUrl", app ? CDN + "/apk/" + sig + ".apk" : t.type == 15 ? WWW + "/reg?id=" + t.id
						: t.type == 12 || t.type == 17 ? WWW + "/ad?id=" + t.id : "",
				"pid", 1000 + t.id, "screenshotStatus", t.screenshot, "finishSum", finished, "editorComment", null,
				"descrp", t.c[12], "steps", t.c[13], "textOne", t.type == 7 && s == 20 ? "今日已签到" : t.c[11],
				"overviewImages", app ? CDN + "/img/shot-" + t.id + "-1.jpg," + CDN + "/img/shot-" + t.id + "-2.jpg" : "",
				"helpImages", t.screenshot == 1 ? (t.id * 10 + 1) + "," + (t.id * 10 + 2) : "",
				"everyDayTime", 0, "shareInviteNum", 0, "uplimit", 0);
	}

	/** Article i (1..25) of news category c has id c * 100 + i. */
	Map<String, Object> article(long id) {
		int c = (int) (id / 100), i = (int) (id % 100);
		if (c < 0 || c >= NEWS.length || i < 1 || i > ARTICLES)
			return null;
		String cover = "";
		for (int k = 1; k <= (i % 3 == 0 ? 3 : 1); k++)
			cover += (k > 1 ? "," : "") + CDN + "/img/article-" + id + "-" + k + ".jpg";
		Integer v = views.get(id);
		return m("id", id, "title", NEWS[c] + "频道 第" + i + "条资讯", "cover", cover, "view", v == null ? 0 : v,
				"pubTime", started - (i * 47L + c) * 60000);
	}

	String articles(Map<String, String> q) {
		List<Object> rows = new ArrayList<Object>();
		int c = num(q.get("category"));
		for (int i = 1; c >= 0 && c < NEWS.length && i <= ARTICLES; i++)
			rows.add(article(c * 100 + i));
		return res(200, "ok", m("rows", page(rows, q), "total", rows.size()));
	}

	Map<String, Object> withdrawInfo(User u) {
		List<Object> cats = new ArrayList<Object>();
		for (int i = 0; i < WITHDRAW.length; i++)
			cats.add(m("id", i + 1, "category", String.valueOf(WITHDRAW[i])));
		return m("amount", balance(u), "noticeTitle", "提现须知：满" + WITHDRAW[0] + "元可提现，1-3个工作日到账",
				"noticeUrl", HELP + "/page/withdraw", "categoryList", cats);
	}

	void credit(User u, int cat, int price, String text, int num) {
		Entry e = new Entry();
		e.time = System.currentTimeMillis();
		e.cat = cat;
		e.price = price;
		e.text = text;
		e.num = num;
		u.ledger.add(e);
	}

	/** income of category cat (of all when cat is 0), in fen */
	static int income(User u, int cat) {
		int sum = 0;
		for (Entry e : u.ledger)
			if (cat == 0 || e.cat == cat)
				sum += e.price;
		return sum;
	}

	/** income minus the withdrawals not refused, in fen */
	static int balance(User u) {
		int b = income(u, 0);
		for (Withdraw w : u.withdrawals)
			if (w.status != 2)
				b -= w.price;
		return b;
	}

	/** the user the request's uid and token name, null when they don't match */
	User signedIn(Map<String, String> q) {
		User u = users.get(q.get("uid"));
		return u == null || !u.token.equals(q.get("token")) ? null : u;
	}

	/** the uid, as the face-to-face invite page shows it */
	static String inviteCode(User u) {
		return u.uid;
	}

	static List<Object> page(List<Object> rows, Map<String, String> q) {
		int no = Math.max(1, num(q.get("pageno"))), size = q.get("pagesize") == null ? 20 : Math.max(1, num(q.get("pagesize")));
		int from = Math.min(rows.size(), (no - 1) * size);
		return new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size)));
	}

	static long dayStart() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static String yuan(int fen) {
		return new DecimalFormat("0.##").format(fen / 100.0);
	}

	static String mask(String mobile) {
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	String hex(int bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			s.append(String.format("%02x", rnd.nextInt(256)));
		return s.toString();
	}

	// ---------------------------------------------------------------- json

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static String res(int status, String message, Object attachment) {
		Map<String, Object> r = m("status", status, "message", message);
		if (attachment != null)
			r.put("attachment", attachment);
		return json(r);
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	static void write(StringBuilder b, Object o) {
		if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			b.append(o); // numbers, booleans, null
		}
	}
}
