/*
 * Lists the plain files of one file-category directory in a table and offers actions on them.
 * Users can view a file's text, upload files into the IN directory, run the best-matching file
 * import on a selected file, and copy the whole repository into a new embedded database file in
 * the SENT directory. The shared filter holds the chosen category. The overview form edits it,
 * load lists its directory, the name column builds download routes from it, and the import actions
 * are enabled only while it is IN.
 */
package lish.frontend.sync;

import static lish.backend.sync.FileUtil.FileCategory.IN;
import static org.minimalj.frontend.form.Form.noNull;
import static org.minimalj.repository.DataSourceFactory.embeddedDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.Lisheane;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil.FileCategory;
import lish.backend.sync.opentrans.AbstractXmlReader.FirstTagReader;
import lish.frontend.finance.VatDeclarationExport;
import lish.model.admin.User;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor.NewObjectEditor;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadsFormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.SqlRepositoryExport;
import org.minimalj.repository.sql.SqlRepositoryImportCsv;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Each row is a snapshot of one file, taken when load runs; changing the category or calling
 * refresh lists the directory again.
 */
public class FileTablePage extends TablePage<FileTablePage.FileInfo> {
	
	/**
	 * Instance field, so the non-static inner column and action classes read the same category the
	 * form shows.
	 */
	private final FileFilter filter = new FileFilter();

	protected FormContent getOverview() {
		Form<FileFilter> form = new Form<>();
		
		// noNull keeps a category selected, and every change reloads the table through refresh,
		// which calls load again.
		form.line(noNull(FileFilter.$.fileCategory));
		form.setChangeListener(s -> refresh());
		
		form.setObject(filter);
		return form.getContent();
	}

	protected Object[] getColumns() {
		return new Object[] {
				new FileExportColumn(FileInfo.$.name),
				FileInfo.$.size,
				FileInfo.$.createDate,
				FileInfo.$.lastUpdate
		};
	}
	
	protected List<FileInfo> load() {
		// A category may have no directory; then the table is empty instead of failing.
		File dir = filter.fileCategory.getDirectory();
		if (dir != null) {
			try (Stream<Path> s = Files.list(dir.toPath())) {
				// Only the top level is listed and subdirectories are skipped. The result is
				// copied into an ArrayList because Stream.toList returns an unmodifiable list.
				return new ArrayList<>(s.filter(p -> !Files.isDirectory(p)).map(p -> new FileInfo(p)).toList());
			} catch (IOException e) {
				// An unreadable directory fails the whole load rather than showing a partial list.
				throw new RuntimeException(e);
			}
		} else {
			return List.of();
		}
	}

	@Override
	public void action(FileInfo fileInfo) {
		// Clicking a row opens the file's text view, while the name link in the first column opens
		// the download route.
		Frontend.show(new FilePage(fileInfo));
	}

	public List<Action> getTableActions() {
		return List.of(	
				new FileUploadAction(),
				new FileImportAction(),
				new SchemaExportAction(),
				new VatDeclarationExport()
				);
	}
		
	public static final class FileFilter {
		public static final FileFilter $ = Keys.of(FileFilter.class);
		
		@NotEmpty
		public FileCategory fileCategory = IN;
	}

	/**
	 * Renders every file name as a link; run opens the route from getRoute in a browser, which
	 * needs the JSON frontend.
	 */
	private class FileExportColumn extends Column<FileInfo, String> {

		public FileExportColumn(String key) {
			super(key);
		}

		@Override
		public boolean isLink(FileInfo fileInfo, String value) {
			return true;
		}
		
		@Override
		public void run(FileInfo fileInfo) {
			((JsonFrontend) Frontend.getInstance()).showBrowser(getRoute(fileInfo, fileInfo.name));
		}
		
		@Override
		public String getRoute(FileInfo fileInfo, String value) {
			// The route is built from the current user, the category selected at click time and
			// the file name, so it follows the filter rather than the row.
			return LisheaneDocumentHttpHandler.filePath((User) Subject.getCurrent().getUser(), filter.fileCategory, fileInfo.name);
		}
		
	}
	
	public static class FileInfo {
	
		public static final FileInfo $ = Keys.of(FileInfo.class);
		
		@Width(400)
		public String name;
		
		public String path;
		
		@Width(150) @Size(8)
		public LocalDateTime createDate;
		@Width(150) @Size(8)
		public LocalDateTime lastUpdate;
		
		public Long size;

		public FileInfo() {
		}
		
		/**
		 * Attributes are read once here. Size and dates stay as they were at load time even if the
		 * file changes later.
		 */
		public FileInfo(Path path) {
			this.name = path.getFileName().toString();
			this.path = path.toFile().getAbsolutePath();
			
			try {
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				// File times are converted to local date-times in the JVM's default time zone.
				this.createDate = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
				this.lastUpdate = LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault());
				this.size = attr.size();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static class FilePage extends HtmlPage {
		private FileInfo fileInfo;
		
		public FilePage(FileInfo fileInfo) {
			super(null);
			this.fileInfo = fileInfo;
		}
		
		@Override
		public String getTitle() {
			return fileInfo.name;
		}
		
		protected String getHtml() {
			// The limit is 1024*1024 = 1,048,576 bytes; a file of exactly that size is still
			// shown, and one byte more gets only the message.
			if (fileInfo.size > 1024*1024) {
				return "File ist zu gross (>1MB)";
			} else {
				try {
					// Files.readString decodes as UTF-8, and a read or decoding failure surfaces
					// as a RuntimeException. The text is HTML-escaped so markup in the file shows
					// literally inside the pre block.
					return "<pre>" + StringUtils.escapeHTML(Files.readString(new File(fileInfo.path).toPath())) + "</pre>";
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Uploads always go to the IN directory, whatever category the table currently shows.
	 */
	public static class FileUploadAction extends NewObjectEditor<FileUploadModel> {
		protected Form<FileUploadModel> createForm() {
			Form<FileUploadModel> form = new Form<>();
			
			form.line(new UploadsFormElement(FileUploadModel.$.files, true));
			
			return form;
		}
		
		@Override
		protected void validate(FileUploadModel upload, List<ValidationMessage> validationMessages) {
			// Saving is blocked until at least one file is chosen.
			if (upload.files == null || upload.files.length == 0) {
				validationMessages.add(Validation.createEmptyValidationMessage(FileUploadModel.$.files));
			} 
		}
		
		@Override
		protected FileUploadModel save(FileUploadModel upload) {
			// FileOutputStream truncates an existing file, so an upload with the same name
			// replaces it.
			File dir = IN.getDirectory();
			
			for (NamedFile file : upload.files) {
				// only the plain file name, so the upload stays inside the directory
				try (
						FileOutputStream fos = new FileOutputStream(new File(dir, new File(file.name).getName()));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
				) {
					fos.write(file.content, 0, file.content.length);
				} catch (IOException x) {
					throw new RuntimeException(x);
				}
			}
			return upload;
		}
	}
	
	public static class FileUploadModel {
		public static final FileUploadModel $ = Keys.of(FileUploadModel.class);
		
		public NamedFile[] files;
	}
	
	/**
	 * Non-static, so accept can read the page's filter; the action is enabled only while IN is
	 * shown.
	 */
	public class FileImportAction extends AbstractObjectAction<FileInfo> {

		@Override
		protected boolean accept(FileInfo selectedObject) {
			return filter.fileCategory == IN;
		}
		
		@Override
		public void run() {
			new FileImportCreator(getSelectedObject().path).run();
		}
		
	}
	
	/**
	 * Opens an import editor for one file path with the most relevant FileImport preselected.
	 */
	public static class FileImportCreator extends SimpleEditor<FileImportModel> {
		private final String path;
		
		public FileImportCreator(String path) {
			this.path = path;
		}
		
		@Override
		protected FileImportModel createObject() {
			FileImportModel model = new FileImportModel();

			List<FileImport> imports = ((Lisheane) Application.getInstance()).getFileImports();
			File file = new File(path);
			String fileName = file.getName();
			String firstLine = extractFirstLine(file);
			FileImport mostRelevant = null;
			int mostRelevance = 0;
			// Only a strictly higher relevance replaces the best match, so ties keep the earlier
			// import. For example, relevances 0, 3, 3 select the second import, while all zeros
			// leave no preselection.
			for (FileImport fileImport : imports) {
				int relevance = fileImport.relevance(fileName, firstLine);
				if (relevance > mostRelevance) {
					mostRelevant = fileImport;
					mostRelevance = relevance;
				}
			}
			model.fileImport = new Selection<>(mostRelevant, imports);

			return model;
		}
		
		/**
		 * Builds the hint passed to each relevance check. For csv it is the first line; for xlsx
		 * it is the first row's cells joined by commas, e.g. cells a and b give "a,b". For xml it
		 * is the namespace URI or first tag. Other types, and unreadable or empty files, give
		 * null.
		 */
		private String extractFirstLine(File file) {
			String fileName = file.getName();
			if (fileName.endsWith(".csv")) {
				try (
						Stream<String> stream = java.nio.file.Files.lines(Path.of(path));
				) {
					// An empty file has no first line
					return stream.iterator().next();
				} catch (IOException | NoSuchElementException e) {
					return null;
				}
			} else if (fileName.endsWith(".xlsx")) {
				try (
						FileInputStream inputStream = new FileInputStream(file);
			            ReadableWorkbook wb = new ReadableWorkbook(file);
			        ) {
			            Sheet sheet = wb.getFirstSheet();
			            try (Stream<org.dhatim.fastexcel.reader.Row> rows = sheet.openStream()) {
			                // An empty first sheet has no first row
			                org.dhatim.fastexcel.reader.Row r = rows.iterator().next();
			                // Takes every cell from index 0 to the row's cell count, as strings.
			                List<String> cells = r.getCells(0, r.getCellCount()).stream().map(c -> c.asString()).toList();
			                return String.join(",", cells);
			            }
			        } catch (IOException | NoSuchElementException e) {
			            return null;
			        }
			} else if (fileName.endsWith(".xml")) {
				try (
					FileInputStream inputStream = new FileInputStream(file);
					FirstTagReader reader = new FirstTagReader(inputStream);
				) {
					reader.read();
					// A namespace URI is preferred over the tag name whenever the first tag has
					// one.
					if (!StringUtils.isEmpty(reader.getNamespaceURI())) {
						return reader.getNamespaceURI();
					} else {
						return reader.getFirstTag();
					}
		        } catch (IOException e) {
		            return null;
		        }
			} else {
				return null;
			}
		}

		@Override
		protected String getResourceName() {
			// Shares its resource name with FileImportAction, so both use the same texts.
			return FileImportAction.class.getSimpleName();
		}
		
		protected Form<FileImportModel> createForm() {
			Form<FileImportModel> form = new Form<>();
			
			form.line(FileImportModel.$.fileImport);
			
			return form;
		}
		
		@Override
		protected FileImportModel save(FileImportModel fileImportModel) {
			try {
				// Any import failure is shown as an error message only. save still returns the
				// model, so the editor closes as if it had succeeded.
				fileImportModel.fileImport.selectedValue.imprt(new File(path));
			} catch (Exception x) {
				Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
			}
			return fileImportModel;
		}
		
	}
	
	public static class FileImportModel {
		public static final FileImportModel $ = Keys.of(FileImportModel.class);
		
		@NotEmpty
		public Selection<FileImport> fileImport;
	}

	/**
	 * Runs in a backend transaction, so sqlRepository() there refers to the application's live
	 * repository.
	 */
	public class SchemaExportAction extends Action {
		
		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					// The timestamp has '_' in place of ':' so it can be used as a file name, e.g.
					// "2024-05-01T12_30_45.123" (millis included, also when they are zero).
					String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH_mm_ss.SSS"));
					// The target name is export_ plus the timestamp in the SENT directory; exports
					// made in different milliseconds get different files.
					File file = new File(FileCategory.SENT.getDirectory(), "export_" + time);
					DataSource exportDataSource = embeddedDataSource(file.getPath());
					// updateCodes is left empty so the new repository's own code setup does not
					// run; the copy's rows come only from the export below.
					SqlRepository exportRepository = new LisheaneRepository(exportDataSource, Application.getInstance().getEntityClasses()) {
						public void updateCodes() {
						};
						// no audit triggers in the copy, the audit rows are copied with the data
						protected void afterSchemaPreparation(org.minimalj.repository.sql.SchemaPreparation schemaPreparation, java.util.Collection<org.minimalj.repository.sql.AbstractTable<?>> tables) {
						};
					};
					new SqlRepositoryExport(sqlRepository()).export(exportRepository);
					// refresh runs after the export, so a table showing SENT lists the new file.
					refresh();
					return null;
				}
			});
		}
		
	}
	
	/**
	 * Reads the selected IN file with SqlRepositoryImportCsv into the live repository inside one
	 * backend transaction.
	 */
	public class SchemaImportAction extends AbstractObjectAction<FileInfo> {

		@Override
		protected boolean accept(FileInfo selectedObject) {
			return filter.fileCategory == IN;
		}
		
		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					new SqlRepositoryImportCsv(sqlRepository()).imprt(new File(getSelectedObject().path));
					return null;
				}
			});
		}
		
	}
}
