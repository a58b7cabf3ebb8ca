// TpStubData: the built-in data set of the stand-in for the app's remote data host (TpStubServer),
// which serves the protocol of shared/PROTOCOL.md from it, for tests and local runs. Categories,
// products, dealers, offers, shops and Swiss zip codes live here in code; offers, local offers,
// data sheets and price charts are derived from the tables deterministically.
package de.torvirel.stub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TpStubData {

	record Category(String id, String parent, String name) {}

	/** base: list price in hundredths; specs: "key=value|key=value" for the data sheet, or null. */
	record Product(int seq, String id, String cat, String name, String features, int base, int numOffers,
			int rank, boolean smallImage, boolean largeImage, String specs) {
		boolean bookOrMusic() { return id.startsWith("b_") || id.startsWith("m_"); }
		boolean hasDataSheet() { return specs != null; }
	}

	/** shipping: shipping cost (and "shipping starting at"); freeFrom: no shipping from this price on (0: never); mmz: surcharge below 50.00. */
	record Dealer(int id, String name, String home, String rating, int numRatings, String address, String shippingInfo,
			String phone, String fax, String email, boolean discounter, int shipping, int freeFrom, int mmz) {}

	record Offer(String id, Product product, Dealer dealer, int price, int shipping, int mmz, int avail, String description) {
		int full() { return price + shipping + mmz; }
	}

	record Shop(int dealerId, String name, String street, String zip, String town, String canton, String phone,
			boolean isShop, double lat, double lon) {}

	record LocalOffer(String id, Shop shop, int price, int avail) {}

	static final List<Category> CATEGORIES = List.of(
		new Category("1", "0", "Computer & Büro"),
		new Category("11", "1", "Notebooks"),
		new Category("12", "1", "Monitore"),
		new Category("13", "1", "Drucker"),
		new Category("2", "0", "Foto & Video"),
		new Category("21", "2", "Digitalkameras"),
		new Category("22", "2", "Objektive"),
		new Category("3", "0", "Haushalt"),
		new Category("31", "3", "Kaffeemaschinen"),
		new Category("32", "3", "Staubsauger"),
		new Category("4", "0", "Unterhaltung"),
		new Category("41", "4", "Kopfhörer"),
		new Category("42", "4", "Bücher"),
		new Category("43", "4", "Musik"));

	static final List<Product> PRODUCTS = new ArrayList<>();
	static final Map<String, Product> PRODUCT_BY_ID = new LinkedHashMap<>();

	private static void p(String id, String cat, String name, String features, int base, int numOffers, int rank,
			int small, int large, String specs) {
		Product p = new Product(PRODUCTS.size(), id, cat, name, features, base, numOffers, rank, small != 0, large != 0, specs);
		PRODUCTS.add(p);
		PRODUCT_BY_ID.put(id, p);
	}

	static {
		p("101", "11", "Lenovo ThinkPad E14 Gen 5", "14 Zoll, AMD Ryzen 5 7530U, 16 GB RAM, 512 GB SSD", 84900, 28, 3, 1, 1,
			"Display=14 Zoll, 1920 x 1200, IPS|Prozessor=AMD Ryzen 5 7530U|Arbeitsspeicher=16 GB DDR4|Speicher=512 GB SSD|Anschlüsse=2x USB-C\\n2x USB-A\\n1x HDMI|Gewicht=1.41 kg");
		p("102", "11", "HP ProBook 450 G10", "15.6 Zoll, Intel Core i5-1335U, 16 GB RAM, 512 GB SSD", 99900, 9, 8, 1, 0,
			"Display=15.6 Zoll, 1920 x 1080|Prozessor=Intel Core i5-1335U|Arbeitsspeicher=16 GB DDR4|Speicher=512 GB SSD|Gewicht=1.79 kg");
		p("103", "11", "Apple MacBook Air 13 M2", "13.6 Zoll, Apple M2, 8 GB RAM, 256 GB SSD", 109900, 30, 1, 1, 1,
			"Display=13.6 Zoll Liquid Retina, 2560 x 1664|Prozessor=Apple M2, 8-Core CPU|Arbeitsspeicher=8 GB|Speicher=256 GB SSD|Akkulaufzeit=bis 18 Stunden|Gewicht=1.24 kg");
		p("104", "11", "ASUS Zenbook 14 OLED", "14 Zoll OLED, Intel Core Ultra 5, 16 GB RAM, 1 TB SSD", 119900, 6, 15, 1, 0, null);
		p("105", "11", "Acer Aspire 3 A315", "15.6 Zoll, Intel Core i3-N305, 8 GB RAM, 512 GB SSD", 44900, 5, 22, 0, 0, null);
		p("106", "12", "Dell UltraSharp U2723QE", "27 Zoll 4K IPS, USB-C mit 90 W", 52900, 12, 6, 1, 1,
			"Bildschirmdiagonale=27 Zoll|Auflösung=3840 x 2160|Panel=IPS Black|Anschlüsse=1x HDMI\\n1x DisplayPort\\n1x USB-C 90 W|Höhenverstellbar=ja, 150 mm");
		p("107", "12", "LG 27GP850-B", "27 Zoll QHD Nano IPS, 165 Hz", 36900, 8, 12, 1, 0, null);
		p("108", "12", "Samsung Odyssey G5 32", "32 Zoll QHD VA, 165 Hz, gebogen", 29900, 7, 18, 1, 0,
			"Bildschirmdiagonale=32 Zoll|Auflösung=2560 x 1440|Bildwiederholrate=165 Hz|Krümmung=1000R");
		p("109", "12", "Philips 243V7QDAB", "24 Zoll Full HD IPS, Lautsprecher", 11900, 4, 27, 0, 0, null);
		p("110", "13", "Brother HL-L2350DW", "S/W-Laserdrucker, Duplex, WLAN", 12900, 10, 11, 1, 0,
			"Drucktechnik=Laser, schwarzweiss|Druckgeschwindigkeit=30 Seiten/min|Duplex=automatisch|Schnittstellen=USB 2.0\\nWLAN");
		p("111", "13", "HP OfficeJet Pro 9010e", "Tinten-Multifunktionsgerät mit Fax und ADF", 17900, 6, 24, 1, 1, null);
		p("112", "13", "Canon PIXMA TS5350i", "Tinten-Multifunktionsgerät, WLAN", 8490, 3, 31, 1, 0, null);
		p("113", "21", "Sony Alpha 7 IV Body", "33 MP Vollformat, 4K 60p, 5-Achsen-Stabilisator", 219900, 14, 5, 1, 1,
			"Sensor=33 MP Vollformat CMOS|Video=4K 60p|Bildstabilisator=5 Achsen, 5.5 Stufen|Sucher=3.69 Mio. Punkte OLED|Gewicht=658 g");
		p("114", "21", "Canon EOS R50 Kit 18-45", "24 MP APS-C, 4K, mit RF-S 18-45 mm", 74900, 9, 14, 1, 1,
			"Sensor=24 MP APS-C CMOS|Video=4K 30p|Objektiv=RF-S 18-45 mm F4.5-6.3 IS STM|Gewicht=375 g");
		p("115", "21", "Fujifilm X100VI", "40 MP APS-C, 23 mm f/2", 169900, 4, 20, 1, 0, null);
		p("116", "21", "Nikon Z fc Body", "21 MP APS-C, Retro-Design", 79900, 5, 29, 0, 0, null);
		p("117", "22", "Sony FE 50mm f/1.8", "Festbrennweite für Vollformat, Sony E", 19900, 8, 19, 1, 0,
			"Brennweite=50 mm|Lichtstärke=f/1.8|Bajonett=Sony E|Filterdurchmesser=49 mm");
		p("118", "22", "Sigma 18-50mm F2.8 DC DN Contemporary", "Standardzoom für APS-C, Sony E", 49900, 6, 26, 1, 0, null);
		p("119", "22", "Tamron 28-75mm F/2.8 Di III VXD G2", "Standardzoom für Vollformat, Sony E", 79900, 7, 21, 1, 1, null);
		p("120", "31", "De'Longhi Magnifica S ECAM 22.110", "Kaffeevollautomat, 15 bar, Milchschaumdüse", 34900, 11, 7, 1, 1,
			"Typ=Kaffeevollautomat|Pumpendruck=15 bar|Wassertank=1.8 l|Mahlwerk=Kegelmahlwerk aus Stahl");
		p("121", "31", "Jura E8 Piano Black", "Kaffeevollautomat, 17 Spezialitäten", 99900, 9, 10, 1, 1,
			"Typ=Kaffeevollautomat|Spezialitäten=17|Wassertank=1.9 l|Farbe=Piano Black");
		p("122", "31", "Nespresso Vertuo Next", "Kapselmaschine, 1.1 l Wassertank", 9990, 26, 2, 1, 0, null);
		p("123", "31", "Bialetti Moka Express 6 Tassen", "Espressokocher aus Aluminium", 3490, 4, 33, 0, 0, null);
		p("124", "32", "Dyson V15 Detect Absolute", "Akku-Stielsauger mit Laser, bis 60 min", 64900, 12, 4, 1, 1,
			"Typ=Akku-Stielsauger|Laufzeit=bis 60 min|Behältervolumen=0.76 l|Zubehör=Laser Slim Fluffy\\nDigital Motorbar\\nHaarentwirrungsdüse");
		p("125", "32", "Roborock S8", "Saugroboter mit Wischfunktion", 49900, 10, 9, 1, 0,
			"Typ=Saugroboter mit Wischfunktion|Saugkraft=6000 Pa|Navigation=LiDAR|Laufzeit=bis 180 min");
		p("126", "32", "Miele Complete C3 Silence", "Bodenstaubsauger mit Beutel, 890 W", 32900, 6, 17, 1, 0, null);
		p("127", "32", "Kärcher WD 3 P", "Nass-/Trockensauger, 1000 W", 11900, 5, 28, 1, 0, null);
		p("128", "41", "Sony WH-1000XM5", "Over-Ear, aktive Geräuschunterdrückung, Bluetooth", 29900, 27, 13, 1, 1, null);
		p("129", "41", "Apple AirPods Pro 2", "In-Ear, aktive Geräuschunterdrückung, USB-C", 22900, 15, 16, 1, 0, null);
		p("130", "41", "Bose QuietComfort Ultra", "Over-Ear, aktive Geräuschunterdrückung", 39900, 8, 23, 1, 0, null);
		p("131", "41", "Sennheiser HD 560S", "Over-Ear, offen, kabelgebunden", 15900, 5, 34, 1, 0,
			"Bauform=Over-Ear, offen|Impedanz=120 Ohm|Frequenzgang=6 - 38000 Hz|Kabel=3 m, 6.3 mm Klinke");
		p("132", "41", "JBL Tune 520BT", "On-Ear, Bluetooth 5.3", 3990, 4, 35, 0, 0, null);
		p("133", "41", "Jabra Elite 10", "In-Ear, aktive Geräuschunterdrückung, Dolby Atmos", 17900, 6, 30, 1, 0, null);
		p("b_9001", "42", "Die Schweiz in 100 Wanderungen", "Buch, Taschenbuch, 320 Seiten, Deutsch", 3490, 5, 25, 1, 0, null);
		p("m_9002", "43", "Alpine Echoes - Best of Swiss Folk", "Musik-CD, 18 Titel", 2490, 4, 32, 1, 0, null);
	}

	static final List<Dealer> DEALERS = List.of(
		new Dealer(501, "Bitwerk AG", "https://www.bitwerk.ch", "5.3", 2418, "Bitwerk AG\\nHardturmstrasse 120\\n8005 Zürich",
			"A-Post CHF 7.90\\nAb CHF 100.00 versandkostenfrei", "044 575 95 00", "044 575 95 01", "info@bitwerk.ch", false, 790, 10000, 0),
		new Dealer(502, "Alpenmarkt GmbH", "https://www.alpenmarkt.ch", "4.6", 356, "Alpenmarkt GmbH\\nMarktgasse 20\\n8400 Winterthur",
			"Paketpost CHF 9.00\\nAbholung in den Filialen gratis", "052 212 40 40", "052 212 40 41", "kontakt@alpenmarkt.ch", false, 900, 0, 0),
		new Dealer(503, "Preisfuchs Discount AG", "https://www.preisfuchs.ch", "3.9", 1204, "Preisfuchs Discount AG\\nZürichstrasse 98\\n8600 Dübendorf",
			"Versand gratis\\nNur Vorauskasse", "044 820 11 11", "044 820 11 12", "service@preisfuchs.ch", true, 0, 0, 0),
		new Dealer(504, "Techhaus Bern AG", "https://www.techhaus-bern.ch", "4.3", 8, "Techhaus Bern AG\\nSpitalgasse 4\\n3011 Bern",
			"B-Post CHF 6.50\\nExpress CHF 15.00", "031 311 22 33", "031 311 22 34", "laden@techhaus-bern.ch", false, 650, 15000, 0),
		new Dealer(505, "Rheinshop Basel GmbH", "https://www.rheinshop.ch", "5.1", 47, "Rheinshop Basel GmbH\\nFreie Strasse 35\\n4051 Basel",
			"Versand CHF 8.50\\nAb CHF 150.00 gratis", "061 261 50 50", "061 261 50 51", "---hpform---", false, 850, 15000, 0),
		new Dealer(506, "Léman Électronique SA", "https://www.leman-electronique.ch", "4.8", 3, "Léman Électronique SA\\nRue de Bourg 12\\n1003 Lausanne",
			"Envoi CHF 9.90\\nRetrait en magasin gratuit", "021 312 45 67", "021 312 45 68", "info@leman-electronique.ch", false, 990, 0, 0),
		new Dealer(507, "Gallus Versand AG", "https://www.gallus-versand.ch", "4.0", 15, "Gallus Versand AG\\nMultergasse 8\\n9000 St. Gallen",
			"Versand CHF 6.90\\nMindermengenzuschlag CHF 3.00 unter CHF 50.00", "071 222 33 44", "071 222 33 45", "bestellung@gallus-versand.ch", false, 690, 10000, 300),
		new Dealer(508, "Sparlade.ch", "https://www.sparlade.ch", "2.8", 9, "Sparlade.ch GmbH\\nSchaffhauserstrasse 355\\n8050 Zürich",
			"Versand gratis\\nLieferung 5 bis 10 Arbeitstage", "044 311 00 99", "044 311 00 98", "hallo@sparlade.ch", true, 0, 0, 0));

	static final Map<Integer, Dealer> DEALER_BY_ID = new LinkedHashMap<>();

	static final List<Shop> SHOPS = List.of(
		new Shop(501, "Bitwerk Zürich City", "Löwenstrasse 31", "8001", "Zürich", "zh", "044 575 95 10", true, 47.3745, 8.5370),
		new Shop(501, "Bitwerk Abholstelle Wallisellen", "Richtistrasse 5", "8304", "Wallisellen", "zh", "044 575 95 20", false, 47.4128, 8.5920),
		new Shop(502, "Alpenmarkt Winterthur", "Marktgasse 20", "8400", "Winterthur", "zh", "052 212 40 40", true, 47.4995, 8.7290),
		new Shop(502, "Alpenmarkt Luzern", "Pilatusstrasse 14", "6003", "Luzern", "lu", "041 210 40 40", true, 47.0490, 8.3060),
		new Shop(503, "Preisfuchs Dübendorf", "Zürichstrasse 98", "8600", "Dübendorf", "zh", "044 820 11 11", true, 47.3960, 8.6140),
		new Shop(504, "Techhaus Bern", "Spitalgasse 4", "3011", "Bern", "be", "031 311 22 33", true, 46.9480, 7.4430),
		new Shop(505, "Rheinshop Basel", "Freie Strasse 35", "4051", "Basel", "bs", "061 261 50 50", true, 47.5570, 7.5900),
		new Shop(506, "Léman Électronique", "Rue de Bourg 12", "1003", "Lausanne", "vd", "021 312 45 67", true, 46.5200, 6.6350),
		new Shop(507, "Gallus Versand Abholstelle", "Multergasse 8", "9000", "St. Gallen", "sg", "071 222 33 44", false, 47.4240, 9.3740),
		new Shop(508, "Sparlade Oerlikon", "Schaffhauserstrasse 355", "8050", "Zürich", "zh", "044 311 00 99", true, 47.4120, 8.5460));

	/** zip -> { latitude, longitude } */
	static final Map<String, double[]> ZIPS = new LinkedHashMap<>();

	static final Map<String, List<Offer>> OFFERS = new LinkedHashMap<>();
	static final Map<String, Offer> OFFER_BY_ID = new LinkedHashMap<>();
	static final Map<String, List<LocalOffer>> LOCAL_OFFERS = new LinkedHashMap<>();

	private static final String[] VARIANTS = { "neu, originalverpackt", "Swiss Garantie 2 Jahre", "Import, 1 Jahr Garantie",
		"B-Ware, geprüft", "Bundle mit Zubehör", "Farbe Schwarz", "Farbe Silber", "Vorführgerät, wie neu",
		"Abholung oder Versand", "auf Bestellung beim Lieferanten" };
	private static final int[] AVAILS = { 1, 1, 2, 1, 3, 2, 4, 1, 5, 6, 2, 7, 8, 9, 3 };

	static {
		for (Dealer d : DEALERS)
			DEALER_BY_ID.put(d.id(), d);
		zip("8001", 47.3717, 8.5423); // Zürich
		zip("8002", 47.3600, 8.5310); // Zürich
		zip("8005", 47.3875, 8.5200); // Zürich
		zip("8050", 47.4111, 8.5441); // Zürich
		zip("8302", 47.4515, 8.5849); // Kloten
		zip("8304", 47.4150, 8.5967); // Wallisellen
		zip("8400", 47.4997, 8.7241); // Winterthur
		zip("8600", 47.3972, 8.6186); // Dübendorf
		zip("3011", 46.9480, 7.4474); // Bern
		zip("4051", 47.5546, 7.5886); // Basel
		zip("6003", 47.0502, 8.3093); // Luzern
		zip("1003", 46.5197, 6.6323); // Lausanne
		zip("1201", 46.2101, 6.1424); // Genève
		zip("9000", 47.4245, 9.3767); // St. Gallen
		zip("7000", 46.8499, 9.5329); // Chur
		zip("6900", 46.0037, 8.9511); // Lugano

		for (Product p : PRODUCTS) {
			List<Offer> offers = new ArrayList<>();
			for (int k = 0; k < p.numOffers(); k++) {
				Dealer d = DEALERS.get((p.seq() + k * 3) % DEALERS.size());
				int v = (p.seq() * 37 + k * 53) % 15;
				int price = Math.max(100, (int) (p.base() * (97 + v * 1.5 - (d.discounter() ? 4 : 0)) / 100) / 100 * 100 - 10);
				int shipping = d.freeFrom() == 0 || price < d.freeFrom() ? d.shipping() : 0;
				int mmz = price < 5000 ? d.mmz() : 0;
				String id = String.valueOf(100000 + p.seq() * 100 + k);
				Offer o = new Offer(id, p, d, price, shipping, mmz, AVAILS[(p.seq() + k * 4) % AVAILS.length],
					p.name() + ", " + VARIANTS[(p.seq() + k) % VARIANTS.length]);
				offers.add(o);
				OFFER_BY_ID.put(id, o);
			}
			OFFERS.put(p.id(), Collections.unmodifiableList(offers));

			List<LocalOffer> local = new ArrayList<>();
			for (int s = 0; !p.bookOrMusic() && s < SHOPS.size(); s++)
				if (s == 0 || (p.seq() * 7 + s * 3) % 10 < 6) // the first shop (Zürich City) has them all
					local.add(new LocalOffer(String.valueOf(800000 + p.seq() * 100 + s), SHOPS.get(s),
						p.base() * (98 + (p.seq() + s * 5) % 10) / 100 / 100 * 100 - 5, 1 + (p.seq() + s) % 4));
			LOCAL_OFFERS.put(p.id(), Collections.unmodifiableList(local));
		}
	}

	private static void zip(String zip, double lat, double lon) {
		ZIPS.put(zip, new double[] { lat, lon });
	}

	private TpStubData() {}

	static Category category(String id) {
		return CATEGORIES.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
	}

	static List<Category> children(String id) {
		return CATEGORIES.stream().filter(c -> c.parent().equals(id)).toList();
	}

	/** Whether the leaf category leaf lies in the subtree of cat ("0" is the root). */
	static boolean inSubtree(String leaf, String cat) {
		for (String c = leaf; c != null; c = c.equals("0") ? null : category(c).parent())
			if (c.equals(cat))
				return true;
		return false;
	}

	static int topPrice(Product p) {
		return OFFERS.get(p.id()).stream().mapToInt(Offer::full).min().orElse(p.base());
	}

	static List<String> dataSheet(Product p) {
		List<String> rows = new ArrayList<>();
		rows.add("title\t" + p.name());
		rows.add("subtitle\tTechnische Daten");
		for (String kv : p.specs().split("\\|")) {
			String[] f = kv.split("=", 2);
			rows.add("property\t" + f[0] + "\t" + f[1]);
		}
		rows.add("subtitle\tBeschreibung");
		rows.add("text\t" + p.features() + ".");
		rows.add("dottext\tGarantie: 2 Jahre Herstellergarantie");
		rows.add("dottext\tLieferumfang: Gerät, Kurzanleitung");
		return rows;
	}

	/** One point every two weeks over the last year; the latest (today) is the current top price. */
	static List<String> priceChart(Product p, LocalDate today) {
		List<String> rows = new ArrayList<>();
		int top = topPrice(p);
		for (int i = 26; i >= 0; i--) {
			double factor = 1 + 0.15 * i / 26 + (i == 0 ? 0 : 0.04 * Math.sin(i * 1.3 + p.seq()));
			rows.add(today.minusDays(14L * i).format(DateTimeFormatter.BASIC_ISO_DATE) + "\t" + (i == 0 ? top : (int) (top * factor) / 10 * 10));
		}
		return rows;
	}
}
