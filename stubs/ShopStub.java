/*
 * Stand-in for the shop's web site, which cannot be reached from here. It is not the shop: it
 * serves just the pages, elements and form posts that Note4Config and MixConfig use, and keeps
 * accounts, sessions, one cart per user and the orders placed, so both automations run end to end.
 *
 * The browser reaches it as its HTTP proxy, so the configs' URLs stay as written: requests arrive
 * for any host and are answered by path; anything else gets 404.
 *
 * Start: java stubs/ShopStub.java PORT [USERNAME:PASSWORD ...] [--sale-opens-in=SECONDS]
 * The flash sale (Mi MIX) is open from the start unless --sale-opens-in is given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopStub {
	private static final String[] ADDRESSES = {"Home, 1 Example Street", "Office, 2 Example Avenue"};
	private static final String[] PACKAGES = {"单机", "套装 + 保护壳"};
	private static final Map<String, Product> PRODUCTS = new HashMap<>();
	static {
		PRODUCTS.put("note4", new Product("XIAOMI Redmi Note 4", 2, false,
				new String[] {"标准版 3GB内存+32GB容量", "高配版 3GB内存+64GB容量"}, new String[] {"金色", "银色", "黑色"}));
		PRODUCTS.put("mix", new Product("XIAOMI Mi MIX", 5, true,
				new String[] {"标准版 4GB内存+128GB容量", "尊享版 6GB内存+256GB容量"}));
	}

	/** A product page: its option steps, the most one order may hold, and whether it sells in a flash sale. */
	private static final class Product {
		final String name;
		final int limit;
		final boolean flashSale;
		final String[][] steps;

		Product(String name, int limit, boolean flashSale, String[]... steps) {
			this.name = name;
			this.limit = limit;
			this.flashSale = flashSale;
			this.steps = Arrays.copyOf(steps, steps.length + 1);
			this.steps[steps.length] = PACKAGES;
		}
	}

	public static class Cart {
		public final String product;
		/** The picked value of each step, the package last. */
		public final List<String> options;
		public volatile int quantity = 1;

		Cart(String product, List<String> options) {
			this.product = product;
			this.options = options;
		}
	}

	public static final class Order extends Cart {
		public final String user;
		public final String address;

		Order(String user, Cart cart, String address) {
			super(cart.product, cart.options);
			this.user = user;
			this.quantity = cart.quantity;
			this.address = address;
		}

		@Override
		public String toString() {
			return String.format("Order: user=%s product=%s options=%s quantity=%d address=%s",
					user, product, options, quantity, address);
		}
	}

	private final Map<String, String> accounts = new HashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Cart> carts = new ConcurrentHashMap<>();
	private final List<Order> orders = new CopyOnWriteArrayList<>();
	private final long saleOpensAt;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		int saleOpensIn = 0;
		List<String> accounts = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("--sale-opens-in=")) {
				saleOpensIn = Integer.parseInt(args[i].substring("--sale-opens-in=".length()));
			} else {
				accounts.add(args[i]);
			}
		}
		ShopStub shop = start(Integer.parseInt(args[0]), saleOpensIn, accounts.toArray(new String[0]));
		System.out.println("Shop stand-in listening on 127.0.0.1:" + shop.port());
	}

	/** Port 0 takes a free one. Each account is USERNAME:PASSWORD. */
	public static ShopStub start(int port, int saleOpensInSeconds, String... accounts) throws IOException {
		return new ShopStub(port, saleOpensInSeconds, accounts);
	}

	private ShopStub(int port, int saleOpensInSeconds, String... accounts) throws IOException {
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		saleOpensAt = System.currentTimeMillis() + saleOpensInSeconds * 1000L;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public Cart cart(String user) {
		return carts.get(user);
	}

	public List<Order> orders() {
		return orders;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equals(ex.getRequestMethod());
			Map<String, String> form = post ? form(ex.getRequestBody()) : new HashMap<>();
			String user = sessions.get(cookie(ex, "session"));
			String product = path == null ? "" : path.replaceFirst("^/buyphone/(\\w+)/$", "$1");
			if ("/".equals(path) || "/index.html".equals(path)) {
				send(ex, 200, page("Home", user != null
						? "<span class=\"user\"><span class=\"name\">" + user + "</span></span>"
						: "<a href=\"/login\">登录</a>"));
			} else if ("/login".equals(path)) {
				login(ex, post, form);
			} else if (PRODUCTS.containsKey(product)) {
				send(ex, 200, productPage(product));
			} else if (user == null && Arrays.asList("/cart/add", "/cart", "/checkout", "/order").contains(path)) {
				redirect(ex, "/login");
			} else if ("/cart/add".equals(path) && post) {
				addToCart(ex, user, form);
			} else if ("/cart".equals(path)) {
				cart(ex, user, post, form);
			} else if ("/checkout".equals(path) && carts.containsKey(user)) {
				send(ex, 200, checkoutPage(""));
			} else if ("/order".equals(path) && post && carts.containsKey(user)) {
				order(ex, user, form);
			} else {
				send(ex, 404, page("Not found", "Not found"));
			}
		} finally {
			ex.close();
		}
	}

	private void login(HttpExchange ex, boolean post, Map<String, String> form) throws IOException {
		if (post) {
			String username = form.get("username");
			if (username != null && accounts.containsKey(username) && accounts.get(username).equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				sessions.put(token, username);
				ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Domain=mi.com; Path=/");
				redirect(ex, "/index.html");
				return;
			}
		}
		send(ex, 200, page("Login", (post ? "<p class=\"error\">Wrong username or password</p>" : "")
				+ "<form method=\"post\" action=\"/login\">"
				+ "<input id=\"username\" class=\"item_account\" name=\"username\">"
				+ "<input id=\"pwd\" type=\"password\" name=\"password\">"
				+ "<input id=\"login-button\" type=\"submit\" value=\"登录\"></form>"));
	}

	private boolean saleOpen(Product product) {
		return !product.flashSale || System.currentTimeMillis() >= saleOpensAt;
	}

	private String productPage(String id) {
		Product product = PRODUCTS.get(id);
		boolean open = saleOpen(product);
		StringBuilder body = new StringBuilder();
		if (!open) {
			body.append("<div id=\"J_miAlertMsg\">The sale has not opened yet. <a id=\"J_miAlertConfirm\" href=\"javascript:;\">OK</a></div>");
		}
		body.append("<h1>").append(product.name).append("</h1><form id=\"J_buyForm\" method=\"post\" action=\"/cart/add\">")
				.append("<input type=\"hidden\" name=\"product\" value=\"").append(id).append("\">");
		for (int i = 0; i < product.steps.length; i++) {
			boolean packages = i == product.steps.length - 1;
			body.append("<input type=\"hidden\" name=\"step").append(i).append("\"><ul>");
			for (String value : product.steps[i]) {
				body.append("<li class=\"").append(packages ? "J_packageItem" : "J_stepItem").append("\" data-step=\"step")
						.append(i).append("\" data-value=\"").append(value).append("\">").append(value).append("</li>");
			}
			body.append("</ul>");
		}
		body.append("<div id=\"J_chooseResult\">").append(open
				? "<a id=\"J_proBuyBtn\" class=\"btn btn-primary\" style=\"display:none\" href=\"javascript:;\">加入购物车</a>"
				: "<a class=\"btn btn-primary J_openSaleRegisterBtn\" href=\"javascript:;\">预约</a>");
		body.append("</div></form><script>"
				+ "document.querySelectorAll('[data-step]').forEach(function (li) { li.onclick = function () {"
				+ " document.getElementsByName(li.dataset.step)[0].value = li.dataset.value;"
				+ " var buy = document.getElementById('J_proBuyBtn');"
				+ " if (buy && li.className == 'J_packageItem') { buy.style.display = 'inline-block'; } }; });"
				+ "var buy = document.getElementById('J_proBuyBtn');"
				+ "if (buy) { buy.onclick = function () { document.getElementById('J_buyForm').submit(); }; }"
				+ "var ok = document.getElementById('J_miAlertConfirm');"
				+ "if (ok) { ok.onclick = function () { document.getElementById('J_miAlertMsg').style.display = 'none'; }; }"
				+ "</script>");
		return page(product.name, body.toString());
	}

	private void addToCart(HttpExchange ex, String user, Map<String, String> form) throws IOException {
		Product product = PRODUCTS.get(form.get("product"));
		if (product == null || !saleOpen(product)) {
			send(ex, 403, page("Cart", "This product cannot be bought now"));
			return;
		}
		List<String> options = new ArrayList<>();
		for (int i = 0; i < product.steps.length; i++) {
			String value = form.get("step" + i);
			if (!Arrays.asList(product.steps[i]).contains(value)) {
				send(ex, 400, page("Cart", "Choose every option first"));
				return;
			}
			options.add(value);
		}
		carts.put(user, new Cart(form.get("product"), options));
		redirect(ex, "/cart");
	}

	private void cart(HttpExchange ex, String user, boolean post, Map<String, String> form) throws IOException {
		Cart cart = carts.get(user);
		if (cart == null) {
			send(ex, 200, page("Cart", "Your cart is empty"));
			return;
		}
		Product product = PRODUCTS.get(cart.product);
		int limit = product.limit;
		String error = "";
		if (post) {
			int quantity = toInt(form.get("quantity"));
			if (quantity >= 1 && quantity <= limit) {
				cart.quantity = quantity;
				redirect(ex, "/checkout");
				return;
			}
			error = "<p class=\"error\">Quantity must be 1 to " + limit + "</p>";
		}
		send(ex, 200, page("Cart", error + "<form method=\"post\" action=\"/cart\"><p>"
				+ product.name + " " + String.join(" / ", cart.options) + "</p>"
				+ "<input class=\"goods-num J_goodsNum\" name=\"quantity\" value=\"" + cart.quantity
				+ "\" data-buylimit=\"" + limit + "\"><input type=\"submit\" id=\"J_goCheckout\" value=\"去结算\"></form>"));
	}

	private String checkoutPage(String error) {
		StringBuilder body = new StringBuilder(error).append("<form method=\"post\" action=\"/order\"><div id=\"J_addressList\">");
		for (int i = 0; i < ADDRESSES.length; i++) {
			body.append("<div class=\"J_addressItem\" data-index=\"").append(i).append("\">").append(ADDRESSES[i]).append("</div>");
		}
		return page("Checkout", body.append("</div><input type=\"hidden\" name=\"address\" id=\"J_address\">"
				+ "<input type=\"submit\" id=\"J_checkoutToPay\" value=\"去付款\"></form><script>"
				+ "document.querySelectorAll('.J_addressItem').forEach(function (item) { item.onclick = function () {"
				+ " document.getElementById('J_address').value = item.dataset.index;"
				+ " document.querySelectorAll('.J_addressItem').forEach(function (other) { other.style.fontWeight = 'normal'; });"
				+ " item.style.fontWeight = 'bold'; }; });</script>").toString());
	}

	private void order(HttpExchange ex, String user, Map<String, String> form) throws IOException {
		int address = toInt(form.get("address"));
		if (address < 0 || address >= ADDRESSES.length) {
			send(ex, 200, checkoutPage("<p class=\"error\">Choose an address</p>"));
			return;
		}
		Order order = new Order(user, carts.remove(user), ADDRESSES[address]);
		orders.add(order);
		System.out.println(order);
		send(ex, 200, page("Order placed", "<p id=\"J_orderPlaced\">" + order + "</p>"));
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String pair : header.split(";")) {
				String[] parts = pair.trim().split("=", 2);
				if (parts.length == 2 && parts[0].equals(name)) {
					return parts[1];
				}
			}
		}
		return "";
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(decode(parts[0]), decode(parts[1]));
			}
		}
		return form;
	}

	private static String decode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
				+ body + "</body></html>";
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange ex, int status, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
