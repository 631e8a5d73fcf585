package lish.model.article;

import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.util.Codes;

/**
 * The unit an article is counted in, e.g. "Stk.", "h" or "kg".
 */
public class ArticleUnit extends Code {

	public static final ArticleUnit $ = Keys.of(ArticleUnit.class);

	public static final String PIECE = "Stk.";

	public Integer id;

	/**
	 * The unit for pieces; it is created the first time it is asked for.
	 */
	public static ArticleUnit piece() {
		// The first unit named "Stk." wins if several exist. Only when none exists is one inserted
		// and its generated id set.
		return Codes.get(ArticleUnit.class).stream().filter(u -> PIECE.equals(u.name)).findFirst().orElseGet(() -> {
			ArticleUnit unit = new ArticleUnit();
			unit.name = PIECE;
			unit.id = (Integer) Backend.insert(unit);
			return unit;
		});
	}
}
