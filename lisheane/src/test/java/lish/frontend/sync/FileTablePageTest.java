/*
 * Runs the application's web server on a free port with a temporary files directory and drives the
 * files page through JSON sessions, as a browser would. Each test writes its input into the in
 * subfolder. files() logs in and opens the page, and importFile selects a file, opens the import
 * action and saves with the preselected importer. The tests then check the database, the rendered
 * output or files on disk. The files system property decides whether the page is offered at all,
 * and all tests share the one directory.
 */
package lish.frontend.sync;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.backend.sync.FileUtil.FileCategory;
import lish.model.article.Article;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * The files page (Admin / Dateien) with a files directory: upload, list, open and download,
 * import of the sample files by the most relevant importer, database export.
 */
public class FileTablePageTest {
	private static Path dir;
	private static String url;

	@BeforeAll
	public static void start() throws Exception {
		// The in subfolder must exist because uploads and the write helper put files there.
		dir = Files.createTempDirectory("files");
		Files.createDirectory(dir.resolve("in"));
		System.setProperty("files", dir.toString());
		// Port 0 lets the system pick a free port. The socket is closed again so the web server
		// can bind that port through MjFrontendPort, and url points the HTTP client at it.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("MjFrontendPort", String.valueOf(socket.getLocalPort()));
			url = "http://localhost:" + socket.getLocalPort();
		}
		LisheaneTestSupport.start();
		// The port property must be set before this call, since the server listens on the port it
		// names.
		WebServer.start();
	}

	private static JsonSession files() {
		// Each call starts a new session, logs in as Admin and opens the files page by its menu
		// caption.
		return new JsonSession().login("Admin", "123456").click(Resources.getString(FileTablePage.class));
	}

	private static void write(String name, String content) throws IOException {
		Files.writeString(dir.resolve("in").resolve(name), content);
	}

	/** Imports the file with the preselected importer and returns that importer's name. */
	@SuppressWarnings("unchecked")
	private static String importFile(JsonSession session, String name) {
		// Reopening the page refreshes the file list before the row is selected and the import
		// dialog opened. The dialog's last combobox holds the importers, with the preselected one
		// as its value.
		Map<String, Object> combo = session.click(Resources.getString(FileTablePage.class)).select(name).click(Resources.getString("FileImportAction")).last("Combobox");
		// The options map is keyed by option value, so the preselected value leads to the
		// importer's displayed text.
		String importer = ((Map<String, Map<String, Object>>) combo.get("options")).get(combo.get("value")).get("text").toString();
		// Saving the dialog runs the import with the preselected importer.
		session.save();
		return importer;
	}

	@Test
	public void uploadedFileIsListedOpenedAndDownloaded() throws Exception {
		JsonSession session = files().click(Resources.getString("FileUploadAction"));
		// The upload name carries ../, yet the file lands directly in the in folder as notiz.txt,
		// so directory parts of an uploaded name are dropped. The content is sent Base64 encoded,
		// as the browser sends it.
		session.set(caption(FileTablePage.FileUploadModel.$.files), List.of(Map.of("name", "../notiz.txt", "content", Base64.getEncoder().encodeToString("a<b>".getBytes())))).save();
		assertEquals("a<b>", Files.readString(dir.resolve("in/notiz.txt")));
		List<List<String>> rows = session.rows();
		int row = rows.stream().map(r -> r.get(0)).toList().indexOf("notiz.txt");
		// The second column is the size in bytes: a<b> has 4.
		assertEquals("4", rows.get(row).get(1));

		// The first cell of the file's row in the table content carries a route that downloads the
		// file over plain HTTP.
		String route = ((Map<?, ?>) ((List<?>) ((List<?>) session.last("Table").get("tableContent")).get(row)).get(0)).get("route").toString();
		assertEquals("a<b>", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + route)).build(), BodyHandlers.ofString()).body());
		session.open("notiz.txt");
		assertEquals("notiz.txt", session.shownPage());
		// The opened page shows the text in a pre block with < and > written as character
		// references, so the file content is not read as markup.
		assertTrue(session.output.toString().contains("<pre>a&#60;b&#62;</pre>"), session.output.toString());

		// Without the files property a new session's menu no longer offers the page. The property
		// is set again for the other tests.
		System.clearProperty("files");
		assertFalse(new JsonSession().login("Admin", "123456").output.toString().contains(Resources.getString(FileTablePage.class)));
		System.setProperty("files", dir.toString());
	}

	@Test
	public void personsAreImportedAndASecondImportUpdatesThem() throws Exception {
		String header = "Datensatz ID,Nr.,Kontaktart,Name 1,Name 2,Ort,E-Mail,E-Mail 2,Telefon,Telefon 2,Mobile\n";
		// Record 1 is a person. Record 2 is a company whose Name 2 becomes the company add-on.
		write("personen.csv", header + "1,,Person,Muster,Hans,Bern,,,,,\n2,,Firma,Beispiel AG,Verkauf,Thun,,,,,\n");
		JsonSession session = files();
		assertEquals("Personen", importFile(session, "personen.csv"));
		// The number given on the first import is kept to check that the update keeps it.
		String number = person("Muster").number;

		// The second import carries only record 1, with a new city. Record 2 is absent and must
		// stay as it was.
		write("personen.csv", header + "1,,Person,Muster,Hans,Biel,,,,,\n");
		importFile(session, "personen.csv");
		// Matching by record ID updates instead of inserting: there are still two persons and two
		// sync records.
		assertEquals(2, Backend.count(Person.class, By.all()));
		assertEquals(2, Backend.count(SyncSimple.class, By.all()));
		Person hans = person("Muster"), company = person("Beispiel AG");
		assertEquals(List.of("Hans", "Biel", number, false), List.of(hans.firstName, hans.address.city, hans.number, hans.isCompany));
		assertEquals(List.of("Verkauf", "Thun", true), List.of(company.companyAddOn, company.address.city, company.isCompany));
	}

	private static Person person(String name) {
		return Backend.find(Person.class, By.field(Person.$.name, name)).get(0);
	}

	@Test
	public void articlesAreImportedFromXlsxAndCsvAndUpdatedByNumber() throws Exception {
		// A minimal xlsx package written by hand: content types, the package relationship to the
		// workbook, a workbook with one sheet and its relationship, and the sheet with inline
		// string cells.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("in/artikel.xlsx")))) {
			String ns = " xmlns=\"http://schemas.openxmlformats.org/", rel = "package/2006/relationships\"><Relationship Id=\"r1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
			entry(zip, "[Content_Types].xml", "<Types" + ns + "package/2006/content-types\"><Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/></Types>");
			entry(zip, "_rels/.rels", "<Relationships" + ns + rel + "officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
			entry(zip, "xl/workbook.xml", "<workbook" + ns + "spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"A\" sheetId=\"1\" r:id=\"r1\"/></sheets></workbook>");
			entry(zip, "xl/_rels/workbook.xml.rels", "<Relationships" + ns + rel + "worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
			entry(zip, "xl/worksheets/sheet1.xml", "<worksheet" + ns + "spreadsheetml/2006/main\"><sheetData>" + row("Artikelnummer", "Bezeichnung", "Preis") + row("X-1", "Stepschuh", "59.9") + row("X-2", "Tanzhose", "35") + "</sheetData></worksheet>");
		}
		// The CSV uses semicolons, an apostrophe as thousands separator and a decimal comma, so
		// 1'250,50 is read as 1250.50. Its X-2 row updates the article created from the xlsx, and
		// A-3 is new.
		write("artikel.csv", "Artikelnummer;Bezeichnung;Preis\nX-2;Tanzhose lang;1'250,50\nA-3;Gurt;12\n");
		JsonSession session = files();
		assertEquals("Artikel (Excel)", importFile(session, "artikel.xlsx"));
		// Only the two data rows count as imported articles, not the header row.
		assertEquals("2 Artikel importiert", session.message());
		assertEquals("Artikel (CSV)", importFile(session, "artikel.csv"));

		// Ordered by number there are three articles: X-1 from the xlsx only, X-2 renamed and
		// repriced by the CSV, and A-3 from the CSV. Prices carry two decimals.
		List<Article> articles = Backend.find(Article.class, By.all().order(Article.$.number));
		assertEquals(List.of("A-3 Gurt 12.00", "X-1 Stepschuh 59.90", "X-2 Tanzhose lang 1250.50"), articles.stream().map(a -> a.number + " " + a.name + " " + a.price).toList());
	}

	private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
		// putNextEntry ends the previous entry, and closing the stream ends the last one.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes());
	}

	private static String row(String... cells) {
		// Every cell is an inline string, so the package needs no shared strings part.
		return "<row>" + String.join("", List.of(cells).stream().map(c -> "<c t=\"inlineStr\"><is><t>" + c + "</t></is></c>").toList()) + "</row>";
	}

	@Test
	public void camtStatementShowsItsEntriesAndAFileNoImporterFitsGetsTheMessage() throws Exception {
		// Template for one statement entry: amount, credit or debit indicator, day of the value
		// date, debtor, creditor and unstructured remittance text.
		String entry = "<Ntry><Amt Ccy=\"CHF\">%s</Amt><CdtDbtInd>%s</CdtDbtInd><ValDt><Dt>2024-03-0%s</Dt></ValDt><NtryDtls><TxDtls><RltdPties><Dbtr><Nm>%s</Nm></Dbtr><Cdtr><Nm>%s</Nm></Cdtr></RltdPties><RmtInf><Ustrd>%s</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry>";
		write("konto.xml", "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.04\"><BkToCstmrStmt><Stmt>" + entry.formatted("120.50", "CRDT", 2, "Hans Muster", "Wir", "Rechnung 7")
				+ entry.formatted("45.00", "DBIT", 5, "Wir", "Lieferant AG", "Miete") + "</Stmt></BkToCstmrStmt></Document>");
		JsonSession session = files();
		assertEquals("Kontoauszug", importFile(session, "konto.xml"));
		// The text fields list, per entry, the other party, the amount, the value date as
		// dd.MM.yyyy and the text. The other party is the debtor for the credit entry and the
		// creditor for the debit entry.
		assertEquals(List.of("Hans Muster", "120.50", "02.03.2024", "Rechnung 7", "Lieferant AG", "45.00", "05.03.2024", "Miete"),
				Pattern.compile("TextField.*?value=([^,}]*)").matcher(session.output.toString()).results().map(r -> r.group(1)).toList());

		// Plain text fits no importer. Personen is still preselected, and its failure shows up as
		// the session's error.
		write("liste.txt", "Hallo\nWelt\n");
		assertEquals("Personen", importFile(session, "liste.txt"));
		assertEquals("Import fehlgeschlagen, ev. falscher Filetyp", session.output.get("error"));
	}

	@Test
	public void databaseIsExportedToAnH2FileAmongTheSentFiles() throws Exception {
		JsonSession session = files().click(Resources.getString("SchemaExportAction"));
		// The export is written among the sent files. Filtering the table to that category makes
		// the first row name the export.
		String name = session.choose(caption(FileTablePage.FileFilter.$.fileCategory), EnumUtils.getText(FileCategory.SENT)).rows().get(0).get(0);
		// H2 opens a database by its path without the .mv.db suffix. The exported USR table must
		// hold the Admin login.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + dir.resolve("sent").resolve(name.replace(".mv.db", "")));
				ResultSet resultSet = connection.createStatement().executeQuery("SELECT LOGIN FROM USR")) {
			assertTrue(resultSet.next());
			assertEquals("Admin", resultSet.getString(1));
		}
	}
}
