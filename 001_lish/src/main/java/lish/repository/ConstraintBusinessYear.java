package lish.repository;

import lish.model.finance.BusinessYear;

/**
 * Puts the rule of the business years into the database: a year starts after the year before it
 * ends, so no two years overlap. In H2 as a check, in PostgreSQL (where a check cannot read other
 * rows) as a trigger; rows already stored are not checked.
 */
public class ConstraintBusinessYear {
	private static final String NAME = "constraint_businessyear";
	private static final String MESSAGE = "Ein Geschäftsjahr muss nach dem Ende des vorherigen beginnen";

	public ConstraintBusinessYear(LisheaneRepository repository) {
		String table = repository.name(BusinessYear.class);
		String start = repository.name(BusinessYear.$.start);
		String end = repository.name(BusinessYear.$.end);
		// another year that overlaps the year in %1$s
		String overlappingYear = "SELECT 1 FROM " + table + " b WHERE b.id <> %1$s.id AND b." + start + " <= %1$s." + end + " AND b." + end + " >= %1$s." + start;

		if (repository.isH2()) {
			if (!repository.existsConstraint(NAME)) {
				repository.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + NAME + " CHECK (NOT EXISTS (" + String.format(overlappingYear, table) + ")) NOCHECK");
			}
		} else if (repository.isPostgres()) {
			repository.execute("CREATE OR REPLACE FUNCTION " + NAME + "() RETURNS trigger AS $function$\n" +
					"BEGIN\n" +
					"\tIF EXISTS (" + String.format(overlappingYear, "NEW") + ") THEN\n" +
					"\t\tRAISE EXCEPTION '" + MESSAGE + "';\n" +
					"\tEND IF;\n" +
					"\tRETURN NEW;\n" +
					"END;\n" +
					"$function$ LANGUAGE plpgsql;");
			repository.execute("CREATE OR REPLACE TRIGGER " + NAME + " BEFORE INSERT OR UPDATE ON " + table + " FOR EACH ROW EXECUTE PROCEDURE " + NAME + "();");
		}
	}
}
