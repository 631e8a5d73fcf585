package lish.repository;

import lish.model.finance.BusinessYear;

/**
 * Puts the rule of the business year creator into the database: a year starts after the last
 * one ends (last by id, so closing an older year stays possible). In H2 as a check, in PostgreSQL
 * (where a check cannot read other rows) as a trigger; rows already stored are not checked.
 */
public class ConstraintBusinessYear {
	private static final String NAME = "constraint_businessyear";
	private static final String MESSAGE = "Ein Geschäftsjahr muss nach dem Ende des letzten beginnen";

	public ConstraintBusinessYear(LisheaneRepository repository) {
		String table = repository.name(BusinessYear.class);
		String start = repository.name(BusinessYear.$.start);
		String end = repository.name(BusinessYear.$.end);
		// end of the last year before the year in %1$s (NULL if there is none)
		String lastEnd = "SELECT MAX(b." + end + ") FROM " + table + " b WHERE b.id < %1$s.id";

		if (repository.isH2()) {
			if (!repository.existsConstraint(NAME)) {
				// NOCHECK leaves rows already stored untested. For the first year the subquery is
				// NULL, so the check is unknown and the row passes.
				repository.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + NAME + " CHECK (" + start + " > (" + String.format(lastEnd, table) + ")) NOCHECK");
			}
		} else if (repository.isPostgres()) {
			repository.execute("CREATE OR REPLACE FUNCTION " + NAME + "() RETURNS trigger AS $function$\n" +
					"BEGIN\n" +
					"\tIF NEW." + start + " <= (" + String.format(lastEnd, "NEW") + ") THEN\n" +
					"\t\tRAISE EXCEPTION '" + MESSAGE + "';\n" +
					"\tEND IF;\n" +
					"\tRETURN NEW;\n" +
					"END;\n" +
					"$function$ LANGUAGE plpgsql;");
			// BEFORE, so the exception stops the row before it is written. CREATE OR REPLACE lets
			// this run at every start.
			repository.execute("CREATE OR REPLACE TRIGGER " + NAME + " BEFORE INSERT OR UPDATE ON " + table + " FOR EACH ROW EXECUTE PROCEDURE " + NAME + "();");
		}
	}
}
