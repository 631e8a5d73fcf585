/*
 * Imports persons from a CSV file with German column headers. imprt runs PersonImportTransaction
 * in the backend, which reads the header row and maps known headers to Person properties. For each
 * row it looks up the "Datensatz ID" value through SyncSimple to decide between inserting a new
 * person with a new sync record and updating the linked one. It skips the update when the rebuilt
 * person equals the stored one.
 */
package lish.backend.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.CsvReader;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

public class PersonImport implements FileImport {

	@Override
	public int relevance(String name, String firstLines) {
		if (name.endsWith(".csv")) {
			if (firstLines != null && firstLines.contains("Name 1")) {
				return 80;				
			} else {
				return 20;
			}
		} else {
			return 10;
		}
	}
	
	@Override
	public CharSequence render() {
		return "Personen";
	}

	@Override
	public void imprt(File file) {
		Backend.execute(new PersonImportTransaction(file));
	}

	public static record PersonImportTransaction(File file) implements Transaction<Integer> {
		
		/**
		 * Maps header text to Person property keys. Columns that need logic across several fields
		 * are read by name in the second convert instead.
		 */
		private static final Map<String, Object> KEYS = new HashMap<>();
		static {
			KEYS.put("Nr.", Person.$.number);
			KEYS.put("Name 1", Person.$.name);
			KEYS.put("Anrede", Person.$.salutation);
			KEYS.put("Titel", Person.$.title);
			KEYS.put("Adresse", Person.$.address.street);
			KEYS.put("PLZ", Person.$.address.zip);
			KEYS.put("Ort", Person.$.address.city);
			KEYS.put("Bemerkungen", Person.$.note);
		}
		
		public Class<?> getClazz() {
			return Person.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.person;
		}
		
		@Override
		public Integer execute() {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				CsvReader csvReader = new CsvReader(inputStream);
				List<String> headers = csvReader.readRecord();
				if (headers != null) {
					Map<Integer, Object> mapping = createMapping(headers);
					// The file must have a "Datensatz ID" column. Otherwise the index is -1 and
					// reading the first row fails.
					int extIdColumn = headers.indexOf("Datensatz ID");
					
					csvReader.readValues(values -> {
						int extId = FieldUtils.parse(values.get(extIdColumn), Integer.class);
						Object existingEntity = null;
						// The sync record links the external id from the file to the row id of the
						// stored person. A null result means the id has not been imported yet.
						var sync = SyncSimple.get(repository(), getSyncClass(), extId);
						if (sync != null) {
							existingEntity = read(getClazz(), sync.rowId);
						}
						// A fresh instance is filled for every row. On update, any field that is
						// neither in the CSV nor copied in the second convert keeps its default
						// and replaces the stored value.
						Object entity = CloneHelper.newInstance(getClazz());
						if (entity instanceof Dbo) {
							((Dbo) entity).active = true;
						}
						convert(values, mapping, entity);
						// Takes the stored person so that its number and customer/supplier flags
						// can carry over.
						convert(values, headers, (Person) entity, (Person) existingEntity);
						if (existingEntity == null) {
							Object id = insert(entity);
							// The generated id is set first so the sync record written next refers
							// to the new row.
							IdUtils.setId(entity, id);
							SyncSimple.insert(repository(), entity, getSyncClass(), extId, LocalDateTime.now());
						} else if (!EqualsHelper.equals(existingEntity, entity)) {
							// Copies the stored row id so update targets the existing person
							// rather than a new one.
							IdUtils.setId(entity, sync.rowId);
							update(entity);
						}
					});
				}
			} catch (IOException e) {
				// could not create or close inputStream
				throw new RuntimeException(e);
			}
			return null;
		}

		/**
		 * Column positions come from the header row, and headers not found in the file are left
		 * out. For example, headers [Nr., Name 1, Ort] give {0→number, 1→name, 2→address.city}.
		 */
		private Map<Integer, Object> createMapping(List<String> headers) {
			HashMap<Integer, Object> mapping = new HashMap<>();
			for (Map.Entry<String, Object> key : KEYS.entrySet()) {
				int index = headers.indexOf(key.getKey());
				if (index >= 0) {
					Property property = Keys.getProperty(key.getValue());
					mapping.put(index, property);
				}
			}
			return mapping;
		}

		private void convert(List<String> values, Map<Integer, Object> mapping, Object object) {
			for (Map.Entry<Integer, Object> entry : mapping.entrySet()) {
				String text = values.get(entry.getKey());
				Object mapped = entry.getValue();
				if (mapped instanceof Property property) {
					// One leading apostrophe is dropped before parsing, so "'0791234567" is parsed
					// as "0791234567".
					if (text.startsWith("'")) {
						text = text.substring(1);
					}
					Object value = FieldUtils.parse(text, property.getClazz());
					property.setValue(object, value);
				}
			}
		}

		/**
		 * Column indexes are looked up again for every row. All seven columns must be present,
		 * because a missing one gives index -1.
		 */
		private void convert(List<String> values, List<String> headers, Person person, Person existingEntity) {
			int columnKontaktart = headers.indexOf("Kontaktart");
			int columnName2 = headers.indexOf("Name 2");
			int columnEMail = headers.indexOf("E-Mail");
			int columnEMail2 = headers.indexOf("E-Mail 2");
			int columnTelefon = headers.indexOf("Telefon");
			int columnTelefon2 = headers.indexOf("Telefon 2");
			int columnMobile = headers.indexOf("Mobile");
			
			// Rows without a number keep the number of the person imported before, new ones draw
			// the next person number.
			if (StringUtils.isEmpty(person.number)) {
				person.number = existingEntity != null ? existingEntity.number : new NextNumberTransaction(Numbering.NumberType.person).execute();
			}
			// With Kontaktart "Firma", Name 2 becomes the company add-on; otherwise it becomes the
			// first name. The other field is cleared so that a contact switching kind keeps no
			// stale value.
			if ("Firma".equals(values.get(columnKontaktart))) {
				person.isCompany = true;
				person.companyAddOn = values.get(columnName2);
				person.firstName = null;				
			} else {
				person.isCompany = false;
				person.firstName = values.get(columnName2);
				person.companyAddOn = null;				
			}
			// The customer and supplier flags are not in the file. A stored person keeps its
			// flags, while a new one becomes a customer and keeps the default supplier flag.
			if (existingEntity != null) {
				person.isCustomer = existingEntity.isCustomer;
				person.isSupplier = existingEntity.isSupplier;
			} else {
				person.isCustomer = true;
			}
			
			person.setEmails(values.get(columnEMail), values.get(columnEMail2));
			person.setPhones(values.get(columnTelefon), values.get(columnTelefon2), values.get(columnMobile));
			// This must run last, after the first name is set above and after salutation, title
			// and name are filled by the first convert.
			person.address.setNames(person.salutation, person.title, person.firstName, person.name);
		}
		
	}

}
