// TpStubServer: the stand-in for the app's remote data host, serving the protocol of
// shared/PROTOCOL.md from the small built-in data set of TpStubData, for tests and local runs.
// GET /tp?client=android&lang=de&func=...; text answers are "TS: ", "Content:", "Total: " (or
// "progress: ") header lines and tab-separated records, errors one "Exception: ..." line.
package de.torvirel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.torvirel.stub.TpStubData.Dealer;
import de.torvirel.stub.TpStubData.LocalOffer;
import de.torvirel.stub.TpStubData.Offer;
import de.torvirel.stub.TpStubData.Product;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class TpStubServer {

	/** An error answered as one line "Exception: message". */
	static class StubException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		StubException(String message) { super(message); }
	}

	/** A finished answer: status, content type, body, and a Location header for redirects. */
	private record Answer(int status, String type, byte[] body, String location) {
		static Answer text(String s) {
			return new Answer(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private record Near(LocalOffer offer, double km) {}

	private final HttpServer server;
	private final ExecutorService executor;
	/** Products whose offers were asked for already: the first ask answers "progress: 50". */
	private final Set<String> offersCollected = ConcurrentHashMap.newKeySet();

	private TpStubServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** Binds 127.0.0.1:port (a BindException when it is taken) and serves on background threads. */
	public static TpStubServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		AtomicInteger n = new AtomicInteger();
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tp-stub-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		TpStubServer stub = new TpStubServer(server, executor);
		server.createContext("/tp", stub::handle);
		server.setExecutor(executor);
		server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
		start(port);
		System.out.println("TpStubServer listening on http://127.0.0.1:" + port + "/tp?client=android");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			a = answer(q, ex.getRequestHeaders().getFirst("Host"));
		} catch (StubException e) {
			a = Answer.text("Exception: " + e.getMessage());
		} catch (RuntimeException e) {
			a = Answer.text("Exception: internal error: " + e);
		}
		if (a.location() != null)
			ex.getResponseHeaders().set("Location", a.location());
		if (a.type() != null)
			ex.getResponseHeaders().set("Content-Type", a.type());
		ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body());
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private Answer answer(Map<String, String> q, String host) {
		String func = need(q, "func");
		switch (func) {
		case "getTopProducts": return getTopProducts(q);
		case "getByCategory": return getByCategory(q);
		case "getProduct": return getProduct(q);
		case "getProductList": return getProductList(q);
		case "find": return "1".equals(q.get("offers")) ? findOffers(q) : findProducts(q);
		case "getOffers": return getOffers(q);
		case "getLocalOffers": return getLocalOffers(q);
		case "getDealer": return getDealer(q, host);
		case "getDataSheet": return getDataSheet(q);
		case "getPriceChart": return getPriceChart(q);
		case "getProductImage": return productImage(q);
		case "getDealerLogo": return dealerLogo(q);
		case "follow": return follow(q);
		default: throw new StubException("unknown func " + func);
		}
	}

	// ---------------------------------------------------------------- products and categories

	private Answer getTopProducts(Map<String, String> q) {
		List<Product> all = TpStubData.PRODUCTS.stream().sorted(Comparator.comparingInt(Product::rank)).toList();
		return products(page(all, q), all.size());
	}

	private Answer getByCategory(Map<String, String> q) {
		String id = need(q, "id");
		if (!id.equals("0") && TpStubData.category(id) == null)
			throw new StubException("unknown category " + id);
		List<TpStubData.Category> children = TpStubData.children(id);
		if (!children.isEmpty())
			return list("categories", children.size(),
				page(children, q).stream().map(c -> c.id() + "\t" + c.name()).toList());
		List<Product> all = TpStubData.PRODUCTS.stream().filter(p -> p.cat().equals(id))
			.sorted(productOrder(q.get("order"))).toList();
		return products(page(all, q), all.size());
	}

	private static Comparator<Product> productOrder(String order) {
		Comparator<Product> byName = Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT));
		if ("rank".equals(order))
			return Comparator.comparingInt(Product::rank);
		if ("price".equals(order))
			return Comparator.comparingInt(TpStubData::topPrice).thenComparing(byName);
		return byName;
	}

	private Answer getProduct(Map<String, String> q) {
		Product p = product(need(q, "id"));
		return list("product", 1, List.of(String.join("\t", p.id(), p.name(), p.features(),
			String.valueOf(TpStubData.topPrice(p)), flag(p.smallImage()), flag(p.largeImage()),
			String.valueOf(p.rank()), flag(p.hasDataSheet()))));
	}

	private Answer getProductList(Map<String, String> q) {
		List<Product> found = Arrays.stream(need(q, "ids").split(","))
			.map(String::trim).map(TpStubData.PRODUCT_BY_ID::get).filter(p -> p != null).toList();
		return products(found, found.size());
	}

	/** Products whose name contains q inside category cat, after a dummy row (id -1) for searching their offers. */
	private Answer findProducts(Map<String, String> q) {
		String text = need(q, "q");
		List<Product> found = matching(text, q.getOrDefault("cat", "0"));
		List<String> rows = new ArrayList<>();
		if (!found.isEmpty()) {
			int offers = found.stream().mapToInt(p -> TpStubData.OFFERS.get(p.id()).size()).sum();
			rows.add("-1\tSearch offers for \"" + clean(text) + "\"\t0\t" + offers + "\t0");
		}
		found.forEach(p -> rows.add(productRow(p)));
		return list("products minimal", rows.size(), page(rows, q));
	}

	private static List<Product> matching(String text, String cat) {
		if (!cat.equals("0") && TpStubData.category(cat) == null)
			throw new StubException("unknown category " + cat);
		String needle = text.toLowerCase(Locale.ROOT);
		return TpStubData.PRODUCTS.stream()
			.filter(p -> p.name().toLowerCase(Locale.ROOT).contains(needle) && TpStubData.inSubtree(p.cat(), cat))
			.sorted(Comparator.comparingInt(Product::rank)).toList();
	}

	private Answer products(List<Product> page, int total) {
		return list("products minimal", total, page.stream().map(TpStubServer::productRow).toList());
	}

	private static String productRow(Product p) {
		return String.join("\t", p.id(), p.name(), String.valueOf(TpStubData.topPrice(p)),
			String.valueOf(TpStubData.OFFERS.get(p.id()).size()), flag(p.smallImage()));
	}

	// ---------------------------------------------------------------- offers

	private Answer getOffers(Map<String, String> q) {
		Product p = product(need(q, "id"));
		if (offersCollected.add(p.id()))
			return Answer.text(header("offers") + "\nprogress: 50");
		return offers(TpStubData.OFFERS.get(p.id()), q);
	}

	private Answer findOffers(Map<String, String> q) {
		List<Offer> all = matching(need(q, "q"), q.getOrDefault("cat", "0")).stream()
			.flatMap(p -> TpStubData.OFFERS.get(p.id()).stream()).toList();
		return offers(all, q);
	}

	private Answer offers(List<Offer> all, Map<String, String> q) {
		Comparator<Offer> order = switch (q.getOrDefault("order", "price")) {
			case "shippingPrice" -> Comparator.comparingInt(Offer::full);
			case "availability" -> Comparator.comparingInt(Offer::avail).thenComparingInt(Offer::full);
			default -> Comparator.comparingInt(Offer::price).thenComparingInt(Offer::full);
		};
		List<Offer> sorted = all.stream().sorted(order.thenComparing(Offer::id)).toList();
		return list("offers", sorted.size(), page(sorted, q).stream().map(o -> {
			Dealer d = o.dealer();
			return String.join("\t", o.id(), String.valueOf(d.id()), d.name(), String.valueOf(o.price()),
				String.valueOf(o.shipping()), String.valueOf(o.mmz()), String.valueOf(o.full()), String.valueOf(o.avail()),
				String.valueOf(d.shipping()), flag(d.discounter()), o.description());
		}).toList());
	}

	private Answer getLocalOffers(Map<String, String> q) {
		Product p = product(need(q, "id"));
		double[] from;
		if (q.containsKey("zip"))
			from = TpStubData.ZIPS.get(q.get("zip").trim());
		else
			from = new double[] { number(need(q, "lat"), "lat"), number(need(q, "long"), "long") };
		int radius = integer(q, "radius", 10);
		List<Near> near = new ArrayList<>();
		if (from != null)
			for (LocalOffer lo : TpStubData.LOCAL_OFFERS.get(p.id())) {
				double km = distance(from[0], from[1], lo.shop().lat(), lo.shop().lon());
				if (km <= radius)
					near.add(new Near(lo, km));
			}
		Comparator<Near> order = switch (q.getOrDefault("order", "availability")) {
			case "price" -> Comparator.comparingInt((Near n) -> n.offer().price()).thenComparingDouble(Near::km);
			case "distance" -> Comparator.comparingDouble(Near::km);
			default -> Comparator.comparingInt((Near n) -> n.offer().avail()).thenComparingDouble(Near::km);
		};
		near.sort(order);
		return list("localOffers", near.size(), page(near, q).stream().map(n -> {
			TpStubData.Shop s = n.offer().shop();
			return String.join("\t", n.offer().id(), String.valueOf(s.dealerId()), "", String.valueOf(n.offer().price()),
				String.valueOf(n.offer().avail()), String.format(Locale.US, "%.2f", n.km()), "", flag(s.isShop()), "",
				s.name(), s.street(), "", s.zip(), s.town(), s.canton(), s.phone());
		}).toList());
	}

	/** Great-circle distance in km (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	// ---------------------------------------------------------------- dealers, data sheets, charts

	private Answer getDealer(Map<String, String> q, String host) {
		Dealer d = dealer(need(q, "id"));
		String logo = "http://" + (host != null ? host : server.getAddress().getHostString() + ":"
			+ server.getAddress().getPort()) + "/tp?func=getDealerLogo&id=" + d.id();
		List<String> fields = new ArrayList<>(List.of(String.valueOf(d.id()), d.name(), d.home(), d.rating(),
			String.valueOf(d.numRatings()), d.address(), d.shippingInfo(), d.phone(), d.fax(), d.email(), logo, ""));
		Offer o = TpStubData.OFFER_BY_ID.get(q.getOrDefault("offerID", ""));
		if (o != null && o.dealer() == d)
			fields.add(o.description() + ". Angebot " + o.id() + " von " + d.name() + ".\\nPreis CHF "
				+ chf(o.price()) + " inkl. MwSt., Versand CHF " + chf(o.shipping())
				+ (o.mmz() > 0 ? ", Mindermengenzuschlag CHF " + chf(o.mmz()) : "") + ".\\n"
				+ (o.avail() <= 2 ? "Ab Lager lieferbar, Versand innert 24 Stunden." : "Lieferfrist auf Anfrage."));
		return list("dealer", 1, List.of(String.join("\t", fields)));
	}

	private Answer getDataSheet(Map<String, String> q) {
		Product p = product(need(q, "id"));
		if (!p.hasDataSheet())
			throw new StubException("no data sheet for product " + p.id());
		List<String> rows = TpStubData.dataSheet(p);
		return list("datasheet", rows.size(), rows);
	}

	private Answer getPriceChart(Map<String, String> q) {
		List<String> rows = TpStubData.priceChart(product(need(q, "id")), LocalDate.now());
		return list("chartdata", rows.size(), rows);
	}

	// ---------------------------------------------------------------- images and follow

	private Answer productImage(Map<String, String> q) {
		String id = need(q, "id");
		Product p = Stream.of(id, "b_" + id, "m_" + id).map(TpStubData.PRODUCT_BY_ID::get)
			.filter(x -> x != null).findFirst().orElse(null);
		if (p == null || !p.smallImage())
			return new Answer(404, "text/plain; charset=utf-8", ("no image for " + id).getBytes(StandardCharsets.UTF_8), null);
		int size = Math.max(1, Math.min(2048, integer(q, "size", 56)));
		return png(size, size, p.id());
	}

	private Answer dealerLogo(Map<String, String> q) {
		Dealer d = TpStubData.DEALER_BY_ID.get(parseId(need(q, "id")));
		if (d == null)
			return new Answer(404, "text/plain; charset=utf-8", "no logo".getBytes(StandardCharsets.UTF_8), null);
		return png(120, 40, d.name());
	}

	private static Answer png(int width, int height, String seed) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Answer(200, "image/png", out.toByteArray(), null);
	}

	private Answer follow(Map<String, String> q) {
		Dealer d = dealer(need(q, "dealerID"));
		String html = "<html><body><a href=\"" + d.home() + "\">" + d.name() + "</a></body></html>";
		return new Answer(302, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), d.home());
	}

	// ---------------------------------------------------------------- helpers

	private static String header(String content) {
		return "TS: " + System.currentTimeMillis() / 1000 + "\nContent:" + content;
	}

	private static Answer list(String content, int total, List<String> records) {
		StringBuilder sb = new StringBuilder(header(content)).append("\nTotal: ").append(total);
		records.forEach(r -> sb.append('\n').append(r));
		return Answer.text(sb.toString());
	}

	private static <T> List<T> page(List<T> all, Map<String, String> q) {
		int offset = integer(q, "offset", 0), limit = integer(q, "limit", Integer.MAX_VALUE);
		if (offset < 0 || limit < 0)
			throw new StubException("negative offset or limit");
		int from = Math.min(offset, all.size());
		return all.subList(from, (int) Math.min((long) from + limit, all.size()));
	}

	private static String need(Map<String, String> q, String key) {
		String v = q.get(key);
		if (v == null || v.isEmpty())
			throw new StubException("missing parameter " + key);
		return v;
	}

	private static int integer(Map<String, String> q, String key, int dflt) {
		String v = q.get(key);
		return v == null || v.isEmpty() ? dflt : (int) number(v, key);
	}

	private static double number(String v, String key) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			throw new StubException("bad number for " + key + ": " + v);
		}
	}

	private static int parseId(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Product product(String id) {
		Product p = TpStubData.PRODUCT_BY_ID.get(id);
		if (p == null)
			throw new StubException("unknown product " + id);
		return p;
	}

	private static Dealer dealer(String id) {
		Dealer d = TpStubData.DEALER_BY_ID.get(parseId(id));
		if (d == null)
			throw new StubException("unknown dealer " + id);
		return d;
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static String chf(int hundredths) {
		return String.format(Locale.US, "%d.%02d", hundredths / 100, hundredths % 100);
	}

	/** Tabs and line breaks would break a record. */
	private static String clean(String s) {
		return s.replaceAll("[\\t\\r\\n]", " ");
	}
}
