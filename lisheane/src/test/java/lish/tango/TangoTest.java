/*
 * Starts the application and its web server on a free port and checks the Tango connection. The QR
 * image behind a users-page action is decoded back into its JSON. EntityJsonWriter is run on an
 * article with a reference and a list of parts. The RPC handler is called over HTTP for the
 * changes after an audit id. url, set once in start, is what post sends its requests to.
 * NoTangoRpcHttpHandler is called directly on TestExchange, which keeps only the status code of
 * the response.
 */
package lish.tango;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.admin.UserTablePage;
import lish.frontend.common.CodesTablePage;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.security.model.UserRole;
import org.minimalj.util.resources.Resources;

/**
 * The Tango connection: the QR page of the users page, the entity JSON and the RPC handler of the
 * running web server.
 */
public class TangoTest {
	private static String url;

	@BeforeAll
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed again at the end of the
		// try, so the web server can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			// Set before WebServer.start, so the server listens on the port that url names.
			System.setProperty("MjFrontendPort", String.valueOf(socket.getLocalPort()));
			url = "http://localhost:" + socket.getLocalPort();
		}
		LisheaneTestSupport.start();
		WebServer.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void qrPageShowsTheServerInformation() throws Exception {
		// One user with role sale and one with role stock; the asserts below show the connection
		// action is enabled only for stock.
		for (String role : List.of("sale", "stock")) {
			User user = new User();
			user.login = role;
			user.roles.add(new UserRole(role));
			Backend.insert(user);
		}
		// The fifth table action of the users page; its name is the label the session clicks.
		String connection = new UserTablePage().getTableActions().get(4).getName();
		JsonSession session = new JsonSession().login("Admin", "123456").click(new CodesTablePage().getTitle()).open(Resources.getString(User.class));
		assertFalse(session.select("sale").enabled(connection));
		assertTrue(session.select("stock").enabled(connection));

		session.select("Admin").click(connection);
		// The Image element's value is the image in Base64. The image is read, turned into ARGB
		// pixels and decoded with ZXing's QR reader back to text.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) session.last("Image").get("value"))));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();

		Map<String, Object> information = (Map<String, Object>) JsonReader.read(text);
		// The QR text is JSON with the settings id 100, the tenant name, the login and the server
		// url.
		assertEquals(100L, ((Number) information.get("id")).longValue());
		assertEquals("Firma", information.get("tenantName"));
		assertEquals("Admin", information.get("user"));
		assertTrue(((String) information.get("url")).startsWith("http://"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void entityIsWrittenWithReferenceAndList() {
		// A prototype reference with only a number and one part whose reference has only a name
		// test nested objects and lists.
		Article article = new Article();
		article.id = 7;
		article.number = "S-1";
		article.name = "Tanzschuh Set";
		article.price = new BigDecimal("89.50");
		article.prototype = new Article.ArticleRef();
		article.prototype.number = "S-0";
		ArticlePart part = new ArticlePart();
		part.part = new Article.ArticleRef();
		part.part.name = "Schuhbeutel";
		part.qty = new BigDecimal("2");
		article.parts.add(part);

		Map<String, Object> json = (Map<String, Object>) JsonReader.read(EntityJsonWriter.write(article));
		assertEquals(7L, ((Number) json.get("id")).longValue());
		assertEquals("Tanzschuh Set", json.get("name"));
		// compareTo ignores scale, so 89.50 matches even when the number is read back as 89.5.
		assertEquals(0, new BigDecimal(json.get("price").toString()).compareTo(article.price));
		assertEquals("S-0", ((Map<String, Object>) json.get("prototype")).get("number"));
		Map<String, Object> jsonPart = ((List<Map<String, Object>>) json.get("parts")).get(0);
		assertEquals("Schuhbeutel", ((Map<String, Object>) jsonPart.get("part")).get("name"));
		assertEquals(2L, ((Number) jsonPart.get("qty")).longValue());
		// A field without a value is written as null, not left out.
		assertTrue(json.containsKey("barcode") && json.get("barcode") == null);
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		// A form-encoded body, so login, password and auditId arrive as form parameters.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rpcAnswersTheChangesAfterAnAuditIdToAUserWithItsPassword() throws Exception {
		// A wrong password gets 403, and a plain POST to / still gets 200 from the same server.
		assertEquals(403, post(TangoRpcHttpHandler.PATH, "login=Admin&password=falsch&auditId=0").statusCode());
		assertEquals(200, post("/", "").statusCode());

		// auditId 0 answers every entity and the current last audit id, which the next request
		// starts from.
		HttpResponse<String> response = post(TangoRpcHttpHandler.PATH, "login=Admin&password=123456&auditId=0");
		assertEquals(200, response.statusCode());
		Map<String, Object> changes = (Map<String, Object>) JsonReader.read(response.body());
		long auditId = ((Number) changes.get("auditId")).longValue();
		assertFalse(((List<?>) changes.get("entities")).isEmpty());

		// A settings change through the page writes a new audit row.
		new JsonSession().login("Admin", "123456").click(new SettingsEditor().getName()).set(JsonSession.caption(Settings.$.name), "Tanzshop Muster AG").save();

		// Asking after the earlier id returns a higher id and the changed settings row with its
		// table, id and entity.
		changes = (Map<String, Object>) JsonReader.read(post(TangoRpcHttpHandler.PATH, "login=Admin&password=123456&auditId=" + auditId).body());
		assertTrue(((Number) changes.get("auditId")).longValue() > auditId);
		Map<String, Object> settings = ((List<Map<String, Object>>) changes.get("entities")).stream().filter(e -> "settings".equals(e.get("table"))).findFirst().orElseThrow();
		assertEquals(100L, ((Number) settings.get("id")).longValue());
		assertEquals("Tanzshop Muster AG", ((Map<String, Object>) settings.get("entity")).get("name"));
	}

	@Test
	public void withoutAuditingTheTangoPathIsRefused() {
		// The refusing handler answers 403 only on the Tango path; on any other path it sends no
		// response.
		TestExchange tango = new TestExchange(TangoRpcHttpHandler.PATH), other = new TestExchange("/other");
		new TangoRpcHttpHandler.NoTangoRpcHttpHandler().handle(tango);
		new TangoRpcHttpHandler.NoTangoRpcHttpHandler().handle(other);
		assertEquals(403, tango.statusCode);
		assertFalse(other.isResponseSent());
	}

	private static class TestExchange extends MjHttpExchange {
		private final String path;
		/**
		 * null until a response is sent; isResponseSent is derived from it.
		 */
		private Integer statusCode;

		TestExchange(String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public InputStream getRequest() {
			// The handler gets an empty body and no parameters.
			return InputStream.nullInputStream();
		}

		@Override
		public Map<String, ? extends Collection<String>> getParameters() {
			return Map.of();
		}

		@Override
		public void sendResponse(int statusCode, byte[] bytes, String contentType) {
			this.statusCode = statusCode;
		}

		@Override
		public void sendResponse(int statusCode, String body, String contentType) {
			this.statusCode = statusCode;
		}

		@Override
		public boolean isResponseSent() {
			return statusCode != null;
		}
	}
}
