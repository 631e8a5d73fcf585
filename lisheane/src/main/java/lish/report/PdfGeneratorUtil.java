package lish.report;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;

/**
 * Helpers shared by the pdf generators.
 */
public class PdfGeneratorUtil {

	/**
	 * One shared Helvetica font of 9 points for every phrase created here.
	 */
	private static final Font font = FontFactory.getFont(FontFactory.HELVETICA, 9);

	/**
	 * A text in the font of the body text; null gives an empty phrase.
	 */
	public static Phrase createPhrase(String text) {
		return new Phrase(text != null ? text : "", font);
	}
}
