/*
 * Reads the first sheet of an .xlsx workbook into rows of cell texts; the inherited imprt and
 * transaction then map and save those rows exactly as for CSV.
 */
package lish.backend.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;

/**
 * Imports articles from the first sheet of an Excel file, with the same columns as the CSV
 * import.
 */
public class ArticleXlsxImport extends ArticleImport {

	@Override
	public int relevance(String name, String firstLines) {
		// Ranks .xlsx files at 80, above the CSV importer's best of 70, and every other file at 0.
		return name.endsWith(".xlsx") ? 80 : 0;
	}

	@Override
	public CharSequence render() {
		return "Artikel (Excel)";
	}

	@Override
	protected List<List<String>> readRows(File file) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		// Both the workbook and the row stream are closed once reading ends.
		try (ReadableWorkbook workbook = new ReadableWorkbook(file); Stream<Row> sheetRows = workbook.getFirstSheet().openStream()) {
			sheetRows.forEach(row -> {
				List<String> values = new ArrayList<>();
				// Each row yields as many values as getCellCount reports, so a short row ends
				// early, which the transaction checks per column.
				for (int i = 0; i < row.getCellCount(); i++) {
					values.add(row.getCellText(i));
				}
				rows.add(values);
			});
		}
		return rows;
	}
}
